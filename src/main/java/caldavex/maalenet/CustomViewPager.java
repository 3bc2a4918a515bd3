/*
 * Makes a ViewPager whose paging can be switched off: while swipeEnabled is false (the default),
 * both touch hooks return false without reaching the superclass, so touches never turn the page;
 * setSwipeable changes the flag.
 */
package caldavex.maalenet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public boolean swipeEnabled = false;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    return this.swipeEnabled ? super.onInterceptTouchEvent(ev):false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    return this.swipeEnabled ? super.onTouchEvent(ev):false;
	}
	 
	public void setSwipeable(boolean swipeable) {
	    this.swipeEnabled = swipeable;
	}
}
