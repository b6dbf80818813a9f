/*
 * An Android service that plays fan noise at three speeds through the BASS audio library, plus a
 * click and a trail-off sound. onCreate sets up BASS and, for each speed, a decode-only start clip
 * and a looping decode clip, then a playable stream whose callback reads the start clip until it
 * ends and the loop after that. startFan switches between these playable streams and holds a
 * foreground notification while one plays, and stopFan or the off mode stops them and plays the
 * trail-off. Clients reach the instance through LocalBinder, and the playback methods use the
 * stream handles set in onCreate.
 */
package com.garsatix.good;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

public class BackgroundSoundService extends Service {

	/** defining stream handle variable */
	int clickstream, lostream, medstream, histream, offstream;

	/** start-up decode streams and the main streams that chain them */
	int startlostream, mainlostream, startmedstream, mainmedstream, starthistream, mainhistream;
	
	
	/**
	 * Handed to every client by onBind, so each binding reaches this same service instance.
	 */
	IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any stream is created so that the streams built below use this buffer length.
		BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, 1000);
		// Uses the default device (-1) at 44100 Hz; if this fails, no stream is created and every
		// handle stays 0, but the notification below is still built.
		if (BASS.BASS_Init(-1, 44100, 0)) {
			// Plain playback with no flags, so playclick can play it directly.
			clickstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/newclick.ogg"), 0, 0, 0);
			BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
			// A decode stream is not played itself; the callback below only reads its data with
			// BASS_ChannelGetData.
			startlostream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/fan_start_low.ogg"), 0, 0,BASS.BASS_STREAM_DECODE);
			// With BASS_SAMPLE_LOOP this clip restarts at its end, so the callback keeps reading
			// from it.
			lostream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/fan_low.ogg"), 0, 0,BASS.BASS_SAMPLE_LOOP| BASS.BASS_STREAM_DECODE);
			// The loop clip's sample rate and channel count are read here so that the main stream
			// below is created in the same format.
			BASS.BASS_ChannelGetInfo(lostream, info);
			// STREAMPROC with BASS_ChannelGetData
			BASS.STREAMPROC streamproc = new BASS.STREAMPROC() {
				@Override
				public int STREAMPROC(int handle, ByteBuffer buf, int len,
									  Object user) {
					// The value returned is the number of bytes written into buf. For example, if
					// len is 4096 and the start clip has 1000 bytes left, the call returns 1000,
					// and later calls read from the loop clip.
					int r;
					// start buffer still active ?
					if (BASS.BASS_ChannelIsActive(startlostream) > 0) {
						// yes, decode it
						r = BASS.BASS_ChannelGetData(startlostream, buf, len);
					} else if (BASS.BASS_ChannelIsActive(lostream) > 0) {
						// no, so decode from main buffer
						r = BASS.BASS_ChannelGetData(lostream, buf, len);
						// still active ?
						if (BASS.BASS_ChannelIsActive(lostream) <= 0) {
							// no, set "end" flag
							r |= BASS.BASS_STREAMPROC_END;
						}
					} else {
						// Both clips have ended, so no data is written and the main stream is told
						// it is finished.
						r = BASS.BASS_STREAMPROC_END;
					}
					return r;
				}
			};

			// main stream fed by the streamproc
			mainlostream = BASS.BASS_StreamCreate(info.freq, info.chans, 0,streamproc, 0);

			// Medium speed repeats the low-speed setup with its own clips and callback.
			BASS.BASS_CHANNELINFO medinfo = new BASS.BASS_CHANNELINFO();
			startmedstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/fan_start_med.ogg"), 0, 0,BASS.BASS_STREAM_DECODE);
			medstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/fan_medium.ogg"), 0, 0,BASS.BASS_SAMPLE_LOOP| BASS.BASS_STREAM_DECODE);
			BASS.BASS_ChannelGetInfo(medstream, medinfo);
			// STREAMPROC with BASS_ChannelGetData
			BASS.STREAMPROC medstreamproc = new BASS.STREAMPROC() {
				@Override
				public int STREAMPROC(int handle, ByteBuffer buf, int len,
									  Object user) {
					int r;
					// start buffer still active ?
					if (BASS.BASS_ChannelIsActive(startmedstream) > 0) {
						// yes, decode it
						r = BASS.BASS_ChannelGetData(startmedstream, buf,len);
					} else if (BASS.BASS_ChannelIsActive(medstream) > 0) {
						// no, so decode from main buffer
						r = BASS.BASS_ChannelGetData(medstream, buf, len);
						// still active ?
						if (BASS.BASS_ChannelIsActive(medstream) <= 0) {
							// no, set "end" flag
							r |= BASS.BASS_STREAMPROC_END;
						}
					} else {
						r = BASS.BASS_STREAMPROC_END;
					}
					return r;
				}
			};

			// main stream fed by the streamproc
			mainmedstream = BASS.BASS_StreamCreate(medinfo.freq, medinfo.chans, 0,medstreamproc, 0);


			// High speed repeats the same setup again.
			BASS.BASS_CHANNELINFO hiinfo = new BASS.BASS_CHANNELINFO();
			starthistream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/fan_start_high.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
			histream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_high.ogg"), 0, 0,BASS.BASS_SAMPLE_LOOP | BASS.BASS_STREAM_DECODE);
			BASS.BASS_ChannelGetInfo(histream, hiinfo);
			// STREAMPROC with BASS_ChannelGetData
			BASS.STREAMPROC histreamproc = new BASS.STREAMPROC() {
				@Override
				public int STREAMPROC(int handle, ByteBuffer buf, int len,Object user) {
					int r;
					// start buffer still active ?
					if (BASS.BASS_ChannelIsActive(starthistream) > 0) {
						// yes, decode it
						r = BASS.BASS_ChannelGetData(starthistream, buf,	len);
					} else if (BASS.BASS_ChannelIsActive(histream) > 0) {
						// no, so decode from main buffer
						r = BASS.BASS_ChannelGetData(histream, buf, len);
						// still active ?
						if (BASS.BASS_ChannelIsActive(histream) <= 0) {
							// no, set "end" flag
							r |= BASS.BASS_STREAMPROC_END;
						}
					} else {
						r = BASS.BASS_STREAMPROC_END;
					}
					return r;
				}
			};

			// main stream fed by the streamproc
			mainhistream = BASS.BASS_StreamCreate(hiinfo.freq, hiinfo.chans, 0,histreamproc, 0);
			
			// The trail-off is a normal stream played once when the fan is turned off.
			offstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(),"sounds/trailoff.ogg"), 0, 0,0);

		}
		
		// Built even when BASS init fails; startFan shows it through startForeground.
		notification = new Notification(R.drawable.ic_launcher,
				"Sleep Fan Sounds White Noise", System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	}
	
	public enum FanMode {
		  FAN_MODE_OFF, FAN_MODE_LO, FAN_MODE_MED, FAN_MODE_HI
		}
	
	public void startFan(FanMode fanMode)
	{
		boolean isPlaying = false;
		// If any speed is already playing, a new speed switches over without playing the spin-up
		// clip again.
		if(BASS.BASS_ChannelIsActive(mainlostream) == BASS.BASS_ACTIVE_PLAYING 
				|| BASS.BASS_ChannelIsActive(mainmedstream) == BASS.BASS_ACTIVE_PLAYING 
				|| BASS.BASS_ChannelIsActive(mainhistream)  == BASS.BASS_ACTIVE_PLAYING)
			isPlaying = true;
		
		if( fanMode == FanMode.FAN_MODE_OFF)
		{
			BASS.BASS_ChannelStop(mainhistream);
			BASS.BASS_ChannelStop(mainmedstream);
			BASS.BASS_ChannelStop(mainlostream);
			// Restart is true, so the trail-off plays from its start each time.
			BASS.BASS_ChannelPlay(offstream, true);
			// Removes the notification and takes the service out of the foreground.
			stopForeground(true);
		}
		else if(fanMode == FanMode.FAN_MODE_LO)
		{
			if (isPlaying == false) {
				// The start clip is rewound so that each fresh start plays the spin-up again; the
				// main stream restarts and clears its buffer.
				BASS.BASS_ChannelSetPosition(startlostream, 0, 0); // rewind
																// start off
																// buffer to the
																// beginning
				BASS.BASS_ChannelPlay(mainlostream, true); // play the stream
				notification.setLatestEventInfo(this,
						"Sleep Fan Sounds White Noise",
						"Sleep Fan Sounds White Noise", pendIntent);

				// The same id, 101, is used for every speed, so the one notification is replaced
				// and not duplicated.
				startForeground(101, notification);
			} else {
				// Stopping the start clip makes the callback go straight to the loop, so a speed
				// change plays no spin-up; the other two speeds are then stopped.
				BASS.BASS_ChannelStop(startlostream);
				BASS.BASS_ChannelPlay(mainlostream, false);
				BASS.BASS_ChannelStop(mainmedstream);
				BASS.BASS_ChannelStop(mainhistream);
			}
		}
		else if (fanMode == FanMode.FAN_MODE_MED) {
			// Same fresh-start or switch logic as low speed, using the medium streams.
			if (isPlaying == false) {
				BASS.BASS_ChannelSetPosition(startmedstream, 0, 0); // rewind
																	// start off
																	// buffer to
																	// the
																	// beginning
				BASS.BASS_ChannelPlay(mainmedstream, true); // play the stream
				notification.setLatestEventInfo(this,
						"Sleep Fan Sounds White Noise",
						"Sleep Fan Sounds White Noise", pendIntent);

				startForeground(101, notification);
			} else {
				BASS.BASS_ChannelStop(startmedstream);
				BASS.BASS_ChannelPlay(mainmedstream, false);
				BASS.BASS_ChannelStop(mainlostream);
				BASS.BASS_ChannelStop(mainhistream);
			}
		}
		else if (fanMode == FanMode.FAN_MODE_HI) {
			// Same logic again for the high streams.
			if (isPlaying == false) {
				BASS.BASS_ChannelSetPosition(starthistream, 0, 0); // rewind
																	// start off
																	// buffer to
																	// the
																	// beginning
				BASS.BASS_ChannelPlay(mainhistream, true); // play the stream
				notification.setLatestEventInfo(this,
						"Sleep Fan Sounds White Noise",
						"Sleep Fan Sounds White Noise", pendIntent);

				startForeground(101, notification);
			} else {
				BASS.BASS_ChannelStop(starthistream);
				BASS.BASS_ChannelPlay(mainhistream, false);
				BASS.BASS_ChannelStop(mainlostream);
				BASS.BASS_ChannelStop(mainmedstream);
			}
		}
	}
	
	/**
	 * Does the same as startFan with FAN_MODE_OFF.
	 */
	public void stopFan()
	{
		BASS.BASS_ChannelStop(mainhistream);
		BASS.BASS_ChannelStop(mainmedstream);
		BASS.BASS_ChannelStop(mainlostream);
		BASS.BASS_ChannelPlay(offstream, true);
		stopForeground(true);
	}
	
	public void playclick()
	{
		// Restart is false, so a click that is still playing is not rewound.
		BASS.BASS_ChannelPlay(clickstream, false);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed after being started.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		destroy();
	}
	
	/** Method for service client to destroy SoundService and its resource */
	   public void destroy() {
	     // Frees the device and every stream handle made in onCreate, so they cannot be played
	     // after this.
	     BASS.BASS_Free();
	     super.onDestroy();
	   }
	
	/**
	 * Built in onCreate and shown by startFan while a speed plays.
	 */
	private Notification notification;
	private PendingIntent pendIntent;

	/** Stream ids per channel (unused) */
	private int hiStreamID, medStreamID, loStreamID;
	
	/**
	 * class for clients to access. Inherits Binder, ensures it knows how to communicate
	 * with calling thread.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer service so that a bound client can call startFan, stopFan and
		 * playclick directly.
		 */
		public BackgroundSoundService getServerInstance() {
			return BackgroundSoundService.this;
		}
	}
}
