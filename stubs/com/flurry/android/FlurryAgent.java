package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flurry analytics library, an outside service that can't be had here. It sends
 * nothing: it keeps the session it is given (its key, open or ended) and the events logged.
 */
public final class FlurryAgent
{
	private static String sessionKey;
	private static boolean sessionOpen;
	private static final List<String> events = new ArrayList<String>();

	public static void onStartSession(Context context, String apiKey)
	{
		sessionKey = apiKey;
		sessionOpen = true;
	}

	public static void onEndSession(Context context)
	{
		sessionOpen = false;
	}

	/**
	 * This only records the name, where Flurry sends it to its service.
	 */
	public static void logEvent(String eventId)
	{
		events.add(eventId);
	}

	public static String getSessionKey()
	{
		return sessionKey;
	}

	public static boolean isSessionOpen()
	{
		return sessionOpen;
	}

	public static List<String> getEvents()
	{
		return events;
	}
}
