package net.soldevel.CustomViews.Crop;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Where the crop circle sits in the view, and the paints CropView draws it with for each shape.
 */
public class CropParams {

    /**
     * Radius as a share of the shorter view side, used when no radius was set.
     */
    private static final float DEFAULT_RADIUS_RATIO = 0.4f;

    private Circle mCircle;
    private int mCircleRadius;
    private CropShape mCropShape = CropShape.HOLE;
    private final CircleParams mCircleParams = new CircleParams();
    private final SquareParams mSquareParams = new SquareParams();
    private final HoleParams mHoleParams = new HoleParams();

    public CropParams() {
    }

    /**
     * Centres the circle in a view of the given size and rebuilds the hole path around it.
     */
    public void updateWithView(int viewWidth, int viewHeight) {
        int radius = mCircleRadius > 0 ? mCircleRadius : (int) (DEFAULT_RADIUS_RATIO * Math.min(viewWidth, viewHeight));
        mCircle = new Circle(viewWidth / 2, viewHeight / 2, radius);

        Path path = mHoleParams.path;
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CW);
        path.addCircle(mCircle.getX(), mCircle.getY(), radius, Path.Direction.CW);
    }

    /**
     * Null until updateWithView has run.
     */
    public Circle getCircle() {
        return mCircle;
    }

    public CropShape getCropShape() {
        return mCropShape;
    }

    public void setCropShape(CropShape cropShape) {
        mCropShape = cropShape;
    }

    /**
     * Takes effect at the next updateWithView.
     */
    public void setCircleRadius(int radius) {
        mCircleRadius = radius;
    }

    public CircleParams getCircleParams() {
        return mCircleParams;
    }

    public SquareParams getSquareParams() {
        return mSquareParams;
    }

    public HoleParams getHoleParams() {
        return mHoleParams;
    }

    /**
     * Outline of the circle.
     */
    public static class CircleParams {
        public Paint mPaint = newOutlinePaint();
    }

    /**
     * Outline of the square around the circle.
     */
    public static class SquareParams {
        public Paint mPaint = newOutlinePaint();
    }

    /**
     * The view area outside the circle, drawn dimmed.
     */
    public static class HoleParams {
        public Paint paint;
        public Path path = new Path();

        HoleParams() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(160, 0, 0, 0));
        }
    }

    private static Paint newOutlinePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.WHITE);
        return paint;
    }
}
