/*
 * Fills a polygonal frame with a photo and lets the user place it by touch. The image is loaded to
 * fit the frame size, drawn through a BitmapShader whose local matrix carries the placement, and
 * painted inside a path built from the frame's vertices scaled by mRatio. One finger drags and two
 * fingers pinch-zoom; both rebuild the shared matrix from savedMatrix on each move. On release,
 * adjPosition plans a correction that MyAnimation plays back so the image again covers the frame
 * at no less than its base scale. A tap flashes a mask over the frame, and a long press hands a
 * snapshot and the later moves to the listener. Call setImageSize and setPoint before loading an
 * image, because load size and base scale both read mImageWidth, mImageHeight and mRatio.
 */
package com.telredex.app.themebot.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.telredex.app.themebot.R;
import com.telredex.app.util.BitmapHelper;
import com.telredex.app.util.ImageFilter;

public class FrameEditView extends ImageView {
    private static final String TAG = "TTT";
    /**
     * Frame size in the same units as the vertices, before mRatio; it sets both the bitmap load
     * size and the base scale.
     */
    public int mImageHeight;
    public int mImageWidth;
    public int mFrameWidth;
    public int mFrameHeight;
    /**
     * Frame vertices from the last setPoint call, unscaled; every path is built from them
     * multiplied by mRatio.
     */
    public Point[] mPoint;
    /**
     * Factor from vertex and frame units to view pixels, applied to the paths and to the frame box
     * in matrixTurning, adjPosition and MyAnimation.
     */
    private float mRatio = 1f;
    private String mFilePath;
    /**
     * Loaded photo, or null when there is none; with null, onDraw skips the fill and onTouchEvent
     * only reports releases.
     */
    Bitmap mBitmap;
    /**
     * Holds the bitmap shader; after each matrix change a new shader with that matrix is set here
     * so the drawn image follows it.
     */
    private Paint mFillPaint;

    /**
     * mX and mY hold the finger's offset from the drag start; moveX and moveY hold the per-frame
     * shift that adjPosition plans and MyAnimation applies.
     */
    private float mX, mY, moveX, moveY;      // 이미지 움직임 수치 값,  애니메이션에서 사용

    // The 3 states (events) which the user is trying to perform on the touchpad.
    // 기기의 터치패드에서 수행하려고 하는 3개의 상태(이벤트)
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    // These two PointFs are used in the onTouch method to capture the user's fingers
    // 두 PointF는 사용자 손가락의 터치 위치를 저장하는 객체

    PointF start = new PointF();    //드래그 시작 터치 위치 저장
    /**
     * Midpoint of the first two fingers at the second finger's down event; pinch scaling pivots on
     * it.
     */
    PointF mid = new PointF();

    /**
     * Pinch zoom only starts when this is above 10 pixels.
     */
    float oldDist = 1f;     //줌 시작 시 두 손가락 사이의 거리 저장하는 변수, 기본 1로 초기화

    private Matrix matrix = new Matrix();   // 이미지 변형 
    /**
     * Snapshot taken at touch down and at the second finger's down; each move restarts from it, so
     * offsets and scales are not added up frame after frame.
     */
    private Matrix savedMatrix = new Matrix();  //이전 이미지 상태 저장 객체

    /**
     * Set by matrixTurning; adjPosition and MyAnimation treat any current scale below this as too
     * small and grow it back.
     */
    private float mImageScale = 1.0f;        //이미지를 뷰에 맞추는 기본 스케일 값
    private float mImageScaleGab = 0.0f;   //중심을 기준으로 확대한후 초기 사이즈로 돌아가는데 필요한 에니메이션 수치
    /**
     * Number of steps a correction is split into; the mask flash rises for half of it and falls
     * for the rest.
     */
    private int INTERPOLATED_COUNT = 20;    // 에니메이션 프레임 수 
    /**
     * Steps taken so far; reset to 0 before each correction or mask flash.
     */
    private int mInterpolatedCount = 0;

    /**
     * Gates MyAnimation so it only changes the matrix after adjPosition; cleared at touch down and
     * when the animation ends.
     */
    private boolean mStartAnimation = false;      //모션 이벤트 컨트롤
    /**
     * While set, moves go to the listener instead of the matrix, and release sends onTouchedUp
     * instead of a click.
     */
    private boolean mLongClicked = false;
    private boolean mMoving = false;    //이동 움직임 판단
    /**
     * onDraw paints the mask while either this flag or mShowMaskAnim is set.
     */
    private boolean mShowMask = false;
    private boolean mShowMaskAnim = false;

    /**
     * Set once a pinch has gone past 10 pixels of finger spacing; like mMoving it blocks tap and
     * long press until release.
     */
    private boolean mZoomed = false;    //확대 및 축소

    private MyAnimation mAnimation;     //터치 후 위치 보정 애니메이션 객체
    /**
     * Alpha given to the mask paint each draw; 255 is fully opaque.
     */
    private int mMaskAlpha = 255;      //마스크 이미지 에니메이션 값
    private int STOKE_WIDTH = 10;      //선두께   마스크 외곽선
    private Paint mStokePaint; //선
    /**
     * mImagePath is the filled frame; mLinePath is the outline from makePath2 with each vertex
     * shifted by 15 pixels.
     */
    private Path mImagePath, mLinePath;
    /**
     * Touch area; makePath and makePath2 both replace it, and since makePath2 runs second in
     * setPoint and in the constructor, it ends up matching mLinePath.
     */
    private Region mRegion;     //터치 영역
    /**
     * Stays -1 until setIdx is called.
     */
    private int mCurrentIdx = -1;
    Bitmap mMaskBitmap;
    /**
     * Draws the mask drawable through a clamped shader, clipped to the frame path in onDraw.
     */
    private Paint mMaskPaint;

    /**
     * Releases the photo and stops the correction animation; the view needs a new image before it
     * draws or drags one again.
     */
    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        // The mask bitmap belongs to the shared resource drawable, so it is only dropped.
        if (mMaskBitmap != null) {
            mMaskBitmap = null;
        }

        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
    }

    /**
     * 이미지 속성 좌표들을 변형시킬 이벤트 Listener.<br>
     * 변형된 속성의 실 편집을 구현해야 한다.
     **/
    public interface OnImageMoveListener {
        /**
         * Sent on each move during a long press: x and y are the finger in parent coordinates
         * (view position added), and the last two values are the drag offset from the touch start,
         * not a size.
         */
        void onImageMoved(float x, float y, float w, float h, FrameEditView v);

        /**
         * Sent on a tap, and on any release without a long press when no image is loaded.
         */
        void onClicked(FrameEditView v);

        /**
         * Receives a drawing-cache snapshot of the view as it looks at the moment of the long
         * press.
         */
        void onLongPressed(Bitmap rawImage, FrameEditView v);

        /**
         * Sent when the finger lifts after a long press.
         */
        void onTouchedUp(FrameEditView v);
    }

    private OnImageMoveListener mImageMoveListener;

    public FrameEditView(Context context) {
        this(context, null);
    }

    public FrameEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    DashPathEffect dashPath;

    public FrameEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Matrix();
        // Dash pattern of 20 pixels drawn and 10 pixels skipped.
        float[] intervals = new float[]{20.0f, 10.0f};
        dashPath = new DashPathEffect(intervals, 0.0f);
        mAnimation = new MyAnimation();
        // The correction lasts 300 ms with an accelerating curve; the steps count frames, not
        // time, so how many frames run depends on the frame rate.
        mAnimation.setDuration(300);
        mAnimation.setFillAfter(true);
        mAnimation.setInterpolator(new AccelerateInterpolator());
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag keeps any later applyTransformation call from moving the
                // matrix again.
                mStartAnimation = false;
            }
        });

        // Null vertices give empty paths and an empty region, so nothing is drawn or hit until
        // setPoint.
        mImagePath = makePath(null);
        mLinePath = makePath2(null);
        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The cast requires R.drawable.mask to resolve to a bitmap drawable.
        mMaskBitmap = ((BitmapDrawable) getContext().getResources()
                .getDrawable(R.drawable.mask)).getBitmap();
        BitmapShader bms = new BitmapShader(mMaskBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        mMaskPaint.setShader(bms);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press only counts when a file is set and the finger has neither dragged
                // nor pinched.
                if (mFilePath != null && !mMoving && !mZoomed) {
                    mLongClicked = true;
                    mShowMask = true;

                    if (mImageMoveListener != null) {
                        // The snapshot is the view as currently drawn, taken before invalidate
                        // shows the mask.
                        buildDrawingCache();
                        Bitmap bm = getDrawingCache();
                        mImageMoveListener.onLongPressed(bm, FrameEditView.this);
                    }

                    invalidate();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    public void setIdx(int id) {
        mCurrentIdx = id;
    }

    public int getIdx() {
        return mCurrentIdx;
    }

    /**
     * 사용자가 편집할 속성을 설정한다.
     *
     * @param listener 이미지 이벤트 xy좌표 Listener
     */
    public void setOnImageMoveListener(OnImageMoveListener listener) {
        mImageMoveListener = listener;
    }

    public void setPoint(Point[] pt, float ratio) {
        // The ratio must be stored before the paths are built, because makePath and makePath2 read
        // mRatio; the image shader is not rebuilt here.
        mRatio = ratio;
        mPoint = pt;
        mImagePath = makePath(pt);
        mLinePath = makePath2(pt);
    }

    public void setFilePath(String path) {
        mFilePath = path;
        if (path != null) {
            // Requests the bitmap at the frame size times getMaxScaleSize, e.g. a 400 by 300 frame
            // with factor 2.5 asks for 1000 by 750.
            float scaleSize = getMaxScaleSize();

            mBitmap = BitmapHelper.loadScaledBitmapFromPath(getContext(), path, (int)(mImageWidth * scaleSize), (int)(mImageHeight * scaleSize));
            if (mBitmap != null) {
                matrixTurning();
            }
        }
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public int getImageWidth()
    {
        return mImageWidth;
    }

    public int getImageHeight()
    {
        return mImageHeight;
    }

    // 최대 텍스처 크기의 절반을 넘지 않도록 불러올 이미지의 배율을 정한다.
    private float getMaxScaleSize() {
        // Default oversampling factor when the frame fits within half the GL texture limit.
        float scaleSize = 2.5f;

        int maxTextureSize[] = new int[1];
        // Needs a current GL context on the calling thread; when the query leaves 0 in the array,
        // the default 2.5 is kept.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int maxWidth = (int)(mImageWidth * scaleSize);
        int maxHeight = (int)(mImageHeight * scaleSize);

        if(maxTextureSize[0] > 0) {
            // If either side at 2.5 times exceeds half the limit, picks the smaller of the two
            // fitting factors. Example: limit 4096 gives 2048, and a 1000 by 600 frame gives 2.048
            // and 3.41, so 2.048.
            if (maxTextureSize[0] / 2 < maxWidth || maxTextureSize[0] / 2 < maxHeight) {
                float sX = (float) (maxTextureSize[0] / 2) / mImageWidth;
                float sY = (float) (maxTextureSize[0] / 2) / mImageHeight;
                scaleSize = sX < sY ? sX : sY;
            }
        }
        return scaleSize;
    }

    public void setImagePath(String path) {
        mFilePath = path;
        if (path != null) {
            // Same load size as setFilePath, computed with two separate texture-limit queries.
            int maxWidth = (int)(mImageWidth * getMaxScaleSize());
            int maxHeight = (int)(mImageHeight * getMaxScaleSize());

            mBitmap = BitmapHelper.loadScaledBitmapFromPath(getContext(), path, maxWidth, maxHeight);
            if (mBitmap != null)
                matrixTurning();
        } else {
            // A null path clears the image and placement.
            mBitmap = null;
            matrix.reset();
            invalidate();
        }
    }

    public void resetFilePath(String path) {
        // Hides the mask and frees the old bitmap before loading, then loads at 1.5 times the
        // frame size rather than the texture-based factor.
        mShowMask = false;
        mFilePath = path;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (path != null) {
            mBitmap = BitmapHelper.loadScaledBitmapFromPath(getContext(), path, (int)(mImageWidth * 1.5), (int)(mImageHeight * 1.5));
            if (mBitmap != null) {
                // Placement starts over from the centred fit.
                matrix.reset();
                matrixTurning();
            }
        } else {
            matrix.reset();
            invalidate();
        }
    }

    public boolean isHaveFilePath() {
        return mFilePath != null;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean isMaskImageShow() {
        return mShowMask;
    }

    public void setMaskImageState(boolean bShow) {
        mShowMask = bShow;
        invalidate();
    }

    private void matrixTurning() {

        // Picks the larger of the two scale factors so the bitmap covers the frame box on both
        // axes, then centres it. Example: a 400 by 300 box and a 1000 by 1000 bitmap give 0.4 and
        // 0.3, so 0.4; the image becomes 400 by 400, with gabX 0 and gabY -50.
        float scaleX = (mImageWidth * mRatio) / mBitmap.getWidth();
        float scaleY = (mImageHeight * mRatio) / mBitmap.getHeight();
        float scale = scaleX > scaleY ? scaleX : scaleY;
        // This cover scale is the base that later corrections return to.
        mImageScale = scale;
        float gabX = (mImageWidth * mRatio - mBitmap.getWidth() * scale) / 2;
        float gabY = (mImageHeight * mRatio - mBitmap.getHeight() * scale) / 2;

        matrix.setScale(scale, scale);
        matrix.postTranslate(gabX, gabY);

        BitmapShader bms = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bms.setLocalMatrix(matrix);
        mFillPaint.setShader(bms);
        invalidate();
    }

    /**
     * 정의 된 Touch Area 인지 검사한다.
     *
     * @param X Touch되어진 X 위치
     * @param Y Touch되어진 Y 위치
     */
    public boolean isMovedIn(float X, float Y) {
        // Coordinates are truncated to whole pixels; with no region it is false.
        return mRegion != null && mRegion.contains((int) X, (int) Y);
    }

    /**
     * Set when a release arrives with more than one finger down; the last finger's release is then
     * passed to the base class with no click or correction.
     */
    private boolean mMultiTouch = false;

    private void onClicked() {
        // Nothing happens unless a listener is set, not even the mask flash.
        if (mImageMoveListener != null) {
            mImageMoveListener.onClicked(this);
            mInterpolatedCount = 0;
            mShowMaskAnim = true;

            // The flash starts transparent and steps by 255/10 = 25, rising over the first 10
            // steps and falling after, clamped to 0..255.
            mMaskAlpha = 0;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    // At the last frame the mask is hidden, full alpha is restored for the next
                    // long-press display, and the animation stops.
                    if (interpolatedTime == 1) {
                        mShowMask = false;
                        mShowMaskAnim = false;
                        mMaskAlpha = 255;
                        invalidate();
                        this.cancel();
                    } else {
                        if (mInterpolatedCount < (INTERPOLATED_COUNT / 2))
                            mMaskAlpha += 255 / (INTERPOLATED_COUNT / 2);
                        else
                            mMaskAlpha -= 255 / (INTERPOLATED_COUNT / 2);
                        if (mMaskAlpha < 0) mMaskAlpha = 0;
                        if (mMaskAlpha > 255) mMaskAlpha = 255;
                        invalidate();
                    }
                    mInterpolatedCount++;
                }
            };
            a.setDuration(300);
            // Stops any position correction so the flash animation takes over the view's
            // animation.
            mAnimation.cancel();
            startAnimation(a);
        }
    }

    static public int testCount = 0;

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {

        WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
        // Without an image the only gesture handled is release, which reports onTouchedUp after a
        // long press or a click otherwise.
        if (mBitmap == null) {
            int eve = event.getAction() & MotionEvent.ACTION_MASK;

            switch (eve) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (mLongClicked) {
                        if (mImageMoveListener != null)
                            mImageMoveListener.onTouchedUp(this);
                    } else {
                        if (mImageMoveListener != null)
                            mImageMoveListener.onClicked(this);
                    }
                    mLongClicked = false;

                    break;

            }
            return super.onTouchEvent(rawEvent);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                if (mRegion != null) {
                    // A down outside the touch region is ignored here, so the mode stays NONE and
                    // later moves leave the image alone.
                    if (!mRegion.contains((int) event.getX(), (int) event.getY())) {

                        return super.onTouchEvent(rawEvent);
                    }
                }

                // A new touch halts any correction in progress so it cannot fight the drag.
                mStartAnimation = false;
                mAnimation.cancel();

                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());

                mode = DRAG;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the drag or pinch; lifting one of two does not resume
                // dragging.
                mode = NONE;

                // More than one pointer on a release means one finger of a multi-touch gesture is
                // lifting.
                if (event.getPointerCount() > 1) {
                    mMultiTouch = true;
                }

                if (mLongClicked) {
                    if (mImageMoveListener != null)
                        mImageMoveListener.onTouchedUp(this);
                } else {
                    // The first lift of a pinch already ran the correction and reset mZoomed, so
                    // the last lift is passed on without a click.
                    if (mMultiTouch && event.getPointerCount() == 1) {
                        mMultiTouch = false;
                        return super.onTouchEvent(rawEvent);
                    }

                    // Neither dragged nor pinched means a tap.
                    if (!mMoving && !mZoomed) {
                        onClicked();

                    } else {
                        // 고밀도 화면에서는 아주 작은 이동도 클릭으로 처리
                        if (mMoving && !mZoomed && getContext().getResources().getDisplayMetrics().density >= 4.0f) {
                            // Truncated offsets under 5 pixels on both axes count as a tap, and
                            // the correction still runs after it.
                            int x = Math.abs((int) mX);
                            int y = Math.abs((int) mY);

                            if (x < 5 && y < 5)
                                onClicked();
                        }

                        adjPosition();
                    }
                }

                // Per-gesture flags reset on every release; a mask flash in progress keeps showing
                // through mShowMaskAnim.
                mLongClicked = false;

                mMoving = false;
                mZoomed = false;
                mShowMask = false;

                break;

            case MotionEvent.ACTION_MOVE:
                // During a long press moves are forwarded to the listener and the placement is
                // left unchanged.
                if (mLongClicked) {
                    if (mImageMoveListener != null) {
                        mX = event.getX() - start.x;
                        mY = event.getY() - start.y;
                        mImageMoveListener.onImageMoved(event.getX() + getLeft(), event.getY() + getTop(), mX, mY, this);
                    }
                } else {
                    if (mode == DRAG) {
                        // Starting from the snapshot and adding the total offset keeps the image
                        // tied to the finger without drift.
                        matrix.set(savedMatrix);
                        mX = event.getX() - start.x;
                        mY = event.getY() - start.y;

                        // Any nonzero offset counts as moving, which blocks tap and long press for
                        // this gesture.
                        if (mX != 0 || mY != 0)
                            mMoving = true;

                        matrix.postTranslate(mX, mY);
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        // Spacing of 10 pixels or less is ignored; otherwise scale is the spacing
                        // ratio, e.g. 100 to 150 pixels gives 1.5 around the midpoint.
                        if (newDist > 10f) {
                            mZoomed = true;
                            matrix.set(savedMatrix);
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch starts only with fingers more than 10 pixels apart; otherwise the mode
                // stays DRAG.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
        }

        // The shader is rebuilt after every handled event so the drawn image follows the matrix.
        if (mBitmap != null) {
            BitmapShader bms = new BitmapShader(mBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bms.setLocalMatrix(matrix);
            mFillPaint.setShader(bms);
        }

        invalidate();
        // Passing events to the base class lets it detect the long press that runs the listener
        // set in the constructor.
        return super.onTouchEvent(rawEvent);
    }

    /*
        위치 보정
        - 이미지가 틀 밖으로 벗어나거나 기본 스케일보다 작아졌을 때
         애니메이션으로 틀 안쪽 위치와 기본 스케일로 되돌린다.
    */

    private void adjPosition() {
        //fix position
        float value[] = new float[9];
        // Indices 0 and 4 hold the x and y scale, and 2 and 5 hold the x and y translation.
        matrix.getValues(value);

        float showImageWidth = mImageWidth * mRatio;
        float showImageHeight = mImageHeight * mRatio;

        // A positive gap means the image has been zoomed below its base scale.
        mImageScaleGab = mImageScale - value[0];
        float scale = value[0];
        float sX = value[2];
        float sY = value[5];

        if (mImageScaleGab > 0.0f) {
            // Scale 일 때 애니메이션 X, Y 이동 수치
            float adjX = ((showImageWidth / mImageScale) * mImageScaleGab) / 2;
            float adjY = ((showImageHeight / mImageScale) * mImageScaleGab) / 2;

            scale = mImageScale;
            sX = sX - adjX;        //축소 하는 애니메이션 적용
            sY = sY - adjY;
        }

        float scaleImageWidth = mBitmap.getWidth() * scale;
        float scaleImageHeight = mBitmap.getHeight() * scale;

        moveX = 0f;
        moveY = 0f;

        // A left or top edge inside the frame gives a positive step; MyAnimation translates by its
        // negative, moving the image back toward the edge.
        if (sX > 0)
            moveX = sX / INTERPOLATED_COUNT;
        if (sY > 0)
            moveY = sY / INTERPOLATED_COUNT;

        // A right or bottom edge short of the frame gives a negative step, pushing the image
        // outward. Example: frame 400 wide, image 500 wide at -150 ends at 350, so moveX = (350 -
        // 400) / 20 = -2.5. When both edges fail, this check wins.
        if ((sX + scaleImageWidth) < showImageWidth)
            moveX = ((scaleImageWidth + sX) - showImageWidth) / INTERPOLATED_COUNT;
        if ((sY + scaleImageHeight) < showImageHeight)
            moveY = ((scaleImageHeight + sY) - showImageHeight) / INTERPOLATED_COUNT;

        mInterpolatedCount = 0;
        mStartAnimation = true;
        startAnimation(mAnimation);
    }

    //불리는 타이밍이 없음
    private void adjBasePosition() {
        // Applies at once what MyAnimation does on its last frame: restore base scale, or clamp
        // the edges to the frame.
        float value[] = new float[9];
        matrix.getValues(value);

        mImageScaleGab = mImageScale - value[0];
        if (mImageScaleGab > 0) {
            // Scales about the current top-left corner and then moves that corner to the origin.
            float scale = mImageScale / value[0];
            matrix.postScale(scale, scale, value[2], value[5]);
            matrix.postTranslate(-value[2], -value[5]);

        } else {
            float showImageWidth = mImageWidth * mRatio;
            float showImageHeight = mImageHeight * mRatio;
            float scaleImageWidth = mBitmap.getWidth() * value[0];
            float scaleImageHeight = mBitmap.getHeight() * value[4];

            if (value[2] > 0)
                moveX = value[2];
            if (value[5] > 0)
                moveY = value[5];

            if ((value[2] + scaleImageWidth) < showImageWidth)
                moveX = (value[2] + scaleImageWidth) - showImageWidth;
            if ((value[5] + scaleImageHeight) < showImageHeight)
                moveY = (value[5] + scaleImageHeight) - showImageHeight;

            // Shifts by the whole overshoot in one step rather than a twentieth of it.
            matrix.postTranslate(-moveX, -moveY);

            BitmapShader bms = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bms.setLocalMatrix(matrix);
            mFillPaint.setShader(bms);
            invalidate();
        }
    }

    //Determine the space between the first two fingers
    private float spacing(WrapMotionEvent event) {
        // Distance between pointers 0 and 1; only called when a second finger is down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return FloatMath.sqrt(x * x + y * y);
    }

    //Calculate the mid point of the first two fingers
    private void midPoint(PointF point, WrapMotionEvent event) {
        // Average of pointers 0 and 1, written into the given point so no new object is made.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    //애니매이션 보정 적용 클래스
    public class MyAnimation extends Animation {
        /**
         * Each frame shifts by the planned step and, while below base scale, grows the image about
         * the frame centre; the last frame snaps to base scale or clamps the edges exactly.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (mStartAnimation) {
                float value[] = new float[9];
                matrix.getValues(value);

                // At the end, the small steps are replaced by an exact fix.
                if (interpolatedTime == 1.0) {
                    mImageScaleGab = mImageScale - value[0];
                    if (mImageScaleGab > 0) {
                        float scale = mImageScale / value[0];
                        Log.d("tag", "scale " + scale + " cur " + value[0] + " base " + mImageScale);
                        matrix.postScale(scale, scale, value[2], value[5]);
                        matrix.postTranslate(-value[2], -value[5]);

                        BitmapShader bms = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        bms.setLocalMatrix(matrix);
                        mFillPaint.setShader(bms);
                        invalidate();

                    } else {
                        float showImageWidth = mImageWidth * mRatio;
                        float showImageHeight = mImageHeight * mRatio;
                        float scaleImageWidth = mBitmap.getWidth() * value[0];
                        float scaleImageHeight = mBitmap.getHeight() * value[4];

                        // Here the shift is the full overshoot, not a per-frame step.
                        if (value[2] > 0)
                            moveX = value[2];
                        if (value[5] > 0)
                            moveY = value[5];

                        if ((value[2] + scaleImageWidth) < showImageWidth)
                            moveX = (value[2] + scaleImageWidth) - showImageWidth;
                        if ((value[5] + scaleImageHeight) < showImageHeight)
                            moveY = (value[5] + scaleImageHeight) - showImageHeight;


                        matrix.postTranslate(-moveX, -moveY);

                        BitmapShader bms = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        bms.setLocalMatrix(matrix);
                        mFillPaint.setShader(bms);
                        invalidate();
                    }
                } else {
                    //scale
                    mImageScaleGab = mImageScale - value[0];
                    if (mImageScaleGab > 0) {
                        float showImageWidth = mImageWidth * mRatio / 2;
                        float showImageHeight = mImageHeight * mRatio / 2;
                        // Per-frame growth factor, e.g. current 0.3 and base 0.4 give 1 + 1.333 /
                        // 20, about 1.067.
                        float scale = ((mImageScale / value[0]) / INTERPOLATED_COUNT) + 1;
                        Log.d("tag", "scale " + scale + " cur " + value[0] + " base " + mImageScale);
                        matrix.postScale(scale, scale, showImageWidth, showImageHeight);
                    }

                    // The planned step is applied every frame, whether or not the scale changed.
                    matrix.postTranslate(-moveX, -moveY);

                    BitmapShader bms = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bms.setLocalMatrix(matrix);
                    mFillPaint.setShader(bms);
                    invalidate();
                }

                mInterpolatedCount++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The base class draws first, then the framed photo, then the mask on top at the current
        // alpha.
        super.onDraw(canvas);

        if (mBitmap != null) {
            canvas.drawPath(mImagePath, mFillPaint);
        }

        if (mShowMask || mShowMaskAnim) {
            mMaskPaint.setAlpha(mMaskAlpha);
            canvas.drawPath(mImagePath, mMaskPaint);
        }
    }

    //region
    private Path makePath(Point pt[]) {
        // Connects the vertices in order, scaled by mRatio, with even-odd fill; the touch region
        // is the path clipped to its bounding box.
        mRegion = new Region();
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);

        if (pt != null) {
            for (int i = 0; i < pt.length; i++) {
                if (i == 0) {
                    p.moveTo(mRatio * pt[i].x, mRatio * pt[i].y);
                } else {
                    p.lineTo(mRatio * pt[i].x, mRatio * pt[i].y);
                }
            }

            RectF rectF = new RectF();
            p.computeBounds(rectF, true);
            mRegion.setPath(p, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));

            p.close();
        }
        p.close();

        return p;
    }

    //해당 지점(point1)의 각도를 도(degree) 단위로 구한다.
    private double calculateAngle(Point center, Point point1, Point point2) {
        // a is the side opposite point1, b and c are the sides meeting at it; if point1 coincides
        // with another point the division by zero gives NaN.
        double a = Math.sqrt(Math.pow((center.x - point2.x), 2) + Math.pow((center.y - point2.y), 2));
        double b = Math.sqrt(Math.pow((center.x - point1.x), 2) + Math.pow((center.y - point1.y), 2));
        double c = Math.sqrt(Math.pow((point1.x - point2.x), 2) + Math.pow((point1.y - point2.y), 2));
        double temp = (Math.pow(b, 2) + Math.pow(c, 2) - Math.pow(a, 2)) / (2.0 * b * c); //cosin 제2 법칙
        return Math.acos(temp) * (180 / Math.PI);
    }

    private Path makePath2(Point pt[]) {
        // Needs at least two vertices, since the first and last look at both neighbours. The
        // 15-pixel offsets are added after scaling, so they do not follow mRatio.
        mRegion = new Region();
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);

        if (pt != null) {
            for (int i = 0; i < pt.length; i++) {

                float x = 0, y = 0;
                if (i == 0) {
                    calculateAngle(pt[i + 1], pt[0], pt[pt.length - 1]);
                    float offset_x = 15f;
                    float offset_y = 15f;
                    // A vertex with x no greater than both neighbours moves +15, one between them
                    // stays, and one above both moves -15; y follows the same rule.
                    if (pt[i].x <= pt[i + 1].x && pt[i].x <= pt[pt.length - 1].x) x = offset_x;
                    else if (pt[i].x <= pt[i + 1].x && pt[i].x >= pt[pt.length - 1].x) x = 0;
                    else if (pt[i].x >= pt[i + 1].x && pt[i].x <= pt[pt.length - 1].x) x = 0;
                    else x = -offset_x;

                    if (pt[i].y <= pt[i + 1].y && pt[i].y <= pt[pt.length - 1].y) y = offset_y;
                    else if (pt[i].y <= pt[i + 1].y && pt[i].y >= pt[pt.length - 1].y) y = 0;
                    else if (pt[i].y >= pt[i + 1].y && pt[i].y <= pt[pt.length - 1].y) y = 0;
                    else y = -offset_y;
                    p.moveTo((mRatio * pt[i].x) + x, (mRatio * pt[i].y) + y);
                } else {
                    if (i == pt.length - 1) {
                        calculateAngle(pt[i - 1], pt[i], pt[0]);
                        float offset_x = 15f;
                        float offset_y = 15f;
                        if (pt[i].x <= pt[0].x && pt[i].x <= pt[i - 1].x) x = offset_x;
                        else if (pt[i].x <= pt[0].x && pt[i].x >= pt[i - 1].x) x = 0;
                        else if (pt[i].x >= pt[0].x && pt[i].x <= pt[i - 1].x) x = 0;
                        else x = -offset_x;

                        if (pt[i].y <= pt[0].y && pt[i].y <= pt[i - 1].y) y = offset_y;
                        else if (pt[i].y >= pt[0].y && pt[i].y <= pt[i - 1].y) y = 0;
                        else if (pt[i].y <= pt[0].y && pt[i].y >= pt[i - 1].y) y = 0;
                        else y = -offset_y;
                    } else {
                        calculateAngle(pt[i + 1], pt[i], pt[i - 1]);
                        float offset_x = 15f;
                        float offset_y = 15f;
                        if (pt[i].x <= pt[i + 1].x && pt[i].x <= pt[i - 1].x) x = offset_x;
                        else if (pt[i].x <= pt[i + 1].x && pt[i].x >= pt[i - 1].x) x = 0;
                        else if (pt[i].x >= pt[i + 1].x && pt[i].x <= pt[i - 1].x) x = 0;
                        else x = -offset_x;

                        if (pt[i].y <= pt[i + 1].y && pt[i].y <= pt[i - 1].y) y = offset_y;
                        else if (pt[i].y >= pt[i + 1].y && pt[i].y <= pt[i - 1].y) y = 0;
                        else if (pt[i].y <= pt[i + 1].y && pt[i].y >= pt[i - 1].y) y = 0;
                        else y = -offset_y;
                    }
                    p.lineTo((mRatio * pt[i].x) + x, (mRatio * pt[i].y) + y);
                }
            }

            RectF rectF = new RectF();
            p.computeBounds(rectF, true);
            mRegion.setPath(p, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));

            p.close();
        }
        p.close();

        return p;
    }
    //endregion

    // returns Matrix data
    public float[] getMatrixData()
    {
        // The nine values let a caller save the placement and restore it with setMatrixData.
        float value[] = new float[9];
        matrix.getValues(value);
        return value;
    }

    // set Matrix data
    public void setMatrixData(float value[])
    {
        // Loading an image resets the matrix in matrixTurning, so a restore belongs after the
        // load.
        matrix.setValues(value);
        if (mBitmap != null) {
            BitmapShader bms = new BitmapShader(mBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bms.setLocalMatrix(matrix);
            mFillPaint.setShader(bms);
            invalidate();
        }
    }

    private float mBrightness = 0.0f;        // 밝기

    // brightness
    public void setBrightness(float f)
    {
        // The value is stored even with no image loaded, but nothing else happens then.
        mBrightness = f;

        if(mBitmap != null && mFilePath != null) {
            mBitmap.recycle();
            mBitmap = null;

            float scaleSize = getMaxScaleSize();
            // Reloads from the file each time, so brightness applies to the original and does not
            // stack; contrast stays 1.0.
            Bitmap tempBmp = BitmapHelper.loadScaledBitmapFromPath(getContext(), mFilePath, (int)(mImageWidth * scaleSize), (int)(mImageHeight * scaleSize));
            Bitmap bm = ImageFilter.changeBitmapContrastBrightness(tempBmp, 1.0f, f);
            if(bm != null) {
                tempBmp.recycle();
                // The current placement matrix is kept on the new bitmap.
                mBitmap = bm;

                if (mBitmap != null) {

                    BitmapShader bms = new BitmapShader(mBitmap,
                            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bms.setLocalMatrix(matrix);
                    mFillPaint.setShader(bms);
                    invalidate();
                }
            }
        }

    }

    public float getBrightnessValue()
    {
        return mBrightness;
    }

    public void resetBrightnessValue()
    {
        // Only the stored value is reset; the displayed bitmap keeps its brightness.
        mBrightness = 0.0f;
    }

}
