/*
 * Checks that a launched MainActivity shows the game view and can accept reminders.
 */
package com.dormetra.pkx.mm;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dormetra.jni.PlatformHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchShowsTheGameViewAndBindsTheService() {
		MainActivity activity = AppStart.launch().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// This returns true only when the activity is connected to CommService;
		// unboundActivityRefusesReminders covers the false case.
		assertTrue(activity.notifyAt("launch", "hello", 600));
		// Throws unless MainActivity handed PlatformHelper its own context.
		PlatformHelper.notifyAt("launch", "hello", 600);
	}
}
