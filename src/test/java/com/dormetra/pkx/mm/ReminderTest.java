/*
 * Drives CommService's reminder handling through PlatformHelper and the binder, and reads back
 * what it shows and saves. Saved reminders live in the "comm" preferences as a count EVT_num plus
 * indexed EVT_tag_i, EVT_what_i and EVT_when_i entries. Because results appear asynchronously,
 * tests poll with waitFor, idling the main looper between checks. Shown notifications are read
 * from the shadow NotificationManager at id 0. After each test the shared service is destroyed.
 */
package com.dormetra.pkx.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dormetra.jni.PlatformHelper;
import com.dormetra.pkx.jzxm.R;
import com.dormetra.pkx.mm.service.CommService;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences comm = app.getSharedPreferences("comm", Context.MODE_PRIVATE);
	/**
	 * Collects every notification text seen while polling, because a later notification at id 0
	 * can replace an earlier one before it is checked.
	 */
	private final Set<String> seen = new HashSet<String>();

	@After
	public void stopWorker() {
		// The field is null until some test calls AppStart.launch.
		if (AppStart.service != null) {
			AppStart.service.onDestroy();
		}
	}

	private CommService.CommBinder binder() {
		return (CommService.CommBinder) AppStart.service.onBind(null);
	}

	private Notification shown() {
		// Only id 0 is read, since each test here expects every reminder to appear there.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	/** Idles the main looper every 50 ms, for 10 s at most, noting each text shown, until done holds. */
	private boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Runs work posted to the main thread, such as a notification being posted, before the
			// checks below.
			shadowOf(Looper.getMainLooper()).idle();
			Notification n = shown();
			if (n != null) {
				seen.add(n.extras.getString(Notification.EXTRA_TEXT));
			}
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void dueRemindersAreShownWhileInBackground() throws Exception {
		AppStart.launch().pause();
		PlatformHelper.notifyAt("", "empty tag", 0);
		PlatformHelper.notifyAt(null, "no tag", 0);
		PlatformHelper.notifyAt("a", "first", 0);
		PlatformHelper.notifyAt("b", "second", 0);
		assertTrue(waitFor(() -> seen.contains("first") && seen.contains("second")));
		assertEquals(2, seen.size());

		Notification n = shown();
		// The ticker shows the last reminder, "second", because it replaced "first" at id 0.
		assertEquals("second", n.tickerText);
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.nify, n.getSmallIcon().getResId());
		ComponentName opens = shadowOf(n.contentIntent).getSavedIntent().getComponent();
		assertEquals(MainActivity.class.getName(), opens.getClassName());
	}

	@Test
	public void unboundActivityRefusesReminders() {
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CommService.class));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the service unbindable, the activity never connects, so notifyAt must report
		// failure instead of saving the reminder.
		assertFalse(activity.notifyAt("a", "lost", 0));
	}

	@Test
	public void dueReminderIsDroppedQuietlyWhileInFront() throws Exception {
		AppStart.launch();
		PlatformHelper.notifyAt("q", "quiet", 0);
		PlatformHelper.notifyAt("later", "later", 600);
		// "q" is due at once but the activity is resumed, so it is discarded without showing,
		// leaving only "later" as entry 0.
		assertTrue(waitFor(() -> comm.getInt("EVT_num", 0) == 1 && "later".equals(comm.getString("EVT_tag_0", ""))));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown());
	}

	@Test
	public void modeSetBeforeConnectingIsAppliedOnConnect() {
		AppStart.launch();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
		// The second activity is created but not yet connected, so setQuietMode returns false. The
		// mode set here must still be remembered.
		assertFalse(second.get().setQuietMode(false));
		// Quiet mode is still on from the first, resumed activity; after idling, the connection
		// completes and the pending false is applied.
		assertTrue(binder().getQuietMode());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(binder().getQuietMode());
	}

	@Test
	public void sameTagReplacesTheSavedReminder() throws Exception {
		AppStart.launch();
		// Delays are in seconds, so "now" is taken in seconds to compare with EVT_when_0.
		long now = System.currentTimeMillis() / 1000;
		PlatformHelper.notifyAt("t", "old", 600);
		PlatformHelper.notifyAt("t", "new", 1200);
		assertTrue(waitFor(() -> comm.getInt("EVT_num", 0) == 1 && "new".equals(comm.getString("EVT_what_0", ""))));
		assertEquals("t", comm.getString("EVT_tag_0", ""));
		// The due time is now plus the newer delay, 1200 s, with 2 s of tolerance for the time
		// between the two clock reads.
		assertEquals(now + 1200, comm.getLong("EVT_when_0", 0), 2);
	}

	@Test
	public void savedRemindersFireAfterRestart() throws Exception {
		// Both saved entries are already due (when = 1), but entry 0 has an empty tag and must not
		// fire, matching how notifyAt treats empty tags.
		comm.edit().putInt("EVT_num", 2)
				.putString("EVT_tag_0", "").putString("EVT_what_0", "ghost").putLong("EVT_when_0", 1)
				.putString("EVT_tag_1", "due").putString("EVT_what_1", "back").putLong("EVT_when_1", 1)
				.commit();
		AppStart.launch().pause();
		assertTrue(waitFor(() -> seen.contains("back")));
		assertFalse(seen.contains("ghost"));
	}

	@Test
	public void cancelEndsTheLoopAndStartRunsItAgain() throws Exception {
		AppStart.launch().pause();
		PlatformHelper.notifyAt("c", "shown", 0);
		assertTrue(waitFor(() -> shown() != null));
		// Cancelling is expected to clear the shown notification as well as stop the loop.
		binder().cancel();
		assertTrue(binder().isCancelled());
		assertTrue(waitFor(() -> shown() == null));

		// start() clears the cancelled state, and new reminders are shown again.
		binder().start();
		PlatformHelper.notifyAt("d", "again", 0);
		assertTrue(waitFor(() -> seen.contains("again")));
		assertFalse(binder().isCancelled());
	}
}
