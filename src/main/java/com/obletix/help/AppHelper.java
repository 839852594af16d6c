/*
 * Two mutable static fields shared across the app: a return-to-main flag and a counter.
 */
package com.obletix.help;

public class AppHelper {
	
	public static boolean isBackToMain = false;
	public static int backToMainCount = 0;

}
