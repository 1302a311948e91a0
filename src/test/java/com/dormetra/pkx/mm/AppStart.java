/*
 * Launches the app the way every test here needs it: CommService's binder is registered with the
 * shadow application before MainActivity is built, so a bind made during setup() finds it.
 */
package com.dormetra.pkx.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.dormetra.pkx.mm.service.CommService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the system does on a device: CommService created, bindable, then MainActivity. */
class AppStart {
	static CommService service;

	static ActivityController<MainActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The static field lets tests reach the same service instance later, for example its
		// binder or onDestroy.
		service = Robolectric.buildService(CommService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CommService.class), service.onBind(null));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}
}
