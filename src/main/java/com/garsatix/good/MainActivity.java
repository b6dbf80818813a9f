/*
 * Shows the fan screen, starts and binds BackgroundSoundService, and turns each button press into
 * a click plus the fan mode in the button's tag. mServer is set only when the asynchronous
 * connection arrives, so earlier presses do nothing.
 */
package com.garsatix.good;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

public class MainActivity extends Activity {

	/** the bound service, once the connection comes */
	BackgroundSoundService mServer;

	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServer = ((BackgroundSoundService.LocalBinder) service).getServerInstance();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServer = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Started as well as bound, so the fan goes on when the screen closes.
		Intent intent = new Intent(this, BackgroundSoundService.class);
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/** The four buttons: a click, then the FanMode named by the button's tag. */
	public void onFanButton(View view) {
		if (mServer == null)
			return;
		mServer.playclick();
		// The tag must spell a FanMode constant, such as FAN_MODE_LO; valueOf throws on any other
		// string or on a missing tag.
		mServer.startFan(BackgroundSoundService.FanMode.valueOf((String) view.getTag()));
	}

	@Override
	protected void onDestroy() {
		// Releases only the binding; the service was also started, so it is not stopped here.
		unbindService(mConnection);
		super.onDestroy();
	}
}
