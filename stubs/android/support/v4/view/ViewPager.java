// Stand-in for the support library's ViewPager: a FrameLayout that holds the adapter's page
// fragments and shows the one at the current item; a horizontal swipe moves to the neighbour.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

	public static class SimpleOnPageChangeListener {
		public void onPageSelected(int position) {
		}
	}

	/** Page-change listeners, told of every change of the current item. */
	public List<SimpleOnPageChangeListener> mOnPageChangeListeners;

	private final List<Fragment> pages = new ArrayList<>();
	private final int touchSlop;
	private FragmentPagerAdapter adapter;
	private int current;
	private float downX;
	private float downY;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(FragmentPagerAdapter adapter) {
		this.adapter = adapter;
		pages.clear();
		current = 0;
		// Every page is instantiated here at once, unlike the library's ViewPager, which creates
		// only the current page and its neighbours within the offscreen limit.
		for (int position = 0; position < adapter.getCount(); position++)
			pages.add(adapter.instantiateItem(this, position));
		showCurrent();
	}

	public FragmentPagerAdapter getAdapter() {
		return adapter;
	}

	public void setCurrentItem(int item) {
		item = Math.max(0, Math.min(item, pages.size() - 1));
		if (item == current)
			return;
		current = item;
		showCurrent();
		if (mOnPageChangeListeners != null)
			for (SimpleOnPageChangeListener listener : new ArrayList<>(mOnPageChangeListeners))
				listener.onPageSelected(item);
	}

	/** A page's view arrives when the fragment manager has created it. */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		showCurrent();
	}

	private void showCurrent() {
		for (int position = 0; position < pages.size(); position++) {
			View view = pages.get(position).getView();
			if (view != null)
				view.setVisibility(position == current ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return false;
		}
		float dx = Math.abs(event.getX() - downX);
		return event.getActionMasked() == MotionEvent.ACTION_MOVE && dx > touchSlop
				&& dx > 2 * Math.abs(event.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			if (Math.abs(dx) > touchSlop)
				setCurrentItem(current + (dx < 0 ? 1 : -1));
		}
		return true;
	}
}
