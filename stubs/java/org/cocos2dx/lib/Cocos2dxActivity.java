// Stand-in for the Cocos2d-x engine's activity (the native engine is not part of this code).
// It initialises the helper as the engine does and records what the native side would receive.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxActivity extends Activity {
	/** Every value handed to the native side, in order, as "call:value". */
	public static final List<String> nativeCalls = new ArrayList<String>();
	private static boolean willHideSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
	}

	public static void setWillHideSurface(boolean hide) {
		willHideSurface = hide;
		nativeCalls.add("setWillHideSurface:" + hide);
	}

	public static void nativeSetNetworkName(String name) {
		nativeCalls.add("nativeSetNetworkName:" + name);
	}

	/** The engine opens the video a player picked before it went home. */
	public static void nativePlayUrl(String url) {
		nativeCalls.add("nativePlayUrl:" + url);
	}
}
