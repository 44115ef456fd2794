/*
 * Draws a horizontal row of star images and keeps a float rating that decides which stars show the
 * fill, empty, quarter, half or three-quarter drawable. The constructor reads sizes, drawables,
 * star count, step mode and initial rating from XML attributes, adds one ImageView per star, then
 * applies the initial rating through setStar. Each star's click handler computes a new rating from
 * its index and the current starStep and passes it to setStar, which notifies the listener and
 * redraws every star. Clicks do nothing while mClickable is false.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.garrolix.xrm.R;

import java.math.BigDecimal;

public class RatingBarView extends LinearLayout {

    /**
     * 评分改变监听
     */
    private OnRatingChangeListener onRatingChangeListener;

    /**
     * Attribute value 0 maps to Half and 1 to Full. In Half mode, clicking the last rated star
     * toggles it between whole and half.
     */
    public enum StepSize {
        Half(0), Full(1);

        int step;

        StepSize(int step) {
            this.step = step;
        }

        public static StepSize fromStep(int step) {
            for (StepSize e : values()) {
                if (e.step == step) {
                    return e;
                }
            }
            // Any other attribute value throws, so the constructor fails for an unsupported
            // stepSize.
            throw new IllegalArgumentException();
        }
    }

    /**
     * 是否可以点击星星
     */
    private boolean mClickable;

    /**
     * 星星的大小
     */
    private float starImageSize;

    /**
     * 空星的图片
     */
    private Drawable starEmptyDrawable;

    /**
     * 填充星的图片
     */
    private Drawable starFillDrawable;


    /**
     * 阶段图片
     */
    private Drawable startquarter;

    private Drawable startthreequarter;



    /**
     * 半星图片
     */
    private Drawable starHalfDrawable;

    /**
     * 当前评分
     */
    private float starStep;

    /**
     * 星星之间的空白
     */
    private float starPadding;

    /**
     * 步长，是否可选半星
     */
    private StepSize stepSize;

    /**
     * 星星的总个数
     */
    private int starCount;

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        //获取自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RatingBar);
        // getDimension defaults are raw pixels: 10 px stars and a 1 px gap, unless the layout
        // supplies other values.
        starImageSize = typedArray.getDimension(R.styleable.RatingBar_starImageSize, 10);
        starPadding = typedArray.getDimension(R.styleable.RatingBar_starPadding, 1);
        // The default rating of 1.0 shows one filled star on creation.
        starStep = typedArray.getFloat(R.styleable.RatingBar_starStep, 1.0f);
        stepSize = StepSize.fromStep(typedArray.getInt(R.styleable.RatingBar_stepSize, 1));
        starCount = typedArray.getInteger(R.styleable.RatingBar_starCount, 5);
        starEmptyDrawable = typedArray.getDrawable(R.styleable.RatingBar_starEmpty);
        starFillDrawable = typedArray.getDrawable(R.styleable.RatingBar_starFill);
        starHalfDrawable = typedArray.getDrawable(R.styleable.RatingBar_starHalf);
        startquarter = typedArray.getDrawable(R.styleable.RatingBar_starquarter);
        startthreequarter = typedArray.getDrawable(R.styleable.RatingBar_starthreequarter);
        mClickable = typedArray.getBoolean(R.styleable.RatingBar_clickable, true);
        // The TypedArray must be recycled after its last read; every value has already been copied
        // into a field.
        typedArray.recycle();

        //add star image view
        for (int i = 0; i < starCount; i++) {
            final ImageView imageView = getStarImageView();
            imageView.setImageDrawable(starEmptyDrawable);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickable) {
                        // ratingNumber becomes the index of the last star holding any fill.
                        // Integer ratings step back by one, so 3.0 gives 2, and 2.5 also gives 2.
                        int ratingNumber = (int) starStep;
                        if (new BigDecimal(Float.toString(starStep)).subtract(new BigDecimal(Integer.toString(ratingNumber))).floatValue() == 0) {
                            ratingNumber -= 1;
                        }
                        // With rating 3.0 on five stars: clicking index 4 sets 5. Clicking index 2
                        // in Half mode sets 2.5, and clicking it again sets 3.0 because it then
                        // shows the half drawable. Clicking index 0 sets 1.0.
                        if (indexOfChild(v) > ratingNumber) { //点击高于评分的星星
                            setStar(indexOfChild(v) + 1);
                        } else if (indexOfChild(v) == ratingNumber) { //点击等于评分的星星
                            if (stepSize == StepSize.Full) //整星模式不执行任何操作
                                return;

                            // Compares constant states to tell whether this star currently shows
                            // the half drawable. A quarter or three-quarter image takes the else
                            // branch and yields index + 0.5.
                            if (imageView.getDrawable().getCurrent().getConstantState().equals(starHalfDrawable.getConstantState())) { //如果是半星,补成整星
                                setStar(indexOfChild(v) + 1);
                            } else { //如果是整星,减0.5
                                setStar(indexOfChild(v) + 0.5f);
                            }
                        } else { //点击低于评分的星星
                            setStar(indexOfChild(v) + 1.0f);
                        }
                    }
                }
            });

            addView(imageView);
        }

        //set rating
        setStar(starStep);
    }

    /**
     * 创建不带点击事件的空白的 星星的ImageView
     *
     * @return ImageView
     */
    private ImageView getStarImageView() {
        // Each star is a square of starImageSize rounded to whole pixels, with starPadding as its
        // right margin, so the last star also has a trailing gap.
        ImageView starImageView = new ImageView(getContext());

        LayoutParams lp = new LayoutParams(Math.round(starImageSize), Math.round(starImageSize));
        lp.setMargins(0, 0, Math.round(starPadding), 0);
        starImageView.setLayoutParams(lp);
        starImageView.setAdjustViewBounds(true);
        starImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        starImageView.setImageDrawable(starEmptyDrawable);
        starImageView.setMinimumWidth(10);
        starImageView.setMaxHeight(10);
        return starImageView;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.mClickable = clickable;
    }

    /**
     * 增加点击按钮后星星触发的事件
     */
    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.onRatingChangeListener = listener;
    }

    /**
     * 设置星星的size
     */
    public void setStarImageSize(float images) {
        this.starImageSize = images;
    }

    /**
     * 设置半星
     */
    public void setStarHalfDrawable(Drawable starHalfDrawable) {
        // Takes effect on the next setStar call, and the click handler compares star images
        // against this drawable.
        this.starHalfDrawable = starHalfDrawable;
    }

    /**
     * 设置实心星
     */
    public void setStarFillDrawable(Drawable starFillDrawable) {
        // Fill and empty drawables reach the stars only on the next setStar call, which reassigns
        // every star's image.
        this.starFillDrawable = starFillDrawable;
    }

    /**
     * 设置空星
     */
    public void setStarEmptyDrawable(Drawable starEmptyDrawable) {
        this.starEmptyDrawable = starEmptyDrawable;
    }

    /**
     * 控制评分的精度
     */
    public void setStepSize(StepSize stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * 设置评级的星数目
     */
    public void setStar(float rating) {
        // The listener receives the new rating before starStep and the images change, even when
        // the value equals the current one.
        if (onRatingChangeListener != null)
            onRatingChangeListener.onRatingChange(rating);

        this.starStep = rating;

        // Precondition: rating lies in 0..starCount. A larger integer part makes getChildAt reach
        // past the last star, where it returns null.
        int ratingNumber = (int) rating;
        // Taking the fraction through BigDecimal of Float.toString matches the written decimal:
        // 2.3f yields 0.3, where plain float subtraction gives 0.29999995.
        float decimalPart = new BigDecimal(Float.toString(rating)).subtract(new BigDecimal(Integer.toString(ratingNumber))).floatValue();
        for (int i = 0; i < ratingNumber; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setImageDrawable(starFillDrawable);
        }
        // Every star from ratingNumber on is reset to empty, so a lower rating clears stars left
        // filled by a higher one.
        for(int i = ratingNumber;i<starCount;i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setImageDrawable(starEmptyDrawable);
        }
        // The fraction picks the partial image: (0, 0.25] quarter, (0.25, 0.5] half, above 0.5
        // three-quarter. For example, 3.7 fills stars 0 to 2, gives star 3 the three-quarter image
        // and leaves star 4 empty. A whole rating such as starCount has fraction 0, so this block
        // is skipped.
        if (decimalPart > 0){
            if(decimalPart <= 0.25){
                ((ImageView) getChildAt(ratingNumber)).setImageDrawable(startquarter);
            }
            if(decimalPart > 0.25 && decimalPart <= 0.5){
                ((ImageView) getChildAt(ratingNumber)).setImageDrawable(starHalfDrawable);
            }
            if(decimalPart > 0.5){
                ((ImageView) getChildAt(ratingNumber)).setImageDrawable(startthreequarter);
            }
        }

    }

    public interface OnRatingChangeListener {
        void onRatingChange(float numStars);
    }
}
