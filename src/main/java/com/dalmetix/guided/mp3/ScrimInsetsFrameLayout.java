/*
 * FrameLayout that paints a scrim drawable over the areas covered by system window insets.
 * fitSystemWindows records the insets, turns drawing on when a drawable is set and schedules a
 * redraw; draw then paints the four edge strips on top of the children.
 */
package com.dalmetix.guided.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused on every draw, so painting the strips allocates nothing.
     */
    private Rect tmpBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        // Index 0 is the first attribute in the styleable; with none set, the drawable stays null
        // and no scrim is drawn.
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // A view flagged willNotDraw that has no background is drawn through dispatchDraw alone,
        // which skips this draw override until fitSystemWindows clears the flag.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        // The children are drawn first, so the strips land on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {

            int saveCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            tmpBounds.set(0, 0,width,insets.top);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);

            tmpBounds.set(0, height - insets.bottom,width,height);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);

            // The side strips span only between the top and bottom insets, so the corners are
            // painted once; example: height 1920, top 63 and bottom 126 give a left strip from y
            // 63 to 1794.
            tmpBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);

            tmpBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tmpBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // Keeps a private copy of the passed rect for later draws.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // The callback lets an animated drawable invalidate this view; it is cleared on detach
            // so the drawable stops referring to it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {

        insetsCallback = callback;
    }

    public static interface InsetsCallback {
    }
}
