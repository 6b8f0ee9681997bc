/*
 * Draws three animated wave lines in one stroke colour, then covers them with a horizontal
 * gradient that is white at both sides and clear in the middle. Each wave is a chain of quadratic
 * curves whose control points alternate between the top and bottom edges. Each wave is shifted
 * sideways by its own looping animator. The constructor reads the colour, prepares the paints and
 * builds the animators. onSizeChanged sets the animator ranges and the gradient to the real size.
 * start, pause, resume and cancel drive all three animators together and record the result in
 * WaveViewState.
 */
package com.galvania.tecordtotext.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.elmemex.base.util.DeviceUtils;
import com.galvania.tecordtotext.R;

public class WaveView extends View {

    private final Path path = new Path();
    private final Path path2 = new Path();
    private final Path path3 = new Path();

    private Paint mWaveViewPaint;
    private Paint bgPaint;

    private int width;
    private int height;

    /**
     * Horizontal shift of each wave, swept from 0 to the view width by its animator.
     */
    private float offset;
    private float offset2;
    private float offset3;

    private ValueAnimator animator;
    private ValueAnimator animator2;
    private ValueAnimator animator3;

    /**
     * Stays 0 (fully transparent) when the waveview_color attribute is not set.
     */
    private int mWaveViewColor;

    private WaveViewState state;


    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs);
        initPaint();
        initAnimator();
    }

    /**
     * defStyleAttr is not used; styling comes only from attrs.
     */
    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    private void initAttr(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaveView);
        mWaveViewColor = ta.getColor(R.styleable.WaveView_waveview_color, mWaveViewColor);

        ta.recycle();
    }

    private void initPaint() {

        mWaveViewPaint = new Paint();
        mWaveViewPaint.setColor(mWaveViewColor);
        mWaveViewPaint.setStyle(Paint.Style.STROKE);
        mWaveViewPaint.setAntiAlias(true);
        mWaveViewPaint.setStrokeWidth(DeviceUtils.dp2px(getContext(), 2f));

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Raw spec sizes are used, so wrap_content takes all the space the parent offers.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] bgColors = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#00000000"), Color.parseColor("#ffffff")};
        float[] position = new float[]{0f, 0.5f, 1f};
        // For w = 400 the gradient is white at x = 0, transparent at 200 and white at 400; drawn
        // over the waves, it fades them toward both sides.
        LinearGradient backgroundGradient = new LinearGradient(0, h / 2f, w, h / 2f, bgColors, position, Shader.TileMode.MIRROR);
        bgPaint.setShader(backgroundGradient);

        // The animators were built while width was still 0, so their range is 0..0 until these
        // calls make each offset sweep a full width per cycle.
        animator.setFloatValues(0, w);
        animator2.setFloatValues(0, w);
        animator3.setFloatValues(0, w);
    }

    private void initAnimator() {
        animator = ValueAnimator.ofFloat(0, width);
        animator2 = ValueAnimator.ofFloat(0, width);
        animator3 = ValueAnimator.ofFloat(0, width);

        animator.setInterpolator(new LinearInterpolator());
        animator2.setInterpolator(new LinearInterpolator());
        animator3.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            postInvalidate();
        });

        animator2.addUpdateListener(animation -> {
            offset2 = (float) animation.getAnimatedValue();
            postInvalidate();
        });

        animator3.addUpdateListener(animation -> {
            offset3 = (float) animation.getAnimatedValue();
            postInvalidate();
        });

        // Different periods keep the three waves drifting out of phase with each other.
        animator.setDuration(1700);
        animator2.setDuration(1300);
        animator3.setDuration(2400);

        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator3.setRepeatCount(ValueAnimator.INFINITE);
        state = WaveViewState.Ready;
    }

    public void start() {
        // Starting from Pause resumes the current positions; from Ready, Start or Cancel the
        // animators restart from 0.
        if (state != null && state == WaveViewState.Pause) {
            resume();
        } else {
            animator.start();
            animator2.start();
            animator3.start();
            state = WaveViewState.Start;
        }
    }

    public void cancel() {
        animator.cancel();
        animator2.cancel();
        animator3.cancel();
        state = WaveViewState.Cancel;
    }

    public void resume() {
        animator.resume();
        animator2.resume();
        animator3.resume();
        state = WaveViewState.Start;
    }

    public void pause() {
        // A second pause is ignored, so state stays consistent.
        if (state == WaveViewState.Pause) return;
        animator.pause();
        animator2.pause();
        animator3.pause();
        state = WaveViewState.Pause;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path2.reset();
        path3.reset();
        // Integer division: a width of 401 gives halfWidth 200.
        int halfWidth = width / 2;
        // Paths begin 1.5 widths left of the view so that shifting by up to one width still leaves
        // the left edge covered.
        path.moveTo(-3 * halfWidth, height / 2f);
        path2.moveTo(-3 * halfWidth, height / 2f);
        path3.moveTo(-3 * halfWidth, height / 2f);

        // Five segments for i = -3..1, each halfWidth long; for width 400 they run from -600 to
        // 400 before the offset is added.
        for (int i = -3; i < 2; i++) {
            int startX = i * halfWidth;
            // Fixed pixel shifts of 120 and 270 separate the second and third waves from the
            // first.
            int startX2 = startX + 120;
            int startX3 = startX + 270;

            // Segment ends sit on the centre line; the control point sits at the top or bottom
            // edge, which makes each segment a crest or a trough.
            path.quadTo(startX + (halfWidth / 2f) + offset, getWaveHeight(i), startX + halfWidth + offset, height / 2f);
            path2.quadTo(startX2 + (halfWidth / 2f) + offset2, getWaveHeight2(i), startX2 + halfWidth + offset2, height / 2f);
            path3.quadTo(startX3 + (halfWidth / 2f) + offset3, getWaveHeight2(i), startX3 + halfWidth + offset3, height / 2f);
        }

        canvas.drawPath(path, mWaveViewPaint);
        canvas.drawPath(path2, mWaveViewPaint);
        canvas.drawPath(path3, mWaveViewPaint);

        // Drawn after the paths so the gradient covers them.
        canvas.drawRect(0, 0, width, height, bgPaint);
    }

    private int getWaveHeight(int i) {
        // Java keeps the sign of %, so -3 % 2 is -1: i = -3 gives height (bottom) and i = -2 gives
        // 0 (top).
        return i % 2 == 0 ? 0 : height;
    }

    private int getWaveHeight2(int i) {
        // Opposite choice to getWaveHeight, so a wave using it has troughs where the first has
        // crests.
        return i % 2 == 0 ? height : 0;
    }

    public enum WaveViewState {
        Ready,
        Start,
        Pause,
        Cancel
    }

    public WaveViewState getState() {
        return state;
    }
}
