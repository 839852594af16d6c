/*
 * Static file utilities: they copy a file or a content Uri to a file, delete a directory tree or
 * entries older than a day, load a bitmap or an XML document from the app's assets, pick between
 * two names by image extension, and test whether external storage is mounted writable. No mutable
 * state is shared. getBetterName relies on checkExtension and the extension list, and
 * deleteOldFilesInDir relies on time24h.
 */
package com.obletix.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class FileHelper {

	private final static String LOG_TAG = "FileHelper";

	private static final String[] confirmedExtension = new String[] { "jpg", "jpeg", "png", "gif" };
	
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, which still fits in int arithmetic before it is widened to
     * long.
     */
    public final static long time24h = 24*3600*1000;



	/**
	 * Creates dst if it is absent, then copies the whole length of src through channels;
	 * FileOutputStream truncates an existing dst first. Both channels are closed in finally even
	 * when the copy throws, and a normal return always yields true.
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			boolean exists = dst.exists();

			if (exists == false) {
				dst.createNewFile();
			}

			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}

			if (outChannel != null) {
				outChannel.close();
			}
		}
		
		return true;
	}

    /**
     * Copies the content behind the Uri into dest in 1 KB chunks; try-with-resources closes both
     * streams, and any failure reaches the caller.
     */
    public static void copyUriToFile(Uri source, File dest, Context context) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(dest)) {
        byte[] buf = new byte[1024];
        int len;
        while ((len = input.read(buf)) > 0) {
            output.write(buf, 0, len);
        }
        output.flush();
        }
        
    }
	
	
	

	/**
	 * Deletes the tree depth-first, because a directory must be empty before delete succeeds; a
	 * plain file passed in is left as it is.
	 */
	public static void deleteDirectory(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				File f = new File(fileOrDirectory, children[i]);
				
				if (f.isDirectory()) {
					deleteDirectory(f);
					f.delete();	
				} else {
					f.delete();
					
				}
			}
			
			fileOrDirectory.delete();

		} 

	}

	/**
	 * Deletes direct entries last modified more than 24 h ago; for example, 25 h gives 90,000,000
	 * > 86,400,000. Subfolders are not entered, and an error on one entry is printed while the
	 * loop goes on.
	 */
	public static void deleteOldFilesInDir(File fileOrDirectory) {
		long currenttime = System.currentTimeMillis();

		if (fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				try {

					File f = new File(fileOrDirectory, children[i]);
					long a = currenttime - f.lastModified();
					if (a > time24h) {
						f.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();

				}

			}
		}
	}

	/**
	 * Returns null when the asset can't be opened or decoded.
	 */
	public static Bitmap getBitmap(Context context, String fileName) {
		Bitmap b = null;

		try (InputStream is = context.getResources().getAssets().open(fileName)) {
			b = BitmapFactory.decodeStream(is);

		} catch (IOException ex) {
		}

		return b;
	}

	/**
	 * If one name is null, the other is returned. Otherwise name1 wins if it ends in a known image
	 * extension, else name2: ("a.txt", "b.png") gives "b.png", and ("a.png", "b.png") gives
	 * "a.png".
	 */
	public static String getBetterName(String name1, String name2) {
		String betterName = null;
		
		// either name is null - return the other one
		if ((name1 == null) || (name2 == null)) {
			if (name1 == null) {
				return name2;
				
			} else {
				return name1;
				
			}
		}
		
		// name1 has proper format - then return that
		boolean isValid1 = checkExtension(name1);
		boolean isValid2 = checkExtension(name2);
		
		if (isValid1) {
			betterName = name1;	
			
		} else {
			betterName = name2;
		}
		
		return betterName;
	}
	

	
	/**
	 * Only all-lowercase or all-uppercase endings match, so "a.PNG" passes and "a.Png" fails; no
	 * dot is required before the extension.
	 */
	private static boolean checkExtension(String name) {
		if (name == null)
			return false;
		
		int len = confirmedExtension.length;
		for (int i = 0; i < len; i++) {
			String a = confirmedExtension[i];
			String b = confirmedExtension[i].toUpperCase();
			
			if (name.endsWith(a)) {
				return true;
			} else if ((name.endsWith(b))) {
				return true;
			}
		}
		
		return false;
	}	
	
	
	
	/**
	 * An IOException yields null, while parser errors reach the caller.
	 */
	public static Document getXmlFromFile(String fileName, Context context) throws Exception {
		Document doc = null;
				
		try {
			InputStream is = context.getResources().getAssets().open(fileName);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        doc = builder.parse(is);		
	        is.close();
			
		} catch (IOException ex) {
		}
		
		return doc;
	}	
	

	
	public static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; read-only and every other state give false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return false;
		}
		
		return false;
	}	
 
	
}
