// Stand-in for KeyboardVisibilityEventListener (net.yslibrary keyboardvisibilityevent), told when
// the soft keyboard opens or closes.
package net.yslibrary.android.keyboardvisibilityevent;

public interface KeyboardVisibilityEventListener {
	void onVisibilityChanged(boolean isOpen);
}
