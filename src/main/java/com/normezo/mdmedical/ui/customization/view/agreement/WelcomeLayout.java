package com.normezo.mdmedical.ui.customization.view.agreement;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling part of the terms screen. It tells its {@link ScrollListener} how far it has
 * scrolled, from 0 (top) to 1 (bottom), so the screen can shrink the picture above it.
 */
public class WelcomeLayout extends ScrollView {

    public interface ScrollListener {
        void onScroll(float scroll);
    }

    private ScrollListener scrollListener;

    public WelcomeLayout(Context context) {
        super(context);
    }

    public WelcomeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTomViewScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = getChildCount() == 0 ? 0 : getChildAt(0).getHeight() - getHeight();
        if (scrollListener != null && range > 0) {
            scrollListener.onScroll(Math.min(1f, Math.max(0f, (float) t / range)));
        }
    }
}
