/*
 * Orders images by displayName descending, by swapping the operands of String.compareTo.
 */
package com.obletix.combiner;

import java.util.Comparator;

public class CombineImageDataByNameInverse implements Comparator<CombineImageData> {
	
	public int compare(CombineImageData data1, CombineImageData data2) {
		return (data2.displayName.compareTo(data1.displayName));
		
	}



}
