/*
 * Background thread that makes sure a file exists in a target directory and reports its path to a
 * SelectionListener. If the file is already present, its path is reported at once. Otherwise the
 * file is fetched with FileUtils.downloadFile, and the listener learns of success or failure. The
 * force flag is passed to the listener unchanged.
 */
package app.colorpicker;

import android.util.Log;

import app.media.FileUtils;

import java.io.File;

import sticker.SelectionListener;

public class DownloadTask extends Thread {

	private File targetDir;
	private String fileName;
	private SelectionListener callback;
	private final boolean force;
	private String url;

	public DownloadTask(SelectionListener callback, File targetDir,
			String fileName, String url, boolean force) {
		Log.i("ZomboDownloadThread", "new ZomboDownloadThread");
		this.callback = callback;
		this.targetDir = targetDir;
		this.fileName = fileName;
		this.url = url;
		this.force = force;
	}

	/**
	 * Deletion runs on its own thread so that run can finish without waiting for the file system.
	 */
	private void deleteFileAsync(final File target) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (target != null) {
						if (target.exists()) {
							target.delete();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public void run() {
		Log.i("ZomboDownloadThread", "run()");
		File file = new File(targetDir, fileName);
		if (file.exists()) {
			if (callback != null) {
				callback.onSelectionChanged(file.getAbsolutePath(), force, false);
			}
		}else{
			boolean success = FileUtils.downloadFile(url, targetDir.getAbsolutePath(), fileName, null);
	
			// Without a callback nothing is reported, and a failed download is not deleted either.
			if (callback != null) {
				if (success) {
					callback.onSelectionChanged(file.getAbsolutePath(), force, false);
					
				} else {
					// Report the failure and remove any partial download
					callback.onSelectionChanged(null, force, true);
					deleteFileAsync(file);
				}
			}
		}
	}

	public void setCallback(SelectionListener callback) {
		this.callback = callback;
	}

}
