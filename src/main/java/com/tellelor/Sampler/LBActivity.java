/*
 * Hosts the player screen: a full-screen LBSurfaceView with a bottom WebView menu, a home button,
 * three sampler images and a quit-page image stacked above it, every overlay starting hidden. The
 * view posts messages to a main-looper Handler whose bundle holds an "action" and sometimes a
 * "product". The handler logs each action and turns it into visibility changes, menu page loads or
 * a store-link lookup. Links tapped in the menu travel the other way, through MenuClient into the
 * view's gotoPage and changeSettings, and the lifecycle callbacks are passed on to the view.
 */
package com.tellelor.Sampler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The player: the engine's LBSurfaceView fills the screen, with the menu pages, the home button and
 * the sampler images over it, and the messages that the view sends are answered here.
 */
public class LBActivity extends Activity
{
	LBSurfaceView lbView;
	WebView menuView;
	Button homeButton;
	ImageView samplerDim, samplerKid, samplerParent, quitPageImage;
	/**
	 * Product named by the last showSamplerButtons message, kept so that a later tap on the parent
	 * image opens that product's link; hiding the buttons leaves it set.
	 */
	private String samplerProduct;

	/**
	 * Bound to the main looper, so messages the view sends from any thread are handled on the UI
	 * thread, where the overlays may be changed.
	 */
	private final Handler lbActivityHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			String action = msg.getData().getString("action");
			String product = msg.getData().getString("product");
			// Logging comes before the dispatch below, so actions that no branch handles are still
			// recorded.
			if (FlurryAnalytics.ON)
			{
				FlurryAgent.logEvent(action);
			}

			// The first matching branch wins and unlisted actions do nothing; for example
			// "buy_book harry" reaches the last branch, which strips the prefix and its space and
			// buys "harry".
			if (action.equals("controlPageInit"))
				showMenu("page_nav.html");
			else if (action.equals("optionsBtnClick"))
				showMenu("language_nav.html");
			else if (action.equals("previewsBtnClick"))
				showMenu("books.html");
			else if (action.equals("storyClick"))
				menuView.setVisibility(View.GONE);
			else if (action.equals("showHome"))
				homeButton.setVisibility(View.VISIBLE);
			else if (action.equals("hideHome"))
				homeButton.setVisibility(View.GONE);
			else if (action.equals("showSamplerButtons"))
			{
				samplerProduct = product;
				showImage(samplerDim, R.drawable.sampler_decide_dim);
				showImage(samplerKid, samplerDrawable(product, "kid"));
				showImage(samplerParent, samplerDrawable(product, "parent"));
			}
			else if (action.equals("hideSamplerButtons"))
				hideSamplerButtons();
			else if (action.equals("showQuitPageImage"))
				showImage(quitPageImage, samplerDrawable(product, "parent"));
			else if (action.equals("hideQuitPageImage"))
				quitPageImage.setVisibility(View.GONE);
			else if (action.startsWith("buy_book "))
				buyBook(action.substring("buy_book ".length()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);
		FrameLayout mainLayout = findViewById(R.id.mainLayout);

		DisplayMetrics screen = getResources().getDisplayMetrics();
		// Sized to the display in pixels, the same numbers that are given to its layout params
		// below.
		lbView = new LBSurfaceView(this, screen.widthPixels, screen.heightPixels);
		// Set before the view is shown, since every touch sends the handler a message.
		lbView.setLBActivityHandler(lbActivityHandler);
		// Added first, so as child 0 of the FrameLayout it is drawn beneath every overlay added
		// after it.
		mainLayout.addView(lbView, new FrameLayout.LayoutParams(screen.widthPixels, screen.heightPixels));

		menuView = new WebView(this);
		menuView.getSettings().setAllowFileAccess(true);
		menuView.setWebViewClient(new MenuClient());
		menuView.setVisibility(View.GONE);
		// Spans the full width and wraps its height at the bottom edge, leaving the player visible
		// above it.
		mainLayout.addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		homeButton = new Button(this);
		homeButton.setText("Home");
		homeButton.setBackgroundResource(R.drawable.home);
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sends the player to its control page, the same target as a "gotopage:control"
				// link in the menu.
				lbView.gotoPage("control");
			}
		});
		addOverlay(mainLayout, homeButton, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);

		// Added before the kid and parent images, so the dim layer lies beneath them; FIT_XY
		// stretches its image over the whole screen.
		samplerDim = addOverlay(mainLayout, new ImageView(this), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL);
		samplerDim.setScaleType(ImageView.ScaleType.FIT_XY);
		samplerKid = addOverlay(mainLayout, new ImageView(this), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		samplerKid.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The kid choice only dismisses the prompt; samplerProduct is not cleared.
				hideSamplerButtons();
			}
		});
		samplerParent = addOverlay(mainLayout, new ImageView(this), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		samplerParent.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				buyBook(samplerProduct);
			}
		});
		quitPageImage = addOverlay(mainLayout, new ImageView(this), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	}

	/** Adds a hidden view over the player, size being WRAP_CONTENT or MATCH_PARENT for both sides. */
	private <T extends View> T addOverlay(FrameLayout layout, T view, int size, int gravity)
	{
		// Overlays start hidden; only the handler's messages or the taps below change their
		// visibility.
		view.setVisibility(View.GONE);
		layout.addView(view, new FrameLayout.LayoutParams(size, size, gravity));
		return view;
	}

	private void showMenu(String page)
	{
		menuView.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/" + page);
		menuView.setVisibility(View.VISIBLE);
	}

	private int samplerDrawable(String product, String who)
	{
		// Builds the resource name from product and role: "harry" and "kid" give
		// sampler_decide_harry_kid. getIdentifier returns 0 when no drawable of that name exists.
		return getResources().getIdentifier("sampler_decide_" + product + "_" + who, "drawable", getPackageName());
	}

	private void showImage(ImageView view, int drawable)
	{
		view.setImageResource(drawable);
		view.setVisibility(View.VISIBLE);
	}

	private void hideSamplerButtons()
	{
		samplerDim.setVisibility(View.GONE);
		samplerKid.setVisibility(View.GONE);
		samplerParent.setVisibility(View.GONE);
	}

	/**
	 * Shows the product's store link from android_urls.txt ("product url" lines); "none", which the
	 * quit button sends, closes the player.
	 */
	private void buyBook(String product)
	{
		// Checked before the file is opened, so quitting works even if android_urls.txt is absent.
		if (product.equals("none"))
		{
			finish();
			return;
		}
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(getFilesDir().getAbsolutePath() + "/android_urls.txt"));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				String urlLineArray[] = strLine.split(" +");
				if (urlLineArray.length > 1 && urlLineArray[0].equals(product))
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLineArray[1])));
					// Only the first line for a product is used; a product with no line starts
					// nothing.
					break;
				}
			}
			br.close();
		}
		catch (Exception e)
		{
			// A missing file or a failed startActivity is only printed, and the player stays open.
			System.err.println("Error: " + e.getMessage());
		}
	}

	/** Takes the menu pages' links: a page thumbnail's "gotopage:" and a language's "settings:". */
	private class MenuClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading these scheme links itself; any other
			// URL returns false and loads normally, such as author.html.
			if (url.startsWith("gotopage:"))
				lbView.gotoPage(url.substring("gotopage:".length()));
			else if (url.startsWith("settings:"))
				lbView.changeSettings(Uri.decode(url.substring("settings:".length())));
			else
				return false;
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each lifecycle step runs the Activity's own handling first, then the view's.
		lbView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		lbView.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		lbView.onDestroy();
	}
}
