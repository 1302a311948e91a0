/*
 * Hosts the Cocos2d-x game view, loads the "game" native library, and starts and binds CommService
 * for timed notifications. While the activity is in the foreground, it puts the service in quiet
 * mode so reminders do not pop up, and it lifts quiet mode on pause. beQuiet remembers the wanted
 * mode so it can be applied once the binder connects. binded records whether bindService
 * succeeded.
 */
package com.dormetra.pkx.mm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.dormetra.jni.NetworkHelper;
import com.dormetra.jni.PlatformHelper;
import com.dormetra.pkx.mm.service.CommService;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity {
    static {
    	System.loadLibrary("game");
    }
    
	private boolean beQuiet = true;
	private boolean binded;
	private CommService.CommBinder binder;
	/**
	 * On connection the cached beQuiet is pushed first and start is called; start does nothing if
	 * the service loop is already running.
	 */
	private ServiceConnection connCommService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder ibinder) {
			// ibinder 是服务的binder，它是IBinder接口的子类
			// 获取CommBinder对象，在主线程直接操作服务
			binder = (CommService.CommBinder) ibinder;
			binder.setQuietMode(beQuiet);
			binder.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			MainActivity.this.getSharedPreferences("x", MODE_PRIVATE);
		}
	};		
	
	/**
	 * Returns true whenever bindService succeeded. The request reaches the service only after
	 * onServiceConnected has set binder.
	 */
	public boolean notifyAt( String tag, String what, long when ) {
		boolean result = false;
		if( !binded ) {
		} else {
			if(binder!=null) {
				binder.notifyAt(tag, what, when);
			}
			result = true;
		}
		return result;
	}

	/**
	 * beQuiet is always updated so a later connection applies it; true means the mode reached the
	 * service now.
	 */
	public boolean setQuietMode( boolean quiet ) {
		boolean result = false;
		beQuiet = quiet;
		if( binded && binder!=null ) {
			binder.setQuietMode(quiet);
			result = true;
		}
		return result;
	}	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, CommService.class);
		// Starting the service as well as binding keeps it alive after unbindService in onDestroy,
		// so reminders can still fire once the activity is gone.
		startService(intent);
		binded = bindService(intent, connCommService, BIND_AUTO_CREATE);
		
		NetworkHelper.init(MainActivity.this);
		// PlatformHelper's static calls depend on this context being set here.
		PlatformHelper.setContext(MainActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(binded) {
			unbindService(connCommService);
			binded = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Foreground: the game is visible, so notifications are suppressed.
		setQuietMode(true); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Background: due reminders are shown in the status bar again.
		setQuietMode(false);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with no
		// alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}
}
