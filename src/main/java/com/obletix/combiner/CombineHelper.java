/*
 * Keeps one process-wide list of combine images and persists it as three XML Properties files in
 * the stored-data folder: file paths, quality levels and rotations. All three files use the same
 * list index as the key, so the entries line up across files. getCombineArray loads the list from
 * disk on its first call and then hands out copies; setCombineArray replaces the list and rewrites
 * all three files. If the path file is older than a day, it is discarded and the list starts
 * empty. Both public accessors are synchronized on the class, and both touch the shared
 * storedList.
 */
package com.obletix.combiner;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obletix.help.FileHelper;
import com.obletix.help.TextHelper;
import com.obletix.imagecombinersource.WorkPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class CombineHelper {
	private final static String LOG_TAG = "CombineHelperL";

	public static final String savedImagesSizeFile = "savedImageSizes3.data";
	public static final String savedImagesRotationFile = "savedImageRotations3.data";
	private static final String savedImagesDataFile = "savedImageData3.data";

	public static boolean isSortedAz;
	private static ArrayList<CombineImageData> storedList;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is the age at which checkIfCacheIsOld drops the
	 * path file.
	 */
	public static final long time24h = 1000L*60L*60L*24L; // one day cache of stream

	/**
	 * Returns false instead of throwing when the copy fails for any reason; the stack trace is
	 * printed.
	 */
	public static boolean copyFileToInternal(Activity activity,
			Uri srcFileUriMain, File toFileMain) {
		boolean retOK = true;
		try {
			FileHelper.copyUriToFile(srcFileUriMain, toFileMain, activity);
		} catch (Exception e) {
			retOK = false;
			e.printStackTrace();
		}

		return retOK;
	}
	
	/**
	 * The returned list is a new ArrayList, so callers can add, remove or reorder without changing
	 * storedList, but the CombineImageData objects inside are the same instances.
	 */
	public static synchronized ArrayList<CombineImageData> getCombineArray(
			Context ctx) {
		Log.i(LOG_TAG, "getCombineArray");
		// loadFromCache always leaves storedList non-null, even when it finds nothing, so the
		// size() call below is safe.
		if (storedList == null) {
			loadFromCache(ctx);
		}
		
		ArrayList<CombineImageData> retList = new ArrayList<CombineImageData>();
		if (storedList.size() > 0) {
			retList.addAll(storedList);
		}

		return retList;
	}

	/**
	 * Only called when the file exists. On timeout it deletes the path file and clears old files
	 * in the stream-copies folder; the size and rotation files stay until the next save overwrites
	 * them.
	 */
	private static boolean checkIfCacheIsOld(Context ctx, File f) {
		if ((System.currentTimeMillis() - f.lastModified()) > time24h) {
			f.delete();
			File wantDir = new File(WorkPaths.getStreamImageCopies(ctx));
			wantDir.mkdirs();
			FileHelper.deleteOldFilesInDir(wantDir);
			return true;
		}
		return false;
	}

	private static void loadFromCache(Context ctx) {
		boolean failed = false;
		// Reset before anything else, so that every failure path ends with an empty list rather
		// than null.
		storedList = new ArrayList<CombineImageData>();
		
		//Read path strings
		String workDataPath = WorkPaths.getStoredDataFolder(ctx);
		File workDataFolder = new File(workDataPath);
		workDataFolder.mkdirs();

		File dataFile3 = new File(workDataFolder, savedImagesDataFile);
		if (!dataFile3.exists()) {
			failed = true;

		}
		
		else if (checkIfCacheIsOld(ctx, dataFile3)) {
			failed = true;
		}

		// Only the path file decides whether loading happens; a missing size or rotation file just
		// yields empty Properties, which then rejects every entry below.
		if (!failed) {

			Properties props = new Properties();
			
			//Read sizes
			Properties sizeProps = loadSizeFromCache(ctx);
			
			//Read rotation
			Properties rotationProps = loadRotationCache(ctx);

			try {
				FileInputStream fis = new FileInputStream(dataFile3);
				props.loadFromXML(fis);

				Enumeration<?> mapKeys = props.propertyNames();

				while (mapKeys.hasMoreElements()) {
					String key = (String) mapKeys.nextElement();
					String propVal = props.getProperty(key);
					
					String displayName = TextHelper.parseNameFromPath03(propVal);
					displayName = TextHelper.removeExtension(displayName);
					
					File f = new File(propVal);
					Uri uri =  Uri.fromFile(f);
					CombineImageData tempData = new CombineImageData();
					tempData.uriToLoadBitmap = uri;
					tempData.displayName = displayName;
					// Keys were written as list indexes, so parsing them restores the saved
					// position. A key that is not a number throws and ends the whole loop, keeping
					// only the entries added so far.
					tempData.sortKey = Integer.parseInt(key);

					boolean isOK = true;
					
					String sizeStr = sizeProps.getProperty(key);
					if (sizeStr != null) {
						tempData.quality = Integer.parseInt(sizeStr);
					}
					else {
						isOK = false;
					}
					String rotationStr = rotationProps.getProperty(key);
					if (rotationStr != null) {
						tempData.rotation = Integer.parseInt(rotationStr);
					}
					else {
						isOK = false;
					}
					
					// An entry is kept only when the image file still exists, both its quality and
					// rotation were saved, and a thumbnail can be decoded; otherwise it is
					// silently dropped.
					if (f.exists() && isOK) {
						if (tempData.makeThumnbnail(ctx)) {
							storedList.add(tempData);
		                	Log.i(LOG_TAG, "loadFromCache filePath " + propVal);
						}
					}

				}
							

            	Log.i(LOG_TAG, "loadFromCache done");
			} catch (Exception e) {
				Log.i(LOG_TAG, "loadFromCache Exception");
				e.printStackTrace();
			}
		}
		
		// Properties enumeration order is unspecified. For example, keys may come back as "2",
		// "0", "1", and sorting by sortKey restores the order 0, 1, 2.
		Collections.sort(storedList);
	}


	/**
	 * Returns empty Properties when the file is missing or cannot be read, so every getProperty
	 * lookup returns null.
	 */
	private static Properties loadRotationCache(Context ctx) {
		Properties props = new Properties();
		String workDataPath = WorkPaths.getStoredDataFolder(ctx);
		File workDataFolder = new File(workDataPath);
		workDataFolder.mkdirs();

		File rotationDataFile = new File(workDataFolder, savedImagesRotationFile);
		if (rotationDataFile.exists()) {
			props = new Properties();
			try {
				FileInputStream fis = new FileInputStream(rotationDataFile);
				props.loadFromXML(fis);
            	Log.i(LOG_TAG, "loadRotationCache done");
			} catch (Exception e) {
				Log.i(LOG_TAG, "loadRotationCache Exception");
				e.printStackTrace();
			}
		}
		return props;
	}
	
	
	/**
	 * Same contract as loadRotationCache, but for the quality values.
	 */
	private static Properties loadSizeFromCache(Context ctx) {
		Properties props = new Properties();
		String workDataPath = WorkPaths.getStoredDataFolder(ctx);
		File workDataFolder = new File(workDataPath);
		workDataFolder.mkdirs();

		File sizesDataFile = new File(workDataFolder, savedImagesSizeFile);
		if (sizesDataFile.exists()) {
			props = new Properties();
			try {
				FileInputStream fis = new FileInputStream(sizesDataFile);
				props.loadFromXML(fis);
            	Log.i(LOG_TAG, "loadSizeFromCache done");
			} catch (Exception e) {
				Log.i(LOG_TAG, "loadSizeFromCache Exception");
				e.printStackTrace();
			}
		}
		return props;
	}
	
	private static void savePathsToCache(Context ctx) {
		String workDataPath = WorkPaths.getStoredDataFolder(ctx);
		File workDataFolder = new File(workDataPath);
		workDataFolder.mkdirs();
		// The old file is deleted first, so entries from a longer earlier list cannot survive.
		File currentFile = new File(workDataFolder, savedImagesDataFile);
		if (currentFile.exists()) {
			currentFile.delete();
		}
		
		Properties props = new Properties();

		// Keys are renumbered 0..n-1 from the current order, so gaps left by dropped entries
		// disappear on the next save.
		for (int i = 0; i < storedList.size(); i++) {
			CombineImageData tempData = storedList.get(i);
			String keyStr = TextHelper.getSimpleIntegerString(i);
			String filePath = tempData.uriToLoadBitmap.getPath();
			props.put(keyStr, filePath);
        	Log.i(LOG_TAG, "saveToCache filePath " + filePath);
		}
		try {
			OutputStream os = new FileOutputStream(currentFile);
			String comments = null;
			props.storeToXML(os, comments);
			os.flush();
			os.close();
        	Log.i(LOG_TAG, "saveToCache done");
		} catch (IOException e) {
			e.printStackTrace();
        	Log.i(LOG_TAG, "saveToCache Exception");
		}

	}
	
	private static void saveRotaionToCache(Context ctx) {
		String workDataPath = WorkPaths.getStoredDataFolder(ctx);
		File workDataFolder = new File(workDataPath);
		workDataFolder.mkdirs();
		File currentFile = new File(workDataFolder, savedImagesRotationFile);
		if (currentFile.exists()) {
			currentFile.delete();
		}
		
		Properties props = new Properties();

		// Uses the same index keys as savePathsToCache, which is what lets loadFromCache pair each
		// rotation with its path.
		for (int i = 0; i < storedList.size(); i++) {
			CombineImageData tempData = storedList.get(i);
			String keyStr = TextHelper.getSimpleIntegerString(i);
			String rotationStr = TextHelper.getSimpleIntegerString(tempData.rotation);
			props.put(keyStr, rotationStr);
		}
		try {
			OutputStream os = new FileOutputStream(currentFile);
			String comments = null;
			props.storeToXML(os, comments);
			os.flush();
			os.close();
        	Log.i(LOG_TAG, "saveToCache done");
		} catch (IOException e) {
			e.printStackTrace();
        	Log.i(LOG_TAG, "saveToCache Exception");
		}

	}
	
	private static void saveSizeToCache(Context ctx) {
		String workDataPath = WorkPaths.getStoredDataFolder(ctx);
		File workDataFolder = new File(workDataPath);
		workDataFolder.mkdirs();
		File currentFile = new File(workDataFolder, savedImagesSizeFile);
		if (currentFile.exists()) {
			currentFile.delete();
		}
		
		Properties props = new Properties();

		for (int i = 0; i < storedList.size(); i++) {
			CombineImageData tempData = storedList.get(i);
			String keyStr = TextHelper.getSimpleIntegerString(i);
			// Stores quality (the 0–2 level), not imageSize, even though the file is the size
			// file.
			String sizeStr = TextHelper.getSimpleIntegerString(tempData.quality);
			props.put(keyStr, sizeStr);
		}
		try {
			OutputStream os = new FileOutputStream(currentFile);
			String comments = null;
			props.storeToXML(os, comments);
			os.flush();
			os.close();
        	Log.i(LOG_TAG, "saveToCache done");
		} catch (IOException e) {
			e.printStackTrace();
        	Log.i(LOG_TAG, "saveToCache Exception");
		}

	}
	

	/**
	 * The three files must be written from the same storedList snapshot so their indexes match;
	 * setCombineArray holds the class lock while this runs.
	 */
	private static void saveToCache(Context ctx) {
		savePathsToCache(ctx);
		saveSizeToCache(ctx);
		saveRotaionToCache(ctx);
	}

	
	public static synchronized void setCombineArray(Context ctx, ArrayList<CombineImageData> combineArray) {
		Log.i(LOG_TAG, "setCombineArray");
		storedList = new ArrayList<CombineImageData>();
		// A null or empty input still writes three empty files. On the next load the path file
		// exists but is empty, which yields an empty list.
		if ((combineArray != null) && (combineArray.size() > 0)) {
			storedList.addAll(combineArray);
		}
		saveToCache(ctx);
	}


}
