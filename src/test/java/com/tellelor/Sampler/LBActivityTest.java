/*
 * Drives LBActivity under Robolectric the way its engine would: a helper invokes LBSurfaceView
 * callbacks by reflection, then idles the main looper so the activity's handler answers. Tests
 * then check overlay visibility, the URL the menu WebView last loaded, intents the activity
 * started, the last log line tagged "JNI", and files the view wrote into the app's files
 * directory. JUnit creates a new instance for each test, so each one gets a freshly set-up
 * activity. The analytics event list is static, so the test that checks it clears it first.
 */
package com.tellelor.Sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The player: its view, the menu pages and the answers to the engine's messages. */
@RunWith(RobolectricTestRunner.class)
public class LBActivityTest
{
	/**
	 * setup() runs the activity through creation, start and resume, so onCreate has already built
	 * the view and its overlays.
	 */
	private final LBActivity player = Robolectric.buildActivity(LBActivity.class).setup().get();

	/** Calls one of the view's callbacks, as the native engine does, and lets the handler answer. */
	private void engine(String callback, Object... args) throws Exception
	{
		// Every declared method with that name is invoked with the same arguments, so the
		// arguments must fit each one.
		for (Method method : LBSurfaceView.class.getDeclaredMethods())
		{
			if (method.getName().equals(callback))
			{
				method.setAccessible(true);
				method.invoke(player.lbView, args);
			}
		}
		// Messages posted to the main looper run only when it is idled; without this the
		// assertions would see views unchanged.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastEngineLog()
	{
		// Returns the newest entry; with nothing logged under the tag, get(-1) throws.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JNI");
		return logs.get(logs.size() - 1).msg;
	}

	private String file(String name) throws Exception
	{
		// Reads the whole file as UTF-8 from the same directory the activity's menu URLs point
		// into.
		return new String(Files.readAllBytes(new File(player.getFilesDir(), name).toPath()), "UTF-8");
	}

	private Intent nextStarted()
	{
		// Pops the next intent the activity started, or null when there is none, which the
		// unknown-product check relies on.
		return shadowOf(player).getNextStartedActivity();
	}

	@Test
	public void thePlayerOpensWithItsViewInMainLayout()
	{
		FrameLayout mainLayout = player.findViewById(R.id.mainLayout);
		// Child 0 means the player is drawn beneath every overlay.
		assertSame(player.lbView, mainLayout.getChildAt(0));
		assertEquals(player.getResources().getDisplayMetrics().widthPixels, player.lbView.getLayoutParams().width);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
	}

	@Test
	public void theMenuPagesAreWrittenFromTheEnginesAnswers() throws Exception
	{
		String pageNav = file("page_nav.html");
		assertTrue(pageNav.contains("href=\"gotopage:control\"><img class=\"thumb\" src=\"control-tortoise.jpg\">"));
		for (int page = 1; page <= 3; page++)
		{
			assertTrue(pageNav.contains("href=\"gotopage:" + page + "\"><img class=\"thumb\" src=\"page" + page + ".bmp\">"));
			// Checks only that each page bitmap holds more than that many bytes, not its content.
			assertTrue(new File(player.getFilesDir(), "page" + page + ".bmp").length() > 54);
		}
		assertTrue(pageNav.contains("href=\"gotopage:end\"><img class=\"thumb\" src=\"end-tortoise.jpg\">"));
		assertTrue(new File(player.getFilesDir(), "control-tortoise.jpg").exists());

		String languageNav = file("language_nav.html");
		assertTrue(languageNav.contains(">English</a><a class=\"lang\" href='settings:{\"language\":\"de\"}'>Deutsch</a>"));
		String books = file("books.html");
		for (String product : Arrays.asList("arthursbd", "arthurstt", "harry", "inafight", "monster", "ruffsbone", "tortoise"))
			assertTrue(books.contains("<div class=\"book\">" + product + "</div>"));
		assertTrue(books.contains("href=\"author.html\"") && books.contains("href=\"privacy.html\""));
		assertTrue(file("author.html").contains("<p>The author writes"));
		assertTrue(file("privacy.html").contains("<p>Sampler sends anonymous usage statistics"));
	}

	@Test
	public void thePagesAreResizedForThePlayer() throws Exception
	{
		// A second view built at 2048 by 1536 is expected to leave the CSS and menu pages sized
		// for that screen, as the values below show.
		new LBSurfaceView(player, 2048, 1536);
		String css = file("lbs.css");
		for (String line : Arrays.asList("padding: 20.0px;", "height: 300.0px;", "border: 8.0px solid transparent;",
				"width: 400.0px;", "height: 120.0px;"))
			assertTrue(line, css.contains(line));
		assertTrue(file("page_nav.html").contains("nowrap;height: 400.0px; "));
		assertTrue(file("language_nav.html").contains("width: 600.0px; height: 160.0px; }"));
	}

	@Test
	public void theMenuLinksReachTheEngine() throws Exception
	{
		WebViewClient client = shadowOf(player.menuView).getWebViewClient();
		assertTrue(file("page_nav.html").contains("\"gotopage:2\""));
		// True means the client consumed the link instead of loading it, and the view's log shows
		// it reached gotoPage.
		assertTrue(client.shouldOverrideUrlLoading(player.menuView, "gotopage:2"));
		assertEquals("gotoPage 2", lastEngineLog());

		// The href is taken from the generated page itself, so whatever escaping the page uses is
		// exactly what goes through Uri.decode.
		Matcher settings = Pattern.compile("href='(settings:[^']*)'>Deutsch").matcher(file("language_nav.html"));
		assertTrue(settings.find());
		assertTrue(client.shouldOverrideUrlLoading(player.menuView, settings.group(1)));
		assertEquals("changeSettings {\"language\":\"de\"}", lastEngineLog());

		// An ordinary file URL returns false, leaving the WebView to load the page itself.
		assertFalse(client.shouldOverrideUrlLoading(player.menuView, "file://" + player.getFilesDir() + "/author.html"));
	}

	@Test
	public void theEnginesMessagesOpenTheMenusAndATouchHidesThem() throws Exception
	{
		// Each pair is a view callback and the page the menu must then show.
		String[][] menus = {{"onControlPageInit", "page_nav.html"}, {"onOptionsBtnClick", "language_nav.html"},
				{"onPreviewsBtnClick", "books.html"}};
		for (String[] menu : menus)
		{
			engine(menu[0]);
			assertEquals(View.VISIBLE, player.menuView.getVisibility());
			assertEquals("file://" + player.getFilesDir() + "/" + menu[1], shadowOf(player.menuView).getLastLoadedUrl());
		}
		// The arguments are down time, event time, action, x, y and meta state, so the engine logs
		// "touchDown 10,20".
		player.lbView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, player.menuView.getVisibility());
		assertEquals("touchDown 10,20", lastEngineLog());
	}

	@Test
	public void theHomeButtonShowsHidesAndGoesToTheControlPage() throws Exception
	{
		engine("showHome");
		assertEquals(View.VISIBLE, player.homeButton.getVisibility());
		player.homeButton.performClick();
		assertEquals("gotoPage control", lastEngineLog());
		engine("hideHome");
		assertEquals(View.GONE, player.homeButton.getVisibility());
	}

	private static int drawable(ImageView view)
	{
		// The resource id the shown drawable was created from, so the test can compare against
		// R.drawable values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theSamplerDecisionShowsTheProductAndAnswersEachTap() throws Exception
	{
		// "harry" is the product, which selects the sampler_decide_harry_* drawables.
		engine("showSamplerButtons", "harry");
		assertEquals(R.drawable.sampler_decide_dim, drawable(player.samplerDim));
		assertEquals(R.drawable.sampler_decide_harry_kid, drawable(player.samplerKid));
		assertEquals(R.drawable.sampler_decide_harry_parent, drawable(player.samplerParent));
		for (View view : Arrays.asList(player.samplerDim, player.samplerKid, player.samplerParent))
			assertEquals(View.VISIBLE, view.getVisibility());

		// The parent tap uses the product saved from the message, looked up in android_urls.txt.
		player.samplerParent.performClick();
		assertEquals("market://details?id=com.tellelor.harry", nextStarted().getDataString());
		// The kid tap hides all three images.
		player.samplerKid.performClick();
		for (View view : Arrays.asList(player.samplerDim, player.samplerKid, player.samplerParent))
			assertEquals(View.GONE, view.getVisibility());

		// Shows a second product, then checks that the hide message clears it.
		engine("showSamplerButtons", "monster");
		engine("hideSamplerButtons");
		assertEquals(View.GONE, player.samplerParent.getVisibility());
	}

	@Test
	public void theQuitPageImageShowsAndHides() throws Exception
	{
		engine("showQuitPageImage", "monster");
		assertEquals(View.VISIBLE, player.quitPageImage.getVisibility());
		assertEquals(R.drawable.sampler_decide_monster_parent, drawable(player.quitPageImage));
		engine("hideQuitPageImage");
		assertEquals(View.GONE, player.quitPageImage.getVisibility());
	}

	@Test
	public void buyingOpensTheProductsLinkAndQuitClosesThePlayer() throws Exception
	{
		engine("buy", "tortoise");
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.tellelor.tortoise", store.getDataString());
		// An unknown product starts nothing and, unlike "none", does not close the player.
		engine("buy", "nosuchbook");
		assertNull(nextStarted());
		assertFalse(player.isFinishing());
		// The quit callback is expected to reach buyBook with "none", which finishes the activity.
		engine("onQuitBtnClick");
		assertTrue(player.isFinishing());
	}

	@Test
	public void eachActionIsLoggedAsAnAnalyticsEvent() throws Exception
	{
		// The event list is static and would otherwise hold events from earlier tests.
		FlurryAgent.getEvents().clear();
		engine("onReadBtnClick");
		engine("buy", "harry");
		// The engine's callback names lose their "on" prefix and the rest becomes the action, e.g.
		// onReadBtnClick logs readBtnClick even though no handler branch acts on it.
		assertEquals(Arrays.asList("readBtnClick", "buy_book harry"), FlurryAgent.getEvents());
	}
}
