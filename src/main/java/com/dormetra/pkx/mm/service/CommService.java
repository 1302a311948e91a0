/*
 * Keeps a list of tagged reminders, each with a message and a due time in epoch seconds, stores
 * them in the "comm" preferences, and posts a status-bar notification when one falls due. Callers
 * go through CommBinder; addNotify only appends to mPendNotifications under a lock on
 * mCommNotifications. A worker thread started by startCommSvc merges that pending list every 500
 * ms, saves when something changed and fires expired entries. Notifications are shown or cleared
 * on the handler's thread via message codes 1 and 0. In quiet mode, expired entries are still
 * removed but nothing pops up.
 */
package com.dormetra.pkx.mm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dormetra.pkx.jzxm.R;
import com.dormetra.pkx.mm.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommService extends Service {
	/**
	 * One fixed id, so each new notification replaces the one already shown.
	 */
	private static final int NOTIFY_ID = 0;
	private static final int NOTIFY_TIMEOUT = 10*60;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	/**
	 * Volatile because the worker thread reads these flags while binder calls and onDestroy write
	 * them.
	 */
	private volatile boolean cancelled = false;
	private volatile boolean running = false;
	private boolean isPrefDirty = false;
	private boolean beQuiet = false;
	private Context mContext = this;
	private CommBinder binder = new CommBinder();
	
	/**
	 * Created without a Looper argument, so it runs on the thread that built the service, keeping
	 * notification calls off the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // quit
				mNotificationManager.cancel(NOTIFY_ID);
				break;
			case 1: // notify
				Bundle data = msg.getData();
				if( data!=null ) {
					String ticker = data.getString("ticker");
					String title = data.getString("title");
					String text = data.getString("content");
					sendNotification(ticker, title, text);
				}
				break;
			}
		}
	};	
	
	private class CommNotify {
		public String tag;
		public String what;
		public long when;
	}	
	/**
	 * After loading, the worker thread alone walks this list; it also serves as the lock for
	 * mPendNotifications, which is swapped out rather than cleared.
	 */
	private List<CommNotify> mCommNotifications = new ArrayList<CommNotify>();
	private List<CommNotify> mPendNotifications = new ArrayList<CommNotify>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The loop starts as soon as the service is created, even before any client binds.
		startCommSvc();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class CommBinder extends Binder {
		public void start() {
			startCommSvc();
		}
		public void notifyAt( String tag, String what, long when ) {
			addNotify(tag, what, when);
		}
		public void setQuietMode(boolean quiet) {
			// Only stored; checkNotify reads it on each tick to decide whether to post.
			beQuiet = quiet;
			if( beQuiet ) {
				Log.d("CommService", "disable notify");			
			} else {
				Log.d("CommService", "enable notify");				
			}
		}
		public boolean getQuietMode() {
			return beQuiet;
		}
		/**
		 * The loop notices the flag within about one 500 ms sleep, exits and clears the
		 * notification.
		 */
		public void cancel() {
			cancelled = true;
		}
		public boolean isCancelled() {
			return CommService.this.cancelled;
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the worker loop the same way cancel does.
		cancelled = true;
	}
	
	private void sendNotification(CharSequence ticker, CharSequence title,
			CharSequence text) {

		/* 创建一个Notification */
		int icon = R.drawable.nify;
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, ticker, when);

		/* 添加声音、闪灯和振动效果 */
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.defaults = Notification.DEFAULT_ALL;

		/* 设置通知的事件信息 */
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		// These flags bring an existing MainActivity to the front instead of stacking a new one;
		// NEW_TASK is needed because a Service starts it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);				
		mNotification.setLatestEventInfo(mContext, title, text, contentIntent);
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	private void startCommSvc() {
		// Skips the start when a loop is running, so onCreate followed by binder.start yields a
		// single worker.
		if( !running ) {
			Log.d("CommService", "startCommSvc");
			running = true;
			Thread thread = new Thread() {
				public void run() {
					startCommProc();
				}
			};
			thread.start();
		}
	}
	
	private void startCommProc() {
		loadPreferences();
		isPrefDirty = false;
		// Resetting cancelled lets a loop be restarted after a previous cancel.
		cancelled = false;
		while( !cancelled ) {
			try {
				Thread.sleep(500);
				if( !cancelled ) {
					checkNotify();
					if( isPrefDirty ) {
						isPrefDirty = false;
						savePreferences();
					}
				} else {
					break;
				}
			} catch (InterruptedException e) {
				if(!cancelled) {
					continue;
				}
				break;
			}
		}
		// Clearing running lets startCommSvc spawn a new worker later.
		running = false;
		if( cancelled ) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);				
		}
	}
	
	private void loadPreferences() {
    	SharedPreferences stg = mContext.getSharedPreferences("comm", MODE_PRIVATE);
    	String keyTag,keyWhat,keyWhen;    
    	mCommNotifications.clear();
    	// Stored as EVT_num plus indexed keys, e.g. EVT_num=2 reads
    	// EVT_tag_0/EVT_what_0/EVT_when_0 and the _1 set; entries with an empty tag are dropped.
    	int num = stg.getInt("EVT_num", 0);
    	for( int i=0; i<num; i++) {
    		keyTag = "EVT_tag_" + Integer.toString(i);
    		keyWhat = "EVT_what_" + Integer.toString(i);
    		keyWhen = "EVT_when_" + Integer.toString(i);
			CommNotify cn = new CommNotify();
			cn.tag = stg.getString(keyTag, "");
			cn.what = stg.getString(keyWhat, "");
			cn.when = stg.getLong(keyWhen, 0);
			if(!"".equals(cn.tag)) {
				mCommNotifications.add(cn);
			}
    	}
    	Log.d("CommService", "loadPreferences: num="+Integer.toString(mCommNotifications.size()));
	}
	
	private void savePreferences() {
		SharedPreferences stg = mContext.getSharedPreferences("comm", MODE_PRIVATE);
		SharedPreferences.Editor editor = stg.edit();
		// Clearing first removes keys left from a longer list; indices are renumbered densely, so
		// three entries with the middle one gone save as _0 and _1 with EVT_num=2.
		editor.clear();
		int i=0;
		for( CommNotify cn : mCommNotifications ) {
			if(!"".equals(cn.tag)) {
					String keyTag = "EVT_tag_" + Integer.toString(i);
					String keyWhat = "EVT_what_" + Integer.toString(i);
					String keyWhen = "EVT_when_" + Integer.toString(i);
					editor.putString(keyTag, cn.tag);
					editor.putString(keyWhat, cn.what);
					editor.putLong(keyWhen, cn.when);
					i++;
			}
		}
		editor.putInt("EVT_num", i);
		Log.d("CommService", "savePreferences: num="+Integer.toString(i));
		editor.apply();
	}

	private boolean addNotify(String tag, String what, long when) {
		boolean result = false;
		// A null or empty tag is rejected with false, since the tag is the key used for merging.
		if( tag==null||"".equals(tag) ) {
		} else {
			CommNotify cn = new CommNotify();
			cn.tag = tag;
			cn.what = what;
			cn.when = when;
			synchronized(mCommNotifications) {
				mPendNotifications.add(cn);
				result = true;
			}
		}
		return result;
	}

	private void checkNotify() {
		List<CommNotify> lcn = null;
		
		// The pending list is swapped under the lock so the merge below runs without holding it,
		// and addNotify never waits on it.
		synchronized(mCommNotifications) {
			if( mPendNotifications.size()>0 ) {
				lcn = mPendNotifications;
				mPendNotifications = new ArrayList<CommNotify>();
			}			
		}
		if( lcn!=null ) {
			for( CommNotify cn0 : lcn ) {
				boolean found = false;
				for( CommNotify cn1 : mCommNotifications ) {
					// A matching tag updates the stored entry, e.g. pending "a" due 200 over
					// stored "a" due 100 makes it due 200; an unknown tag is appended.
					if(cn0.tag.equals(cn1.tag)) {
						found = true;
						if( cn0.when!=cn1.when || !cn0.what.equals(cn1.what) ) {
							cn1.what = cn0.what;
							cn1.when = cn0.when;
							isPrefDirty = true;	//变更，设置修正标记
						}
						break;
					}
				}
				if(!found) {
					mCommNotifications.add(cn0);
					isPrefDirty = true; //新增，设置修正标记
				}				
			}
		}
		// search time-out tasks
		Date now = new Date();
		long s = now.getTime()/1000;
		CommNotify cn = null;
		boolean shouldNotify = false;
		for( int i=0; i<mCommNotifications.size(); i++ ) {
			cn = mCommNotifications.get(i);
			// The comparison is strict, so an entry due at 1000060 fires once the clock reads
			// 1000061. The break removes at most one entry per tick, so several due together fire
			// 500 ms apart.
			if(cn.when<s) {
				mCommNotifications.remove(i);
				isPrefDirty = true;	//删除，设置修正标记
				shouldNotify = true;
				break;
			}
		}
		if(!beQuiet&&shouldNotify) {
			// popup message
			Log.d("CommService", "checkNotify: " + cn.tag);
			Bundle bundle = new Bundle();
			// The reminder text serves as both ticker and body, and the app name is the title.
			bundle.putString("ticker", cn.what);
			bundle.putString("title", getString(R.string.app_name));
			bundle.putString("content", cn.what);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
