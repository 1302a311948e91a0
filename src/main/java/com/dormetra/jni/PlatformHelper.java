/*
 * Static helpers share one Context stored by setContext, which must run before download,
 * getPackageParam or notifyAt because each of them dereferences it. download queues a Wi-Fi-only
 * APK download with the system DownloadManager and keeps the returned id in private preferences.
 * getPackageParam reads a manifest meta-data string. notifyAt turns a delay into an absolute time
 * in seconds and forwards it to MainActivity.
 */
package com.dormetra.jni;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.dormetra.pkx.mm.MainActivity;

import java.util.Date;

public class PlatformHelper {
	public final static String DOWNLOAD_ID = "download_id"; 
	private static Context _context;
	public static void setContext(final Context context) {
		_context = context;
	}
	
	public static void download( String title, String urlstr, String version ) {
		DownloadManager downloadManager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(urlstr);
		Request request = new Request(uri);
		// 设置下载网络类型，只允许WiFi
		request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
		// 显示下载界面
		request.setShowRunningNotification(true);
		// 在系统下载列表中显示
		request.setVisibleInDownloadsUi(true);
		// 下载到本地的目录.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "YaoJing_v"+version+".apk");
		// 设置mimetype
		request.setMimeType("application/vnd.android.package-archive");
		request.setTitle(title);
		request.allowScanningByMediaScanner();
		// enqueue returns the download id, which is kept under "ref" in the preferences file named
		// by DOWNLOAD_ID; each new download overwrites the previous id.
		long ref = downloadManager.enqueue(request);
		// 保存ID
		SharedPreferences sPreferences = _context.getSharedPreferences(DOWNLOAD_ID, Context.MODE_PRIVATE);
		sPreferences.edit().putLong("ref", ref).commit();
	}
	
	public static String getPackageParam( String paramName ) {
		String value = null;
		try {
			ApplicationInfo appInfo = _context
					.getPackageManager()
					.getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData can be null when the manifest declares none; the resulting exception is
			// swallowed and the method returns "".
			value = appInfo.metaData.getString(paramName);
		} catch (Exception e) {
		}
		// A missing key and any failure both give "", so callers never receive null.
		if( value==null ) {
			value = "";
		}
		return value;
	}
	
	public static void notifyAt( String tag, String what, int sec ) {
		Date now = new Date();
		// Epoch seconds plus the delay, e.g. now 1000000 s and sec 60 give 1000060, the same
		// seconds unit CommService compares against.
		long when = now.getTime()/1000 + sec;
		// The cast holds only because MainActivity.onCreate passes itself to setContext; any other
		// Context would throw ClassCastException here.
		MainActivity activity = (MainActivity) _context;
		activity.notifyAt(tag, what, when);
	}
}
