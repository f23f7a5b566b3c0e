/*
 * Paints a scrim drawable over the strips of this linear layout that system window insets cover,
 * on top of its children. fitSystemWindows stores a copy of the insets and requests a redraw, and
 * draw then fills four rectangles with the drawable, so nothing is painted before insets arrive or
 * when no drawable is set. The drawable is read from the first attribute of the
 * ScrimInsetsFrameLayout styleable.
 */
package com.mivorio.dev137436.app214079;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The TypedArray is recycled once read; until insets arrive the view is flagged as not drawing
     * itself.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    /**
     * The top and bottom strips span the full width, and the side strips fit between them, so
     * corners are painted once. Example: a 1080x1920 view with insets top 72 and bottom 144 and no
     * side insets gets (0,0,1080,72) and (0,1776,1080,1920), while both side rectangles have zero
     * width.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int restoreCount = canvas.save();
            // Translating by the scroll offset keeps the scrim pinned to the visible area; save
            // and restoreToCount undo the translation.
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Returning true consumes the insets so that children do not apply them as well.
     */
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With this view as its callback, the drawable can request redraws; the callback is
            // cleared again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
