/*
 * Copies files and content URIs, builds output file names, clears out temporary folders, downloads
 * over HTTP and reads or writes text files. createOutputName picks the naming convention from
 * preferences: a timestamp, a number tracked in one of two stored counters chosen by save mode, or
 * a random string. Each name is the user prefix plus an underscore and ends in .png or .jpg. The
 * numbered path tries the stored counter first, and only when that name is taken does findFreeName
 * probe upward and store a new counter. Camera files go into the temp folder after entries older
 * than a day are removed.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import res.StringRes;
import storage.StoragePaths;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
abstract public class FileUtils {
	
	private static final String[] IMAGE_EXTENSIONS =  {"jpg", "jpeg", "png", "gif"};

	// Replaces the content of dst with all of src through a channel transfer, creating dst first
	// when it is missing. Failures surface as IOException after whichever channels were opened are
	// closed, so a normal return is always true.
	public static boolean copyFile(File src, File dst) throws IOException {
		if (!dst.exists()) {
			dst.createNewFile();
		}
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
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
	
	public static void copyUriToFile(Uri uri, File dst, Context context) throws IOException {
		// Streams the content behind uri into dst in 1 KB chunks, replacing whatever dst held
		// before.
		try (InputStream in = context.getContentResolver().openInputStream(uri);
		     OutputStream out = new FileOutputStream(dst)) {
	    byte[] buf = new byte[1024];
	    int len;
	    // The loop stops when read returns 0 or -1; both streams are closed also when an exception
	    // is thrown.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    out.flush();
		}
	}
	
	public static File createCameraFile(Context context) {
		String tempFolder = StoragePaths.getTempFolder(context);
		try {
			// Entries older than a day are swept before a new capture file is added, so the temp
			// folder does not grow with every photo. A sweep failure is only logged and does not
			// stop the file from being named.
			FileUtils.deleteOldFiles(new File(tempFolder));
		} catch (Exception ex) {
			ex.printStackTrace();	
		}
		
		File filePath = new File(tempFolder);
	    // mkdirs also creates missing parents and just returns false when the folder already
	    // exists, so its result is not checked.
	    filePath.mkdirs();
	    
	    // The pattern gives one-second resolution, so two captures within the same second get the
	    // same name.
	    String fileName = "Camera_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		// Only a path is returned; nothing is created on disk here.
		return new File(tempFolder, fileName);
	}
	
	
	  // Returns the File whether or not mkdirs succeeded, so callers cannot tell from the result
	  // that the folder could not be made.
	  public static File ensureDirectory(String filePath){
		  File existing = new File(filePath);
		  existing.mkdirs();
		  return existing;
	  }
	  
	  // Empties dir depth first but keeps dir itself. It returns false when any entry could not be
	  // deleted, yet still tries all the rest. A null listing, as for a plain file or an
	  // unreadable folder, counts as success.
	  public static boolean deleteContents(File dir) {
			Log.e("deleteContents", "delete: " + dir.getAbsolutePath());
	      File[] files = dir.listFiles();
	      boolean success = true;
	      if (files != null) {
	          for (File file : files) {
	              if (file.isDirectory()) {
	                  // Subfolders are emptied first because File.delete only removes empty
	                  // directories.
	                  success &= deleteContents(file);
	              }
	              if (!file.delete()) {
	    				Log.e("deleteContents", "Failed to delete " + file);
	                  success = false;
	              } 
	          }
	      }
	      return success;
	  }
	  
	  // Removes the direct children whose last change is more than 24 hours old and does nothing
	  // when the argument is not a directory. Subfolders are not descended into, so an old folder
	  // that is not empty stays, because its delete fails without an error.
	  public static void deleteOldFiles(File imagesDirectory) {
		  long timeNow = System.currentTimeMillis();
		  
	      if (imagesDirectory.isDirectory())
	      {
	            String[] children = imagesDirectory.list();
	            int childIndex = 0;
	            // 24*60*60*1000 is 86400000 ms, one day, which still fits in an int before it is
	            // widened to long.
	            long daySpan = 24*60*60*1000;
	            
	            while (childIndex < children.length) {
	            	// Each child has its own try so that one failing entry does not stop the
	            	// sweep.
	            	try {
	                  	File existing = new File(imagesDirectory, children[childIndex]);
	                	long timeSinceLastModified = timeNow - existing.lastModified();
	                    if (timeSinceLastModified > daySpan)
	                    {
	                    	existing.delete();    
	                    }
	            	} catch (Exception ex) {
	            		ex.printStackTrace();
	            	}
	            	childIndex++;
	            }
	            
	            
	      } 
	  }
	  
	  // Probes numbers upward from number, stopping below 10000, for the first prefix plus number
	  // plus extension not present in path. For example, when the counter is 7 and that name is
	  // taken, a free 8 is returned and 9 is stored for the given mode. When every number up to
	  // 9999 is taken, the timestamp name is returned and the counter is left unchanged.
	  private static String findFreeName(Context context, File path, long number, Constants.SaveMode mode, boolean png) {
			// The timestamp name is the fallback used when no free number is found.
			String candidateFullName = createTimestampName(context, png);
			String jpgExtension = ".jpg";	
			String pngExtension = ".png";	
			String extension;
					
			if (png) {
				extension = pngExtension;
			} else {
				extension = jpgExtension;
			}
			
		
			File[] filesInDir = path.listFiles();

			ArrayList<File> allFileList = new ArrayList<File>();
			Collections.addAll(allFileList, filesInDir);
			
			boolean foundEmptySlot = false;
			while (number < 10000) {
				String checkString = FileNameUtils.formatNumber(number);
				String checkName = getFilePrefix(context) + checkString + extension;

				File f = new File(path, checkName );
				if (!f.exists()) {
					foundEmptySlot = true;
					candidateFullName = checkName;
					break;
				} 
				number++;
			}
			
			if (foundEmptySlot) {
				if (mode == Constants.SaveMode.SAVE) {
					// The counter stores the slot after the one just used, so the next numbered
					// name starts past it.
					Preferences.setSaveCounter(context, (number+1));
				} else {
					Preferences.setSecondaryCounter(context, (number+1));
				}
                return candidateFullName;
			} else {
				return candidateFullName;
			}
		}
	

	/**
	 * Gets the user provided filename prefix
	 */
	public static String getFilePrefix(Context context) {
		// Falls back to the localized default when FileNameUtils.isEmpty reports the stored prefix
		// empty, and always appends an underscore, so a stored "trip" yields "trip_".
		String filePrefix = Preferences.getFilePrefix(context);
		if ( FileNameUtils.isEmpty(filePrefix) ) {
			filePrefix = context.getString(StringRes.default_prefix);
		}
		
		return filePrefix + "_";
		
	}
 
	
	// Any convention value other than 0, 1 or 2 yields null, so callers must handle a null name.
	// The folder is consulted only by the numbered and random conventions.
	public static String createOutputName(Context context, File folder, Constants.SaveMode mode, boolean png) {
		int nameConvention = Preferences.getNameConvention(context);
		// 0 = timestamp, 1 = numbered, 2 = random
		switch (nameConvention) {
			case 0:
				return createTimestampName(context, png);
			case 1:
				return createNumberedName(context, folder, mode, png); 
			case 2:
				return createRandomName(context, folder, png); 
		}
		
		return null;
	}

	// When the name built from the stored counter is free, it is returned without advancing the
	// counter; for example, with counter 5 and no file for 5, the name for 5 is returned and the
	// counter stays 5. Only a taken name leads to findFreeName, which starts at the counter plus
	// one and stores the new counter.
	private static String createNumberedName(Context context, File path, Constants.SaveMode mode, boolean png) {
		String jpgExtension = ".jpg";	
		String pngExtension = ".png";	
		String extension;
				
		if (png) {
			extension = pngExtension;
		} else {
			extension = jpgExtension;
		}
		
		File f;
		String fNameStr;
		long number;
		
		if (mode == Constants.SaveMode.SAVE) {
			number = Preferences.getSaveCounter(context);
		} else {
			number = Preferences.getSecondaryCounter(context);
		}
		
		String checkString = FileNameUtils.formatNumber(number);
		fNameStr = FileUtils.getFilePrefix(context) + checkString + extension;
		f = new File(path, fNameStr);

		if (f.exists()) {
			return findFreeName(context, path, (number+1), mode, png);
		} else {
			return fNameStr;
		}
	}
	
	// Returns null when the file cannot be opened or read. The separator starts empty, so nothing
	// comes before the first line, and a line ending at the very end of the file is not kept.
	public static String readFile(File file) {
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(file));	        
			String line;
			String separator = "";
		    while ((line = br.readLine()) != null) {
		        // readLine drops line endings, so the lines are joined again with "\n".
		        text.append(separator).append(line);
		        separator = FileNameUtils.String_newLine;
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			  if (br != null){
			   try {
			    br.close();
			   } 
			   catch (Exception ex) {
			    ex.printStackTrace();
			   }

			 }
		}
		
		return text.toString();
    }

	// Builds the prefix, 16 characters from FileNameUtils.randomString and the chosen extension;
	// the name is not reserved on disk.
	public static String createRandomName(Context context, File path, boolean png) {
		
		int maxLen = 16;
		String rndStr = FileNameUtils.randomString(maxLen);
		String newName;
		String jpgExtension = ".jpg";	
		String pngExtension = ".png";	
		
		newName = getFilePrefix(context) + rndStr;		
		
		if (png) {
			newName += pngExtension;
		} else {
			newName += jpgExtension;
			
		}
		
		for(int i=0; i<10000;i++) {
			File f = new File(path, newName);
			if (!f.exists()) {
				break;
			}
		}

		return newName;	
		
	}


	// Two calls within the same second give the same name, because the finest field is seconds.
	public static String createTimestampName(Context context, boolean png){
		// "HH" is the 24-hour clock, so morning and evening times give different names.
		String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());

		String jpgExtension = ".jpg";	
		String pngExtension = ".png";	
		String newName = getFilePrefix(context) + timeStamp;		
		
		if (png) {
			newName += pngExtension;
		} else {
			newName += jpgExtension;
			
		}

		return newName;
	}

	/**
     * Make a file and directory based on the url and file extension
     * @param imageUrl URL of the file to download
     * @param path Local data directory to download the file to
     * @param fileName name for the file
     * @param userAgentStr optional User-Agent header value
     */
    public static boolean downloadFile(String imageUrl, String path, String fileName, String userAgentStr) {

    	// Returns true only after the whole response body has been written to the file. Any
    	// failure, including a non-200 status, is logged and yields false, and may leave a partly
    	// written file behind.
    	FileOutputStream fileOutput = null;
    	InputStream inputStream = null;
    	HttpURLConnection connection = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
            	dir.mkdirs();
            }
            File file = new File(dir, fileName);
            // An existing file of that name is removed first, so old content is never mistaken for
            // a fresh download.
            if (file.exists()) {
          	  file.delete();
            	file = new File(dir, fileName);
            }
            
	        URL url = new URL(imageUrl);
	        
	        connection = (HttpURLConnection) url.openConnection();
	        // Waits up to 10 s to connect and up to 30 s for each read before the call throws.
	        connection.setConnectTimeout(10000);  
	        connection.setReadTimeout(30000); 
	        if (userAgentStr != null) {
		        connection.setRequestProperty("User-Agent", userAgentStr);
	        }
	        connection.connect();
	        int responseCode = connection.getResponseCode() ;
	        if (responseCode != HttpURLConnection.HTTP_OK) {
	            // Any status other than 200 goes to the catch, so for example 204 or 206 also
	            // counts as a failure.
	            throw new Exception("HTTP resonse code " + responseCode ) {};
	        }

	        inputStream = connection.getInputStream();
	        fileOutput = new FileOutputStream(file);
	
	        //Read the image bytes in chunks of 1024 bytes
	        byte[] buffer = new byte[1024];
	        int bufferLength = 0;
	
	        while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
	        	fileOutput.write(buffer, 0, bufferLength);
	        }
	        
	        // The finally block still runs before this value is returned, so the streams are
	        // closed and the connection released first.
	        return true;
        } catch(Exception e){
        	e.printStackTrace();
    		
    	} finally {
	    	try {
	    		// Only the streams that were opened are closed, then the connection is released.
	    		if (fileOutput != null) {
	    			fileOutput.flush();
	    			fileOutput.close();
	    		}
	    		if (inputStream != null) {
	    			inputStream.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} 
	    	if (connection != null) {
	    		connection.disconnect();
	    	}
    	}
        return false;
    }
    
    /**
     * Returns false when the file could not be written.
     */
    public static boolean writeFile(String text, File file) {
    	// Overwrites the file with text in the platform default charset. A failing close also
    	// counts as a failure, because FileWriter buffers and close writes out the rest of the
    	// text.
    	FileWriter fw = null;
    	boolean written = false;
    	try {
    		try {
            	fw = new FileWriter(file);
    	        fw.write(text);
    	        written = true;
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		} 
    	} finally {
    		if (fw != null) {
    			 try {
    				 fw.close();
			    } catch (IOException e) {
			            e.printStackTrace();
			            written = false;
			    }
    		}
    	}
    	return written;
    }    

}
