/*
 * Declares only static native methods, so their behavior lives in native code.
 */
package com.jallanex.sotp;

public class KeyBoard {

	public static native void inputNum(int keyValue);

	public static native void deletNum();

	public static native String getEncPassword(int length);

	public static native void FreshKeyMap();
}
