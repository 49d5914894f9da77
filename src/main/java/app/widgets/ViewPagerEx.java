package app.widgets;

import android.content.Context;
import android.support.v4.i.as;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends as {

    private final as.f pageListener = new android.support.v4.i.f.a_2() {

        int currentPage = 0;

        @Override
        public void b(int state) {
        }

        @Override
        public void a(int page) {
            // Leaves currentPage unchanged while a() is true, keeping the page to snap back to.
            if (!a())
                currentPage = page;
        }

        @Override
        public void a(int position, float positionOffset, int positionOffsetPixels) {
            super.a(position, positionOffset, positionOffsetPixels);
            // Keeps the pager on the selected page while horizontal scrolling is disabled.
            if (!scrollEnabled && getAdapter() != null && currentPage < getAdapter().b()) {
                ViewPagerEx.this.a(currentPage, false);
            }
        }

    };

    private boolean scrollEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
        addPageListener();
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPageListener();
    }

    private final void addPageListener() {
        a(pageListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While scrolling is disabled, touches are never intercepted, so children get them instead
        // of swipes.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    /**
     * @param enabled True if scroll is enabled
     */
    public void setHorizontalScrollEnabled(boolean enabled) {
        // Turning scrolling off does not move the pager; the scroll callback snaps back on the
        // next scroll.
        if (scrollEnabled != enabled) scrollEnabled = enabled;
    }

}
