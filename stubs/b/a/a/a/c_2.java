// Stand-in for KeyboardVisibilityEventListener (net.yslibrary keyboardvisibilityevent, obfuscated
// b.a.a.a.c_2): a(isOpen) = onVisibilityChanged, told when the soft keyboard opens or closes.
package b.a.a.a;

public interface c_2 {
	void a(boolean isOpen);
}
