/*
 * Draws a translucent dark overlay across its parent with a rounded hole cut around a group of
 * views, plus a description panel and button placed next to that hole. It steps through a list of
 * such highlights, one per tap. Callers build UnmaskInfo objects, add them with addUnmaskView, and
 * attach the overlay with addToViewGroup. On each onDraw the current UnmaskInfo is re-initialised
 * with the overlay width, then the overlay is painted and the hole erased with DST_OUT. A tap
 * advances the shared index, then redraws the overlay or hides it once the list runs out.
 */
package net.soldevel.CustomViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.soldevel.R;
import net.soldevel.Utils.ConvertUtil;
import net.soldevel.Utils.Util;

// Use to highlight a View by region masking.
public class PartUnmaskView extends RelativeLayout {

    public interface OnClickListener {
        void onClick();
    }

    // 每個UnmaskInfo 對應到一組View, 專門用來給 PartUnmaskView 生成 UI 必要的資訊
    public static class UnmaskInfo {

        /**
         * Bounds of the highlighted region in pixels, measured from the screen origin;
         * remeasureWidthHeight keeps mWidth and mHeight equal to right minus left and bottom minus
         * top after each edit.
         */
        private int mLeft;
        private int mTop;
        private int mRight;
        private int mBottom;
        private int mWidth;
        private int mHeight;

        /**
         * Width of the overlay passed to init, used only to clamp the right edge.
         */
        private int mParentsWidth;
        private List<View> mViews;

        private boolean mHasStatusBar = false;

        // padding added around the unmasked region
        private float UNMASK_EXTEND_LENGTH = ConvertUtil.dpToPixel(10f);

        // masked region 與父容器左右邊界的最小距離
        private float mLeftBoundaryDistanceMinLimit = ConvertUtil.dpToPixel(10f);
        /**
         * Both limits are in pixels; only the right one can be replaced, through
         * setRightBoundaryDistanceMinLimit, while the left one keeps its 10dp value.
         */
        private float mRightBoundaryDistanceMinLimit = ConvertUtil.dpToPixel(10f);

        // 說明區塊左邊的 margin
        private float mLeftMarginBackground;

        /**
         * Defaults used when the caller sets nothing: a drawable resource for the description
         * panel, empty description text and an empty string resource for the button.
         */
        private int mBackground = R.drawable.all_img_9png_0;
        private String mDescriptionText = "";
        private int mButtonText = R.string.empty;

        /**
         * Run after a tap ends this step; may stay null.
         */
        private OnClickListener mOnClickListener;

        // use when used with only one view
        private UnmaskInfo(View view) {
            // Measures one view on its own: getLocationOnScreen gives screen coordinates, and the
            // status bar offset (zero while mHasStatusBar is false) is subtracted from the top.
            // Only setInfo builds these temporary instances, and their mViews stays null.
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            mLeft = location[0];
            mTop = location[1] - getStatusBarHeight(view.getContext());
            mWidth = view.getWidth();
            mHeight = view.getHeight();

            mRight = mLeft + mWidth;
            mBottom = mTop + mHeight;
        }

        /**
         * A null array leaves mViews null, so init returns without computing bounds; Arrays.asList
         * wraps the array, so later writes to that array show through.
         */
        public UnmaskInfo(View... views) {
            if (views == null) return;
            mViews = Arrays.asList(views);
        }

        /**
         * Takes pixels as given, unlike setLeftMarginBackground, which converts from dp.
         */
        public UnmaskInfo setRightBoundaryDistanceMinLimit(float boundaryDistanceMinLimit) {
            mRightBoundaryDistanceMinLimit = boundaryDistanceMinLimit;
            return this;
        }

        /**
         * The argument is in dp and is stored in pixels; it becomes the left margin of the
         * description panel.
         */
        public UnmaskInfo setLeftMarginBackground(float boundaryDistanceMinLimit) {
            mLeftMarginBackground = ConvertUtil.dpToPixel(boundaryDistanceMinLimit);
            return this;
        }

        /**
         * Recomputes the region from the views' current positions on every call, so being called
         * once per draw follows moving views and never stacks the padding: setInfo resets the
         * bounds first. Padding must run before clamping so the clamp sees the padded edges.
         * Returns unchanged when there are no views.
         */
        public UnmaskInfo init(int parentsWidth) {
            if (mViews == null || mViews.isEmpty()) return this;

            mParentsWidth = parentsWidth;

            setInfo();
            setUnmaskExtendLength();
            setBoundaryDistanceMinLimit();

            return this;
        }

        private void setInfo() {
            // Seeds the bounds from the first non-null view; the loop then widens them to the union
            // of all non-null views. Example: (10,20)-(60,50) and (40,100)-(90,130) give
            // (10,20)-(90,130), width 80, height 110.
            View seedView = null;
            for (View view : mViews) {
                if (seedView == null) seedView = view;
            }
            UnmaskInfo unmaskInfo = new UnmaskInfo(seedView);

            mLeft = unmaskInfo.getLeft();
            mTop = unmaskInfo.getTop();
            mRight = unmaskInfo.getRight();
            mBottom = unmaskInfo.getBottom();

            mWidth = unmaskInfo.getWidth();
            mHeight = unmaskInfo.getHeight();

            for (View view : mViews) {
                if (view == null) continue;

                unmaskInfo = new UnmaskInfo(view);
                mLeft = mLeft > unmaskInfo.getLeft() ? unmaskInfo.getLeft() : mLeft;
                mTop = mTop > unmaskInfo.getTop() ? unmaskInfo.getTop() : mTop;
                mRight = mRight < unmaskInfo.getRight() ? unmaskInfo.getRight() : mRight;
                mBottom = mBottom < unmaskInfo.getBottom() ? unmaskInfo.getBottom() : mBottom;

                remeasureWidthHeight();
            }
        }

        /**
         * Grows the region by UNMASK_EXTEND_LENGTH on each side; the compound assignments truncate
         * back to int, e.g. a 27.5px padding turns a left of 100 into 72 and a right of 300 into
         * 327.
         */
        private void setUnmaskExtendLength() {
            mLeft -= UNMASK_EXTEND_LENGTH;
            mTop -= UNMASK_EXTEND_LENGTH;
            mRight += UNMASK_EXTEND_LENGTH;
            mBottom += UNMASK_EXTEND_LENGTH;
            remeasureWidthHeight();
        }

        /**
         * Only left and right are clamped; top and bottom stay as padded. With both limits at 30px
         * and a width of 1080, a left of 5 becomes 30, and a right of 1070 gives 1070 + 30 > 1080,
         * so it becomes 1050, leaving a width of 1020.
         */
        private void setBoundaryDistanceMinLimit() {
            mLeft = mLeft < mLeftBoundaryDistanceMinLimit ? (int) mLeftBoundaryDistanceMinLimit : mLeft;
            mRight = mRight + mRightBoundaryDistanceMinLimit > mParentsWidth ? (int) (mParentsWidth - mRightBoundaryDistanceMinLimit) : mRight;
            remeasureWidthHeight();
        }

        private void remeasureWidthHeight() {
            mWidth = mRight - mLeft;
            mHeight = mBottom - mTop;
        }

        /**
         * Uses the top of the window's visible display frame as the status bar height; returns 0
         * when the flag is off or the context yields no Activity.
         */
        private int getStatusBarHeight(Context context) {
            if (!mHasStatusBar) return 0;
            Activity activity = Util.getActivity(context);
            if (activity == null) return 0;

            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            return rect.top;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getLeft() {
            return mLeft;
        }

        public int getTop() {
            return mTop;
        }

        /**
         * Derived from top and height rather than mBottom; the two agree whenever
         * remeasureWidthHeight has run after the last bound change.
         */
        public int getBottom() {
            return getTop() + getHeight();
        }

        public int getRight() {
            return mRight;
        }

        public String getDescriptionText() {
            return mDescriptionText;
        }

        public int getButtonText() {
            return mButtonText;
        }

        public OnClickListener getOnClickListener() {
            return mOnClickListener;
        }

        public UnmaskInfo setDescriptionText(String text) {
            mDescriptionText = text;
            return this;
        }

        public UnmaskInfo setButtonText(int text) {
            mButtonText = text;
            return this;
        }

        public UnmaskInfo setOnClickListener(OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public int getBackground() {
            return mBackground;
        }

        public UnmaskInfo setBackground(int background) {
            mBackground = background;
            return this;
        }

        public float getLeftMarginBackground() {
            return mLeftMarginBackground;
        }

    }

    /**
     * mSrcPaint paints the overlay and the hole shape; mDstPaint uses DST_OUT, so whatever it
     * draws erases the destination where its source is opaque.
     */
    private Paint mSrcPaint;
    private Paint mDstPaint;

    /**
     * Full-size overlay bitmap and its canvas, rebuilt by initMember on each size change.
     */
    private Bitmap mSrcBitmap;
    private Canvas mSrcCanvas;

    private int mWidth;
    private int mHeight;

    /**
     * Set on the first draw, so addUnmaskView invalidates only once the view has drawn.
     */
    private boolean isOnDraw;
    private List<UnmaskInfo> mUnmaskViewList;
    /**
     * Index of the step on screen; only a tap advances it, and nothing resets it.
     */
    private int mUnmaskViewListIndex;

    private View mDescriptionBodyLayout;
    private TextView mDescriptionTextView;
    private TextView mNextButton;

    /**
     * Refreshed at the start of each onDraw; null means every step has been shown.
     */
    private UnmaskInfo mCurrentUnmaskInfo;

    public PartUnmaskView(Context context) {
        super(context);
        init();
    }

    public PartUnmaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PartUnmaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        isOnDraw = true;

        if ((mCurrentUnmaskInfo = getPartUnmaskInfo()) == null) {
            setVisibility(GONE);
            return;
        }

        // Order matters: the hole is erased after the overlay is painted, and the panel is placed
        // using the bounds that init just computed.
        setMask(canvas);
        clearPart(canvas);
        setInfoView();
        setOnClickListener();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change rebuilds the bitmap and paints that onDraw needs, so a size must be set
        // before the first draw.
        mWidth = w;
        mHeight = h;
        initMember();
    }

    private void setOnClickListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index advances before the check, so the tap on the last step hides the view.
                mUnmaskViewListIndex++;

                if (mUnmaskViewList == null || mUnmaskViewListIndex >= mUnmaskViewList.size()) {
                    setVisibility(GONE);
                } else invalidate();


                // invalidate only schedules a redraw, so mCurrentUnmaskInfo still holds the step
                // just tapped when its listener runs.
                PartUnmaskView.OnClickListener onClickListener = mCurrentUnmaskInfo.getOnClickListener();
                if (onClickListener != null)
                    onClickListener.onClick();
            }
        });
    }

    private void init() {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // ViewGroups skip onDraw by default; this turns it on so the overlay gets painted.
        setWillNotDraw(false);

        View view = inflate(getContext(), R.layout.unmask_description, this);
        mDescriptionBodyLayout = view.findViewById(R.id.unmask_description_body_layout);
        mDescriptionTextView = view.findViewById(R.id.description_text_view);
        mNextButton = view.findViewById(R.id.next_button);

        // Clickable, so taps on the overlay are consumed here and drive the step listener.
        setClickable(true);
    }

    public PartUnmaskView addUnmaskView(UnmaskInfo unmaskInfo) {
        if (unmaskInfo == null) return this;

        if (mUnmaskViewList == null) mUnmaskViewList = new ArrayList<>();
        mUnmaskViewList.add(unmaskInfo);

        if (isOnDraw) invalidate();
        return this;
    }

    public PartUnmaskView addToViewGroup(View view) {
        // post defers the add to the view's message queue, so it runs after this method returns; a
        // view that is not a ViewGroup is left unchanged.
        view.post(() -> {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).addView(PartUnmaskView.this);
            }
        });
        return this;
    }

    private UnmaskInfo getPartUnmaskInfo() {
        if (mUnmaskViewList == null || mUnmaskViewListIndex >= mUnmaskViewList.size())
            return null;
        // init changes the stored UnmaskInfo in place, using this overlay's width.
        return mUnmaskViewList.get(mUnmaskViewListIndex).init(mWidth);
    }

    private void setInfoView() {
        if (mCurrentUnmaskInfo == null) return;

        mDescriptionBodyLayout.setLayoutParams(getDescriptionBodyLayoutParams());
        mDescriptionBodyLayout.setBackgroundResource(mCurrentUnmaskInfo.getBackground());
        mDescriptionTextView.setText(mCurrentUnmaskInfo.getDescriptionText());
        mNextButton.setText(mCurrentUnmaskInfo.getButtonText());
    }

    private LayoutParams getDescriptionBodyLayoutParams() {
        LayoutParams layoutParams = (LayoutParams) mDescriptionBodyLayout.getLayoutParams();

        // Example: with an overlay height of 1000, a panel 200 tall and a region bottom of 850,
        // 200 + 850 > 1000, so the top margin becomes the region's top minus 200 and the panel
        // sits above. Otherwise it sits just below the region. The panel height comes from its
        // latest layout.
        if (isOverScreenBottom(mDescriptionBodyLayout, mCurrentUnmaskInfo)) {
            layoutParams.setMargins(
                    (int) mCurrentUnmaskInfo.getLeftMarginBackground(),
                    mCurrentUnmaskInfo.getTop() - mDescriptionBodyLayout.getHeight(),
                    0, 0
            );
        } else {
            layoutParams.setMargins(
                    (int) mCurrentUnmaskInfo.getLeftMarginBackground(),
                    mCurrentUnmaskInfo.getBottom(),
                    0, 0
            );
        }

        return layoutParams;
    }

    private boolean isOverScreenBottom(View view, UnmaskInfo unmaskInfo) {
        return view.getHeight() + unmaskInfo.getBottom() > mHeight;
    }

    private void initMember() {
        mSrcPaint = new Paint();

        mDstPaint = new Paint();
        mDstPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mSrcBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mSrcCanvas = new Canvas(mSrcBitmap);

        // A software layer gives the view its own offscreen buffer, so DST_OUT erases within this
        // view's drawing.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void setMask(Canvas canvas) {
        // make original image is cleared
        mSrcCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // set mask color
        mSrcCanvas.drawARGB(75, 0, 0, 0);
        // The whole view gets black at alpha 75 of 255, about a 29% dim.
        canvas.drawBitmap(mSrcBitmap, 0, 0, mSrcPaint);
    }

    private void clearPart(Canvas canvas) {

        if (mCurrentUnmaskInfo == null) return;

        // Sized to the region; createBitmap rejects a zero or negative width or height, so the
        // region must be non-empty.
        Bitmap bitmap = Bitmap.createBitmap(mCurrentUnmaskInfo.getWidth(), mCurrentUnmaskInfo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cacheCanvas = new Canvas(bitmap);

        cacheCanvas.drawARGB(0, 0, 0, 0);
        // The opaque rounded rectangle with 10dp corners marks the hole. Drawing it with mDstPaint
        // at the region's top-left clears the dim there, while the transparent corners leave it.
        cacheCanvas.drawRoundRect(0, 0, mCurrentUnmaskInfo.getWidth(), mCurrentUnmaskInfo.getHeight(), ConvertUtil.dpToPixel(10f), ConvertUtil.dpToPixel(10f), mSrcPaint);
        canvas.drawBitmap(bitmap, mCurrentUnmaskInfo.getLeft(), mCurrentUnmaskInfo.getTop(), mDstPaint);

    }

}
