package com.dormetra.jni;

import android.content.Context;

public class NetworkHelper {
	// Kept for the game's native side.
	private static Context _context;
	public static void init(final Context context) {
		_context = context;
	}
}
