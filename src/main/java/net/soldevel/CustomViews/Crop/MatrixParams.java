/*
 * Copies the translation and scale entries of a Matrix into plain fields, as a snapshot that does
 * not follow later changes to that matrix.
 */
package net.soldevel.CustomViews.Crop;

import android.graphics.Matrix;

public class MatrixParams {

    private float mX;
    private float mY;
    private float mScaleWidth;
    private float mScaleHeight;

    public static MatrixParams fromMatrix(Matrix matrix) {
        float values[] = new float[9];
        matrix.getValues(values);

        MatrixParams params = new MatrixParams();
        // The nine values are the 3x3 matrix in row-major order: 2 and 5 hold the translation, and
        // 0 and 4 hold the scale, so the skew entries at 1 and 3 are dropped.
        params.mX = values[2];
        params.mY = values[5];
        params.mScaleWidth = values[0];
        params.mScaleHeight = values[4];

        return params;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getScaleWidth() {
        return mScaleWidth;
    }

    public float getScaleHeight() {
        return mScaleHeight;
    }
}
