/*
 * A pager whose user swiping can be turned off. With scrolling disabled it stops intercepting
 * touches and snaps back to the last page selected outside a fake drag whenever a scroll is
 * reported. Both constructors register the listener that keeps that page index.
 */
package app.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerEx extends ViewPager {

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

        // Starts at 0, the first page, until a page is selected.
        int currentPage = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int page) {
            // Leaves currentPage unchanged while isFakeDragging() is true, keeping the page to snap back to.
            if (!isFakeDragging())
                currentPage = page;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // Keeps the pager on the selected page while horizontal scrolling is disabled.
            if (!scrollEnabled && getAdapter() != null && currentPage < getAdapter().getCount()) {
                // Jumps without smooth scrolling, so the page never visibly moves.
                ViewPagerEx.this.setCurrentItem(currentPage, false);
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
        addOnPageChangeListener(pageListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling disabled the pager never claims touches and leaves them to its children.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    /**
     * @param enabled True if scroll is enabled
     */
    public void setHorizontalScrollEnabled(boolean enabled) {
        if (scrollEnabled != enabled) scrollEnabled = enabled;
    }

}
