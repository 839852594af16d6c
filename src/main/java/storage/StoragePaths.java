package storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The app's folders, and the writable storage roots. Each job has folders of its own, so that a
 * job that empties one never deletes another job's files.
 *
 * The storage roots: builds parallel label and path arrays for writable storage roots. The data
 * comes from /proc/mounts and vold.fstab, and the results are kept in static fields.
 */
public class StoragePaths {
	
	private static ArrayList<String> mMounts = new ArrayList<String>();
	private static ArrayList<String> mVold = new ArrayList<String>();

	public static String[] labels;

	public static String[] paths;

	public static int count = 0;

	/**
	 * The order matters. The vold list must be filled before the mounts are filtered against it.
	 * Unwritable roots are dropped before labels are counted. setProperties clears mMounts, so a
	 * repeated call starts from an empty list.
	 */
	public static void determineStorageOptions() {

		readMountsFile();

		readVoldFile();
		
		compareMountsWithVold();
		
		testAndCleanMountsList();

		setProperties();
	}

	private static void readMountsFile() {

		/*
		 * Scan the /proc/mounts file and look for lines like this:
		 * /dev/block/vold/179:1 /mnt/sdcard vfat
		 * rw,dirsync,nosuid,nodev,noexec
		 * ,relatime,uid=1000,gid=1015,fmask=0602
		 * ,dmask=0602,allow_utime=0020
		 * ,codepage=cp437,iocharset=iso8859-
		 * 1,shortname=mixed,utf8,errors=remount-ro 0 0 When one is found, split it
		 * into its elements and then pull out the path to the that mount point and
		 * add it to the arraylist
		 * 
		 * some devices are missing the vold entries, especially on newer devices
		 */

		mMounts.add("/mnt/sdcard");

		try (Scanner scanner = new Scanner(new File("/proc/mounts"))) {
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")) {
					// Fields are separated by spaces. Index 1 is the mount point, as in
					// "/dev/block/vold/179:1 /mnt/sdcard vfat ...".
					String[] lineElements = line.split(" ");
					String element = lineElements[1];

					// don't add the default vold path
					// it's already in the list.
					if (!element.equals("/mnt/sdcard")) {
						mMounts.add(element);

					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void readVoldFile() {

		/*
		 * Scan the /system/etc/vold.fstab file and look for lines like this:
		 * 
		 * dev_mount sdcard /mnt/sdcard 1
		 * /devices/platform/s3c-sdhci.0/mmc_host/mmc0
		 * /devices/platform/s3c-sdhci.0/mmc_host/mmc1
		 * 
		 * When one is found, split it into its elements and then pull out the
		 * path to the that mount point and add it to the arraylist
		 * 
		 * some devices are missing the vold file entirely so we add a path here
		 * to make sure the list always includes the path to the first sdcard,
		 * whether real or emulated.
		 */

		mVold.add("/mnt/sdcard");

		try (Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"))) {
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
			
				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split(" ");
					// In a dev_mount line, index 2 is the mount point, as in "dev_mount sdcard
					// /mnt/sdcard 1 ...".
					String element = lineElements[2];

					// Anything from the first colon on is cut off, so "/mnt/sdcard:auto" becomes
					// "/mnt/sdcard".
					if (element.contains(":"))
						element = element.substring(0, element.indexOf(":"));

					// add the value, if it isn't already in the list.
					if (!element.equals("/mnt/sdcard")) {
						mVold.add(element);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}	
	
	private static void compareMountsWithVold() {
		
		// loop over mounts and check that they exist in vold
		// if they do not, then remove them from mMounts array
		for (int i = 0; i < mMounts.size();i++) {
			String mount = mMounts.get(i);
			if (!mVold.contains(mount)) {
				// The i-- offsets the removal so the element shifted into slot i is checked next.
				mMounts.remove(i--);
			}
			
		}
		// Cleared so the next determineStorageOptions call does not build on this run's entries.
		mVold.clear();

		
	}

	
	
	private static void setProperties() {
		ArrayList<String> labelsTmp = new ArrayList<String>();

		if (mMounts.size() > 0) {
			// cardNumberOffset shifts the numbering of the later cards. It is 1 when entry 0 is
			// labelled "External SD Card 1" and 0 when it is "Internal Storage" or "Auto".
			int cardNumberOffset = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					cardNumberOffset += 1;
					boolean isExtSDRemovable = Environment.isExternalStorageRemovable();
					
					if (!isExtSDRemovable) {
						// is not removable
						labelsTmp.add("Internal Storage");							
						cardNumberOffset -= 1;
						
					} else {
						// is removable
						labelsTmp.add("External SD Card 1");
					}
				} else {
					cardNumberOffset += 1;
					
					// On API 11 and later, emulated primary storage counts as internal even when
					// it reports as removable.
					if (!Environment.isExternalStorageRemovable() || Environment.isExternalStorageEmulated()) {
						labelsTmp.add("Internal Storage");									
						cardNumberOffset -= 1;
						
					} else {
						// is removable
						labelsTmp.add("External SD Card 1");
					}					
								
				}
			} else {
				// Below API 9 the removable check is not called, so entry 0 is labelled "Auto".
				labelsTmp.add("Auto");
			}
			
			
			if (mMounts.size() > 1) {
				for (int i = 1; i < mMounts.size(); i++) {
					// Example: if entry 0 is external, the offset is 1 and entry 1 becomes "External SD
					// Card 2". If entry 0 is internal, it is 0 and entry 1 becomes "External SD Card 1".
					labelsTmp.add("External SD Card " + (i+cardNumberOffset));
					
					
				}
			}
		}

		labels = new String[labelsTmp.size()];
		labelsTmp.toArray(labels);

		paths = new String[mMounts.size()];
		mMounts.toArray(paths);
		// If mMounts is empty, both arrays are empty and count is 0.
		count = Math.min(labels.length, paths.length);
		mMounts.clear();
	}
	
	

	
	/**
	 * Keeps only entries that exist, are directories and are writable. The i-- makes sure the next
	 * element is not skipped after a removal.
	 */
	private static void testAndCleanMountsList() {
		
		for (int i = 0; i < mMounts.size();i++) {
			String mount = mMounts.get(i);
			File root = new File(mount);
			
			if ((!root.exists()) || (!root.isDirectory()) || (!root.canWrite())) {
				mMounts.remove(i--);
			}
			
		}
	}

	private static File folder(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The copies of the images in the combine list (added, cropped or shared into the app).
	 */
	public static String getImageDir(Context context) {
		return folder(context.getFilesDir(), "combine/images").getAbsolutePath();
	}

	/**
	 * The files that keep the combine list.
	 */
	public static String getDataDir(Context context) {
		return folder(context.getFilesDir(), "combine/data").getAbsolutePath();
	}

	/**
	 * The images of the stored collage.
	 */
	public static File getCollageImageDir(Context context) {
		return folder(context.getFilesDir(), "collage/images");
	}

	/**
	 * The file that keeps the stored collage.
	 */
	public static File getCollageDataDir(Context context) {
		return folder(context.getFilesDir(), "collage/data");
	}

	/**
	 * The blend editor's copies of its images; emptied when the main screen resumes.
	 */
	public static File getTempDir(Context context) {
		return folder(context.getCacheDir(), "blend");
	}

	/**
	 * The photos that the camera writes.
	 */
	public static String getTempFolder(Context context) {
		return folder(context.getCacheDir(), "camera").getAbsolutePath();
	}

	/**
	 * The recently used colours.
	 */
	public static String getStorageDir(Context context) {
		return folder(context.getFilesDir(), "colors").getAbsolutePath();
	}

	/**
	 * Where saved images go: the public pictures folder, so that galleries show them.
	 */
	public static String getSaveDirectory(Context context) {
		return folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageCombiner").getAbsolutePath();
	}

	/**
	 * The copies made for sharing, served to other apps by the FileProvider.
	 */
	public static String getShareDirectory(Context context) {
		return folder(context.getCacheDir(), "share").getAbsolutePath();
	}

	/**
	 * The stickers that the eraser exports.
	 */
	public static String getExportDir(Context context) {
		return folder(context.getCacheDir(), "stickers").getAbsolutePath();
	}

	/**
	 * The copies of images that other apps share to the eraser or the collage.
	 */
	public static String getCachePath(Context context) {
		return folder(context.getCacheDir(), "shared").getAbsolutePath();
	}
}
