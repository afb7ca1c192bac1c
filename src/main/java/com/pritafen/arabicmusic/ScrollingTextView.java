package com.pritafen.arabicmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Displays the 'automatic scrolling' (a.k.a. 'marqueeing') of the text
 * that is being displayed so that no clipping of the text occurs.
 * This behavior should be used with MUCH care to avoid that it makes
 * the user 'nauseous' ...
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Marquee scrolling runs only on a focused TextView. Always reporting focus keeps the text
        // scrolling without taking real focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                    Rect previouslyFocusedRect) {
        // Focus losses are not passed on, so they never stop the marquee.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onWindowFocusChanged(boolean focused) {
        // The same applies to window focus. super is called only on a gain, hence the lint
        // suppression.
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
