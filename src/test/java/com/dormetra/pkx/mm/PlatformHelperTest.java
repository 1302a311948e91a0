/*
 * Checks PlatformHelper's static download and manifest lookups, each after a full launch so the
 * helper has its context.
 */
package com.dormetra.pkx.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.dormetra.jni.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest {
	@Test
	public void downloadQueuesTheApkAndKeepsItsId() {
		MainActivity activity = AppStart.launch().get();
		PlatformHelper.download("Update", "http://localhost/game.apk", "1.2");

		// download is expected to save the DownloadManager id under "ref" in the preferences named
		// DOWNLOAD_ID; -1 is only the default when nothing was saved.
		long ref = activity.getSharedPreferences(PlatformHelper.DOWNLOAD_ID, Context.MODE_PRIVATE).getLong("ref", -1);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowRequest request = shadowOf(shadowOf(manager).getRequest(ref));
		assertEquals("Update", request.getTitle());
		assertEquals("application/vnd.android.package-archive", request.getMimeType());
		// The file name is built from the version argument, so "1.2" gives YaoJing_v1.2.apk under
		// Download.
		assertTrue(request.getDestination().getPath().endsWith("Download/YaoJing_v1.2.apk"));
	}

	@Test
	public void packageParamIsReadFromTheManifest() {
		AppStart.launch();
		assertEquals("official", PlatformHelper.getPackageParam("UMENG_CHANNEL"));
		// An absent manifest key yields an empty string rather than null.
		assertEquals("", PlatformHelper.getPackageParam("NO_SUCH_PARAM"));
	}
}
