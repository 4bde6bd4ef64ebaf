// Stand-in for an unidentified library's shared instance (obfuscated com.b.a.a_2). App.onCreate
// only reads the static field a to load the class early; nothing else uses it.
package com.b.a;

public final class a_2 {

	public static final a_2 a = new a_2();

	private a_2() {
	}
}
