package com.tellelor.Sampler;

/**
 * Holds a compile-time switch for Flurry tracking.
 */
public class FlurryAnalytics {
	
	/**
	 * Whether Flurry analytics tracking is enabled.
	 */
	public static final boolean ON = true;
}
