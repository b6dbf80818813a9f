/*
 * Drives BackgroundSoundService directly under Robolectric and checks, through BASS channel state,
 * which clips play as the fan starts, changes speed and stops. Time is advanced with idle, which
 * runs the audio stub's silent output on the main looper so that clips play out. The BASS stub
 * keeps its channels in static fields, so each test's service is destroyed afterwards to free them
 * for the next test.
 */
package com.garsatix.good;

import static com.garsatix.good.BackgroundSoundService.FanMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.os.Looper;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSoundServiceTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets its own freshly created
	 * service.
	 */
	ServiceController<BackgroundSoundService> controller = Robolectric.buildService(BackgroundSoundService.class).create();
	BackgroundSoundService service = controller.get();

	@After
	public void destroy() {
		controller.destroy();
	}

	static boolean playing(int handle) {
		return BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_PLAYING;
	}

	/** lets the silent output run for that long */
	static void idle(int ms) {
		// Each output pass is posted every buffer length and drops that many milliseconds of each
		// playing stream, so idle(2000) plays about two seconds of audio; at 500 ms, a 44100 Hz
		// stereo stream loses 44100 * 2 * 2 * 500 / 1000 = 88200 bytes per pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void speedFromSilencePlaysStartClipThenLoopAndPostsNotification() {
		service.startFan(FAN_MODE_LO);
		assertTrue(playing(service.mainlostream));
		assertTrue(playing(service.startlostream));
		assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
		idle(2000);
		assertFalse(playing(service.startlostream));
		assertTrue(playing(service.mainlostream));
		// the loop holds sound
		assertEquals(100, BASS.BASS_ChannelGetData(service.lostream, ByteBuffer.allocate(100), 100));
	}

	@Test
	public void speedChangeGoesStraightToTheNewLoopWithNoNewNotification() {
		service.startFan(FAN_MODE_LO);
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		// Clearing first lets the size check below prove that changing speed posts no
		// notification.
		manager.cancelAll();
		service.startFan(FAN_MODE_MED);
		assertFalse(playing(service.startmedstream));
		assertTrue(playing(service.mainmedstream));
		assertFalse(playing(service.mainlostream));
		assertEquals(0, shadowOf(manager).size());
		// the same speed again keeps its loop
		service.startFan(FAN_MODE_MED);
		idle(2000);
		assertTrue(playing(service.mainmedstream));
	}

	void assertOff() {
		assertFalse(playing(service.mainlostream) || playing(service.mainmedstream) || playing(service.mainhistream));
		assertTrue(playing(service.offstream));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void offStopsEverySpeedPlaysTheTrailOffAndEndsTheForeground() {
		service.startFan(FAN_MODE_LO);
		idle(2000);
		service.startFan(FAN_MODE_OFF);
		assertOff();
		idle(2000);
		assertFalse(playing(service.offstream));
		// a new start from silence plays the start clip again
		service.startFan(FAN_MODE_LO);
		assertTrue(playing(service.startlostream));
		service.stopFan();
		assertOff();
	}

	@Test
	public void clickPlaysToItsEnd() {
		service.playclick();
		assertTrue(playing(service.clickstream));
		idle(1000);
		assertFalse(playing(service.clickstream));
		// the next press plays the click from its start again
		service.playclick();
		assertTrue(BASS.BASS_ChannelGetData(service.clickstream, ByteBuffer.allocate(100), 100) > 0);
	}

	@Test
	public void staysStartedAndDestroyFreesTheAudioLibrary() {
		// A null intent is what Android passes when it restarts a sticky service.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		controller.destroy();
		// Reassigning controller lets @After destroy this second service too; a clickstream of 0
		// would mean the stub had no output when the stream was made, or that the file failed to
		// decode.
		controller = Robolectric.buildService(BackgroundSoundService.class).create();
		assertNotEquals(0, controller.get().clickstream);
	}
}
