/*
 * Static entry points that start and end a session for a context and log a named event; each body
 * is empty, so a call changes nothing.
 */
package com.obletix.help;

import android.content.Context;

public class FlurryHelper {
	
	private static boolean isFreeVersion = true;
	private static boolean isAmazonVersion = false;
	private static String idImageCombinerFree = "YOUR_FLURRY_API_KEY";
	private static String idImageCombinerFreeAmazon = "YOUR_FLURRY_AMAZON_API_KEY";


	public static void onStartSession(Context context) {
	}
    
	
    
    public static void onEndSession(Context context) {
    }     


    
    
	public static void logEvent(String gobName) {
	}    

}
