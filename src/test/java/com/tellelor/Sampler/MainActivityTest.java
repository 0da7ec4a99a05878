/*
 * Checks the launch path of MainActivity: a licence dialog on first run, where Agree stores the
 * "eula_1" flag and opens LBActivity and Exit closes the app without storing it, and a direct
 * start of the player when the flag is already set. The licence check finishes off the main
 * thread, so the helpers poll, sleeping and idling the main looper until a dialog appears or the
 * activity finishes. One test also checks the analytics session opens with a fixed key and ends
 * when the activity stops.
 */
package com.tellelor.Sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash screen, the licence and the analytics session. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	/**
	 * The app's default preferences, where MainActivity is expected to store the agreement flag.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** The splash thread waits a second before the licence check, and the check runs in the background. */
	private static void waitForLicenceCheck(MainActivity main) throws InterruptedException
	{
		// At most 200 tries of 50 ms, about ten seconds, stopping early once a dialog exists or
		// the activity is finishing, as when the flag is already stored.
		for (int tries = 0; tries < 200 && ShadowAlertDialog.getLatestAlertDialog() == null
				&& !main.isFinishing(); tries++)
		{
			Thread.sleep(50);
			// Lets results posted back to the main thread run, so the dialog or next activity can
			// appear.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AlertDialog launchToDialog() throws InterruptedException
	{
		controller.setup();
		waitForLicenceCheck(controller.get());
		// Null if no dialog appeared within the wait.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void agreeStoresTheFlagAndOpensThePlayer() throws Exception
	{
		AlertDialog dialog = launchToDialog();
		MainActivity main = controller.get();
		assertEquals("Sampler v1.0", shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.eula), shadowOf(dialog).getMessage().toString());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("eula_1", false));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LBActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitClosesTheApp() throws Exception
	{
		AlertDialog dialog = launchToDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		// Exit starts no activity and leaves the flag unset.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertFalse(prefs.getBoolean("eula_1", false));
	}

	@Test
	public void aLaterLaunchOfTheSameVersionGoesStraightToThePlayer() throws Exception
	{
		prefs.edit().putBoolean("eula_1", true).commit();
		controller.setup();
		waitForLicenceCheck(controller.get());
		// With the flag already stored, no dialog is shown at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(LBActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Notes whether the licence check starts on the main thread, where an AsyncTask must be executed. */
	public static class CheckThreadActivity extends MainActivity
	{
		/**
		 * Stays null unless the check runs, so the assertion below also fails if the override is
		 * never called.
		 */
		Boolean checkOnMainThread;

		@Override
		public void checkForEulaAgreement()
		{
			// True only on the main thread; a background thread without a looper gets null here.
			checkOnMainThread = Looper.myLooper() == Looper.getMainLooper();
			super.checkForEulaAgreement();
		}
	}

	@Test
	public void theLicenceCheckStartsOnTheMainThread() throws Exception
	{
		CheckThreadActivity checked = Robolectric.buildActivity(CheckThreadActivity.class).setup().get();
		waitForLicenceCheck(checked);
		assertEquals(Boolean.TRUE, checked.checkOnMainThread);
	}

	@Test
	public void theAnalyticsSessionUsesTheOutlineKeyAndEndsOnStop() throws Exception
	{
		launchToDialog();
		// The session key is whatever MainActivity passed when it started the session.
		assertEquals("SAMPLER-PLACEHOLDER-KEY", FlurryAgent.getSessionKey());
		assertTrue(FlurryAgent.isSessionOpen());
		// The session is expected to end when the activity stops.
		controller.pause().stop();
		assertFalse(FlurryAgent.isSessionOpen());
	}
}
