/*
 * Runs MainActivity against a real BackgroundSoundService under Robolectric. It checks that the
 * activity starts the service and shows the four fan buttons, and that clicks reach the service as
 * sounds and a foreground notification. Robolectric neither runs startService nor creates services
 * on bind, so the test creates the service itself and hands its binder to the shadow application.
 */
package com.garsatix.good;

import static com.garsatix.good.BackgroundSoundServiceTest.idle;
import static com.garsatix.good.BackgroundSoundServiceTest.playing;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The app's start: MainActivity with the service behind it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsDriveTheService() {
		ServiceController<BackgroundSoundService> controller = Robolectric.buildService(BackgroundSoundService.class).create();
		BackgroundSoundService service = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		// Android's part of the binding
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundSoundService.class), service.onBind(null));
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		// startService is only recorded, so this checks the intent that MainActivity sent.
		assertEquals(BackgroundSoundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		View screen = activity.get().getWindow().getDecorView();
		for (String mode : new String[] { "FAN_MODE_OFF", "FAN_MODE_LO", "FAN_MODE_MED", "FAN_MODE_HI" })
			assertTrue(screen.findViewWithTag(mode).isShown());

		screen.findViewWithTag("FAN_MODE_LO").performClick();
		assertTrue(playing(service.clickstream));
		assertTrue(playing(service.mainlostream));
		// Tapping the foreground notification opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()
				.contentIntent).getSavedIntent().getComponent().getClassName());
		// One second lets the click clip end, so the next check shows that the new press replayed
		// it.
		idle(1000);

		screen.findViewWithTag("FAN_MODE_HI").performClick();
		assertTrue(playing(service.clickstream));
		assertTrue(playing(service.mainhistream));
		assertFalse(playing(service.mainlostream));
		idle(1000);

		screen.findViewWithTag("FAN_MODE_OFF").performClick();
		assertTrue(playing(service.clickstream));
		assertFalse(playing(service.mainlostream) || playing(service.mainhistream));
		assertTrue(playing(service.offstream));

		// The activity goes first so that it unbinds from a live service; destroying the service
		// then frees the stub's static audio state for other tests.
		activity.destroy();
		controller.destroy();
	}
}
