/*
 * A LinearLayout that takes system window insets and paints a scrim drawable over the four inset
 * bands on top of its children. fitSystemWindows stores the insets, and draw paints top, bottom,
 * left and right strips from them. It reads the same ScrimInsetsFrameLayout attribute set as the
 * frame version, and drawing stays off until insets arrive and a scrim exists.
 */
package com.pritafen.arabicmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;

    private Rect insets;
    private Rect tempRect = new Rect();
    private ScrimInsetsLinearLayout.InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * The drawable at index 0 of the ScrimInsetsFrameLayout styleable is the scrim. Drawing is
     * turned off until fitSystemWindows supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0  );
        if (a == null) {


            return;
        }

        // Index 0: the inset foreground drawable
        scrim = a.getDrawable(0);

        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are painted before the scrim, so the bands appear above them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the bands to the visible edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());


            // The full-width top and bottom strips come first, then the side strips between them,
            // so the corners are painted once. For example, with height 1920 and bottom inset 126,
            // the bottom strip starts at y 1794.
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);


            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);


            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);


            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so the stored values are independent of the argument. Returning
        // true consumes them, and drawing turns on only when a scrim exists.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Being the drawable's callback lets the scrim's own changes invalidate the view.
        // Detaching clears it again.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsLinearLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }
}
