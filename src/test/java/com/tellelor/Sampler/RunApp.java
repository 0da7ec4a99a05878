/*
 * Starts the app under Robolectric as a launcher would, then walks the licence dialog and prints
 * each screen. The launcher class comes from the package's launch intent, so whichever activity
 * the manifest marks as launcher is used. The dialog button whose text matches the answer property
 * is tapped, and the intent that activity starts decides what comes next. When a next activity is
 * started, the player is built from that intent and its view tree under mainLayout is printed, one
 * line per view.
 */
package com.tellelor.Sampler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's run command, not a test: starts the app under Robolectric from its launcher
 * activity, as Android's launcher does, and prints what the user sees. The user's answer to the
 * licence is -Danswer=Agree (the default) or -Danswer=Exit.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("== " + launcher.getSimpleName() + ": splash screen");

		// Polls up to 200 times, 50 ms apart, idling the main looper so the background licence
		// check can post its dialog.
		AlertDialog dialog = waitForDialog();
		System.out.println("== Licence dialog");
		System.out.println("Title: " + shadowOf(dialog).getTitle());
		System.out.println("Text: " + shadowOf(dialog).getMessage());
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
		String answer = System.getProperty("answer", "Agree");
		// 0 stands for no match, since the dialog button constants are negative (positive is -1,
		// negative is -2).
		int chosen = 0;
		for (int button : buttons)
		{
			String text = dialog.getButton(button).getText().toString();
			System.out.println("Button: " + text);
			// Case is ignored, so "agree" selects Agree; if both buttons matched, the last one
			// would be chosen.
			if (text.equalsIgnoreCase(answer))
				chosen = button;
		}
		if (chosen == 0)
			throw new IllegalArgumentException("-Danswer must be Agree or Exit, not " + answer);
		System.out.println("== The user taps " + dialog.getButton(chosen).getText());
		dialog.getButton(chosen).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(main).getNextStartedActivity();
		// No intent means no player; the app has either finished or is still on the splash screen.
		if (next == null)
		{
			System.out.println(main.isFinishing() ? "== The app closes." : "== The app stays on the splash screen.");
			return;
		}
		// The started intent is passed through, so the player receives the same extras
		// MainActivity put in it.
		Activity player = Robolectric.buildActivity(LBActivity.class, next).setup().get();
		System.out.println("== " + player.getClass().getSimpleName() + " (the player), its views:");
		print(player.findViewById(R.id.mainLayout), "");
	}

	private static AlertDialog waitForDialog() throws InterruptedException
	{
		for (int tries = 0; tries < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; tries++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void print(View view, String indent)
	{
		ViewGroup.LayoutParams size = view.getLayoutParams();
		// Button extends TextView, so the home button prints with its "Home" text.
		String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text
				+ (view.getVisibility() == View.VISIBLE ? " shown" : " hidden")
				+ (size.width > 0 ? ", " + size.width + "x" + size.height + " px" : ""));
		// Each level of children is printed two spaces deeper than its parent.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
