package com.weltevo.runningcaloriecounter.common;

/**
 * Pauses beyond this count make the back key offer rating.
 */
public class RateConfig {
	
	public static int RATE_REQUEST = 5;
}
