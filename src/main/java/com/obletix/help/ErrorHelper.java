/*
 * Keeps a static last-error message and turns a stack trace into one string, with each frame
 * followed by a newline and two tabs.
 */
package com.obletix.help;

public class ErrorHelper {
	
	public static final boolean sendErrorMode = false;
	
	public static String lastError = "no error";
	
	public static String stackTraceToString(StackTraceElement[] ste) {
		String result = "";
		
		for ( StackTraceElement element : ste) {
			result += element.toString() + "\n\t\t";
		}
		
		return result;
	}
}
