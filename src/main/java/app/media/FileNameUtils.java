/*
 * Static helpers for building and cleaning file names, timestamps, number and text formatting, and
 * reading app version data. Several methods feed into each other: createFileName joins
 * makeTimeStampPlus, which adds a shared counter from toKey to makeTimeStamp, with the ".jpg"
 * constant. INVALID_CHARS is shared by indexOfInvalidChar and cleanName. The Android-dependent
 * methods need a Context or Paint, and the rest are plain string and number work.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class FileNameUtils
{
	public static final String empty = "";
	public static final String String_slash = "/";
	public static final String String_png = ".png";
	public static final String String_pngL = ".PNG";
	public static final String String_jpg = ".jpg";
	public static final String String_jpeg = ".jpeg";
	public static final String String_jpegL = ".JPEG";
	public static final String String_jpgL = ".JPG";
	public static final String String_newLine = "\n";
	public static final String String_space = " ";
    public static final String String_double_space = "  ";
    public static final String String_3pike = "...";
	/**
	 * Dots and commas are included, so anything that strips these characters also removes the
	 * extension separator.
	 */
	public final static String[] INVALID_CHARS = {"|", "\\", "?", "*", "<", ">", "\"", ":", ";", "/", "+", "'", "[", "]", "=", ".", ","};
	/**
	 * Starts at zero when the class loads and only ever increases. It is shared by all
	 * makeTimeStampPlus calls.
	 */
	private static int timeStampPlusCounter = 0;
    public static String randomString(int len){
        String AlphaNumericString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        String returnString = "";
        for(int i =0; i < len; i ++){
            // Each step picks one character uniformly from the 62 letters and digits, so len 0
            // returns an empty string.
            returnString += AlphaNumericString.split("")[(int)(Math.random() * (AlphaNumericString.length()))];
        }

        return returnString;
    }
    
	/**
	 * ext is given without a dot. "photo" with "jpg" gives "photo.jpg". Any name that already
	 * contains a dot, such as "a.b", comes back unchanged.
	 */
	public static String buildFileName(String name, String ext) {
		if ((ext == null) || (ext.equals("")))
		{
			return name;
		}

		int loc = name.lastIndexOf(".");
		if (loc == -1) //we do not have a valid extension
		{
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			sb.append(".");
			sb.append(ext);
			name = sb.toString();
		}
		return name;
	}
	
	public static String doFingerprint(byte[] certificateBytes, String algoritm) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algoritm);
		md.update(certificateBytes);
		byte[] digest = md.digest();
		
		String string = "";
		
		for (int i = 0; i < digest.length; i++) {
			if (i != 0) {
				string = string + ":";
			}
			// The mask turns a signed byte such as -1 into 255. A single-digit hex value gets a
			// leading zero, so bytes 0x0A and 0xFF give "0a:ff".
			int b = digest[i] & 0xff;
			String hex = Integer.toHexString(b);
			if (hex.length() == 1) {
				string = string + "0";
			}
			string = string + hex;
		}
		return string;
	} 

	public static int indexOfInvalidChar(String s)
	{
		int index = -1;

		for (int i = 0; i < INVALID_CHARS.length; i++)
		{
			// Returns the position of the first INVALID_CHARS entry present, checked in array
			// order, not the leftmost bad character. For "a.b|c", "|" is checked before "." and
			// gives 3. If nothing is found, the result is -1.
			index = s.indexOf(INVALID_CHARS[i]);
			if (index > -1) {
				return index;
			}
		}
		return index;
	}
	
	public static String getDecimalniFormat(double vrednost)
	{
		String rezultat = "" + vrednost;
		// Java prints doubles in E notation below 1e-3 or from 1e7 upward. Within (1e-6, 1e9) the
		// value is reformatted with up to six decimals and a "." separator, e.g. 1.5E7 becomes
		// "15000000" and 1.2E-4 becomes "0.00012". Values outside that range keep E notation.
		if ((rezultat.contains("E")) && (vrednost > 1E-06D) && (vrednost < 1.0E9D))
		{
			DecimalFormat decimalFormat = new DecimalFormat("#.######");

			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
			formatSymbols.setDecimalSeparator('.');
			decimalFormat.setDecimalFormatSymbols(formatSymbols);
			rezultat = decimalFormat.format(vrednost);
		}
		
		if ((rezultat.contains("E")) && (vrednost < -1E-06D) && (vrednost > -1.0E9D))
		{
			DecimalFormat decimalFormat = new DecimalFormat("#.######");

			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
			formatSymbols.setDecimalSeparator('.');
			decimalFormat.setDecimalFormatSymbols(formatSymbols);
			rezultat = decimalFormat.format(vrednost);
		}
		
		return rezultat;
	}
		
	public static String getFileExtentsion(String filename)
	{
		if (filename != null) {
			try {
				int len = filename.length();
				int ix = filename.lastIndexOf(".");
	
				// With no dot lastIndexOf is -1 and the whole name is returned, e.g. "readme"
				// gives "readme" while "photo.jpg" gives "jpg".
				return filename.substring(ix + 1, len);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}


	public static String toKey(int val) {
		// The English format keeps digits Latin whatever the device locale, and grouping is off,
		// so 12345 gives "12345", not "12,345".
		NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
		formatter.setGroupingUsed(false);
		return formatter.format(val);
	}

	public static String getStringMaxLenght(String original, int maxLenght)
	{
		if (original.length() > maxLenght) {
			if (maxLenght < 3) {
				return original.substring(0, maxLenght);
			}
			// Three characters are kept back for the ellipsis so the result is exactly maxLenght
			// long, e.g. "abcdefgh" with 6 gives "abc...". Below 3 the text is cut with no
			// ellipsis.
			return original.substring(0, (maxLenght - 3)) + "...";
		}
		return original;
	}
	
	public static String getTimeStampWith() {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
		return sdf.format(new Date());
	}
	
	public static String getVersionName(Context context) {
		String version = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	public static boolean isEmpty(String sev)
	{
		if (sev == null) {
			return true;
		}
		int dolzinaSev = sev.length();
		if (dolzinaSev == 0) {
			return true;
		}
	
		return false;
	}
	
	public static String makeSortableTimeStamp() {
		// Year first, so sorting these strings alphabetically also sorts them by time. The
		// day-first stamps below do not sort that way.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}
	public static String makeTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
		return sdf.format(new Date());
	}
	
	public static String makeTimeStampFileName() {
		StringBuilder prefiks = new StringBuilder();
		
		prefiks.append("ImageApp");

		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
		String cas = sdf.format(new Date());
		prefiks.append(cas);
		prefiks.append(String_jpg);

		return prefiks.toString();
	}
		
	public static String makeTimeStampMilis() {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
		return sdf.format(new Date());
	}
	
	public static String makeTimeStampPlus() {
		timeStampPlusCounter++;
		StringBuilder stamp = new StringBuilder();
		stamp.append(FileNameUtils.makeTimeStamp());
		// No separator is placed between the second-level stamp and the counter, e.g. counter 12
		// is appended as "12". The counter is what keeps two stamps within the same second
		// different.
		stamp.append(FileNameUtils.toKey(timeStampPlusCounter));

		return stamp.toString();
	}

	public static String ostraniPrvoNulo(String vhodna) {
		if (vhodna.length() < 2)
		{
			return vhodna;
		}
		
		char ch = vhodna.charAt(0);
		// Drops one leading zero unless a decimal point follows it: "07" gives "7", "0.5" stays,
		// "007" gives "07".
		if (ch == '0')
		{
			char chPike = vhodna.charAt(1);
			if (chPike == '.') {
				return vhodna;
			}
			return vhodna.substring(1);
		}
		return vhodna;
	}

	/**
	 *
	 * @param path
	 * 			path to take the name from
	 *
	 * @return the part of the path after the last slash, or an empty string
	 */
	public static  String getFileName(String path) {

		if ((path != null) && (path.length() > 0))
		{
			int index = path.lastIndexOf(String_slash) + 1;

			if ((index != -1) && (index < path.length()))
			{
				return path.substring(index);
			}
		}
		return empty;
	}
    
	public static int randomInt(int min, int max) {

	    Random rand = new Random();
	    // Both bounds are inclusive: min 1 and max 6 give nextInt(6) + 1, so 1 to 6. max below min
	    // makes the bound non-positive, and nextInt then throws IllegalArgumentException.
	    return rand.nextInt((max - min) + 1) + min;
	}

    public static String stripExtension(String name) {

		if (name != null) {
			// Only the last extension is cut, so "a.tar.gz" becomes "a.tar".
			int x = name.lastIndexOf(".");
			if (x != -1) {
				name = name.substring(0, x);
			}
		}
		else
		{
			name = null;
		}
		Log.i("removeExtension", "name: "+name);
		return name;
    }
    
	public static String cleanName(String s)
	{
		String temp = s;
		for (int i = 0; i < INVALID_CHARS.length; i++)
		{
			// Every occurrence of every entry is removed, including dots, so "my.photo.jpg"
			// becomes "myphotojpg". Strip or rebuild the extension around this call.
			temp = temp.replace(INVALID_CHARS[i], "");
		}
		
		return temp;
	}

    public static String sanitizeName(String text) {
		if (text != null) {
			// Turns multi-line text into one line, one space per newline. null passes through as
			// null.
			return text.replace(String_newLine, String_space);
		} 
		return text;
	}

	/**
	 * A unique name for a copied image file: each call differs, also within one second.
	 */
	public static String createFileName() {
		return "ImageApp" + makeTimeStampPlus() + String_jpg;
	}

	/**
	 * The counter of a numbered file name, four digits at least, e.g. 7 gives "0007".
	 */
	public static String formatNumber(long number) {
		return String.format(Locale.ENGLISH, "%04d", number);
	}

	/**
	 * Minutes and seconds, e.g. 75 gives "1:15" and 9 gives "0:09".
	 */
	public static String formatTime(int seconds) {
		return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// From API 28 (P) the long version code is read. Older devices fall back to the int
			// versionCode field.
			return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Shrinks the paint's text size until text fits maxWidth, then returns the text's width at
	 * that size. The caller reads the size it ended at from the paint.
	 */
	public static float measureText(String text, float maxWidth, Paint paint) {
		float width = paint.measureText(text);
		// Each pass cuts the size by 10%, e.g. 20 to 18 to 16.2. The size-1 floor ends the loop
		// even when the text never fits, so the width returned can still exceed maxWidth.
		while (width > maxWidth && paint.getTextSize() > 1f) {
			paint.setTextSize(paint.getTextSize() * 0.9f);
			width = paint.measureText(text);
		}
		return width;
	}
}
