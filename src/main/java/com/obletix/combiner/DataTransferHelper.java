/*
 * Passes combine lists between callers by reference through a static map keyed by Long, created
 * lazily on the first add. Lookups return null when nothing was stored, and removing a key is
 * harmless when the map does not exist.
 */
package com.obletix.combiner;

import java.util.ArrayList;
import java.util.HashMap;

public class DataTransferHelper {
	private static HashMap<Long, ArrayList> combineImageArrays;
	/**
	 * -1 means no index has been recorded.
	 */
	public static int indexSentToCrop = -1;
	
	public static void addCombineArray(Long key, ArrayList<CombineImageData>combineList) {
		if(combineImageArrays == null) {
			combineImageArrays = new HashMap<Long, ArrayList>();	
		}
		combineImageArrays.put(key, combineList);	
	}
	
	public static ArrayList<CombineImageData> getCombineArray(Long key) {
		ArrayList<CombineImageData> ret = null;
		if(combineImageArrays != null) {
			ret = combineImageArrays.get(key);
		}
		return ret;
	}
	
	public static void removeCombineArray(Long key) {
		if(combineImageArrays != null) {
			combineImageArrays.remove(key);
		}
	}


}
