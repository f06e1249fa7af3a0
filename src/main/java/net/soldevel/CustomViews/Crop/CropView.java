package net.soldevel.CustomViews.Crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import net.soldevel.R;

/**
 * A view for cropping images.
 */
public class CropView extends AppCompatImageView {

    /**
     * Enable or disable the use of the hole.
     */
    private boolean mEnableHole;
    /**
     * Crop params used for cropping.
     */
    private CropParams mCropParams;

    /**
     * Create a new CropView.
     *
     * @param context Context.
     */
    public CropView(Context context) {
        // Through init(context) attrs is null, so mEnableHole keeps its default false and the HOLE
        // overlay is never drawn.
        super(context);
        init(context);
    }

    /**
     * Create a new CropView.
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Create a new CropView.
     *
     * @param context  Context.
     * @param attrs    Attributes.
     * @param defStyle Default style.
     */
    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Initialize properties.
     *
     * @param context Context.
     */
    public void init(Context context) {
        init(context, null);
    }

    /**
     * Initialize properties using attributes.
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public void init(Context context, AttributeSet attrs) {
        setScaleType(ImageView.ScaleType.MATRIX);
        mCropParams = new CropParams();

        // A drawable already present at construction waits for the first layout. Until then
        // the view size is zero and the circle cannot be placed.
        if (getDrawable() != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so that later layouts do not re-center the image
                    // or install another touch listener.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    onImageLoaded();
                }
            });
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropView);
            // When the attribute is absent, the hole defaults to enabled.
            mEnableHole = a.getBoolean(0, true);
            a.recycle();
        }

    }

    /**
     * Call when an image is loaded.
     */
    private void onImageLoaded() {
        if (getWidth() == 0 || getHeight() == 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    onImageLoaded();
                }
            });
            return;
        }
        // The circle must be sized from the view before centering, because setImageCentered reads
        // it.
        mCropParams.updateWithView(getWidth(), getHeight());
        setImageCentered();
        setOnTouchListener(new CropTouchListener(mCropParams, getImageMatrix()));
    }

    /**
     * Center the image in the view.
     */
    private void setImageCentered() {
        Matrix matrix = getImageMatrix();
        Bitmap bitmap = getBitmap();

        // Nothing happens until there is a bitmap and a circle. getBitmap still throws if no
        // BitmapDrawable is set.
        if (bitmap == null || mCropParams.getCircle() == null) return;

        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst;
        Circle circle = mCropParams.getCircle();

        // The shorter bitmap side is scaled to the circle diameter, and the longer side overflows
        // equally on both ends. For a 2000x1000 bitmap, diameter 600 and view width 1080: s = 0.6,
        // w = 1200, trans = 60, so dst runs from -60 to 1140.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            float s = (float) circle.getDiameter() / (float) bitmap.getHeight();
            float w = bitmap.getWidth() * s;
            float trans = (w - getWidth()) / 2.0f;
            dst = new RectF(-trans, circle.getTopBound(), getWidth() + trans,
                    circle.getBottomBound());
        } else {
            float s = (float) circle.getDiameter() / (float) bitmap.getWidth();
            float h = bitmap.getHeight() * s;
            float trans = (h - getHeight()) / 2.0f;

            dst = new RectF(circle.getLeftBound(), -trans, circle.getRightBound(),
                    getHeight() + trans);
        }

        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Circle circle = mCropParams.getCircle();

        if (circle == null) return;

        switch (mCropParams.getCropShape()) {
            case CIRCLE:
                Paint paint = mCropParams.getCircleParams().mPaint;
                canvas.drawCircle(circle.getX(), circle.getY(), circle.getRadius(), paint);
                break;
            case HOLE:
                CropParams.HoleParams params = mCropParams.getHoleParams();
                Paint holePaint = params.paint;
                Path path = params.path;

                if (mEnableHole) {
                    canvas.drawPath(path, holePaint);
                }
                break;
            case SQUARE:
                Paint squarePaint = mCropParams.getSquareParams().mPaint;
                canvas.drawRect(circle.getLeftBound(), circle.getTopBound(), circle.getRightBound(),
                        circle.getBottomBound(), squarePaint);
                break;
            default:
                break;
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (getDrawable() == null) return;
        // The drawable must be a BitmapDrawable or the cast throws. Re-setting it as a bitmap
        // makes onImageLoaded run.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        onImageLoaded();
    }

    /**
     * Get the cropped bitmap.
     *
     * @return The cropped bitmap.
     */
    public Bitmap getCroppedBitmap() {
        MatrixParams params = MatrixParams.fromMatrix(getImageMatrix());
        Bitmap bitmap = getBitmap();
        Circle circle = mCropParams.getCircle();

        // The diameter in view pixels is divided by the matrix scale to get bitmap pixels. 600 /
        // 0.6 gives 1000, minus 1 is 999. createBitmap throws if l + size or t + size passes the
        // bitmap edge.
        int size = (int) ((float) circle.getDiameter() / params.getScaleWidth()) - 1;
        int l = getCropLeft(params, circle);
        int t = getCropTop(params, circle);

        Bitmap cropped = Bitmap.createBitmap(bitmap, l, t, size, size);
        return cropped;
    }

    /**
     * Get crop params.
     *
     * @return Params.
     */
    public CropParams getParams() {
        return mCropParams;
    }

    private Bitmap getBitmap() {
        return ((BitmapDrawable) getDrawable()).getBitmap();
    }

    /**
     * Retrieve crop left location.
     *
     * @param params Matrix params.
     * @param circle Circle.
     * @return The crop left location.
     */
    private int getCropLeft(MatrixParams params, Circle circle) {
        int x = (int) params.getX();
        // The circle's left edge is measured from the image's left edge, clamped at 0, then
        // converted to bitmap pixels. Left bound 240 with x = -60 and scale 0.6 gives 500.
        int l = (int) ((Math.max(circle.getLeftBound() - x, 0)) / params.getScaleWidth());
        return l;
    }

    /**
     * Retrieve crop top location.
     *
     * @param params Matrix params.
     * @param circle Circle.
     * @return The crop top location.
     */
    private int getCropTop(MatrixParams params, Circle circle) {
        int y = (int) params.getY();
        int t = (int) (Math.max(circle.getTopBound() - y, 0) / params.getScaleHeight());
        return t;
    }

    /**
     * Set default crop radius.
     */
    private void setDefaultRadius() {
        // 40% of the shorter screen side, so 1080x1920 gives a radius of 432.
        Point p = CropUtil.getScreenSize(getContext());
        int smallestSide = Math.min(p.x, p.y);
        mCropParams.setCircleRadius((int) (0.4f * smallestSide));
    }

}
