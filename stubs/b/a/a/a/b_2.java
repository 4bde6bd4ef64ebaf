// Stand-in for KeyboardVisibilityEvent (net.yslibrary keyboardvisibilityevent, obfuscated
// b.a.a.a.b_2): a(activity, listener) = setEventListener. The keyboard counts as open while the
// window's visible frame is shorter than the activity's root view by more than a sixth of it; the
// listener hears each change.
package b.a.a.a;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class b_2 {

	private b_2() {
	}

	public static void a(Activity activity, final c_2 listener) {
		final View root = activity.findViewById(android.R.id.content).getRootView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect visible = new Rect();
			private boolean open;

			@Override
			public void onGlobalLayout() {
				root.getWindowVisibleDisplayFrame(visible);
				int height = root.getHeight();
				boolean nowOpen = height - visible.height() > height / 6;
				if (nowOpen != open) {
					open = nowOpen;
					listener.a(nowOpen);
				}
			}
		});
	}
}
