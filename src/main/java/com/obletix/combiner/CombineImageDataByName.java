/*
 * Orders images by displayName ascending, using case-sensitive String.compareTo.
 */
package com.obletix.combiner;

import java.util.Comparator;

public class CombineImageDataByName implements Comparator<CombineImageData> {
	
	public int compare(CombineImageData data1, CombineImageData data2) {
		return (data1.displayName.compareTo(data2.displayName));
		
	}



}
