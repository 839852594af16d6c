/*
 * Displays an image received as a Uri under "EXTRA_URI" and lets the user save it as a named PNG
 * in the save directory or share a copy from the share directory. The screen stays valid for one
 * hour from startTime, which survives recreation through the saved state. onStart loads the
 * preview once while the screen is valid, and onResume leaves through ActivityHelper.restartSmart
 * after the hour has passed. Tapping save or share records selectedAction, which then runs
 * directly on Android S and later, or below that once storage permission is present or has been
 * granted. Saving passes through showSaveDialog, saveNamedPng, optional unique-name or overwrite
 * handling and saveNamed, then savePngFile copies on a worker thread; workers report back with
 * runOnUiThread using this class's own progress dialog field, separate from the base class's.
 */
package com.obletix.ui;

import analytics.AnalyticsLogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import app.combine.CombineItem;
import app.image.BitmapUtils;

import app.media.Constants;
import app.media.DialogHelper;
import app.media.FileNameUtils;
import app.media.FileUtils;
import app.media.MediaScanHelper;
import app.media.PermissionHelper;
import app.media.ActivityHelper;

import com.obletix.view.ChessBoardView;
import com.obletix.imagecombinersource.FileSharer;

import res.LayoutIds;
import res.MenuIds;
import res.StringRes;
import res.ViewIds;

import storage.StoragePaths;

import java.io.File;

public class ShareSavePngActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in initState and cleared by the first valid onStart, so the preview is decoded once per
	 * instance rather than on every restart.
	 */
	private boolean loadPending;
	private Uri sourceUri;
	/**
	 * 0 means save and 1 means share; the value is kept in a field so the permission result
	 * callback can resume the same action.
	 */
	private int selectedAction;
	/**
	 * Wall-clock milliseconds at first creation; isStillValid measures the one-hour limit from
	 * this value.
	 */
	private long startTime = 0;
	private ProgressDialog progressDialog;

	private LinearLayout saveOption;
	private LinearLayout shareOption;

	private ImageView imageView;

	/**
	 * Self reference used as the Context inside the anonymous classes below.
	 */
	private ShareSavePngActivity activity;

	private int colorPairIndex = 0;

	private ChessBoardView chessBoardView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsLogger.getFirebaseAnalytics(this);

		this.activity = this;
		initWindow();
		setContentView(LayoutIds.activity_share_save_png);

		initState(savedInstanceState);
		initViews();
		initBannerAd();
	}

	private void initState(Bundle savedInstanceState) {
		loadPending = true;
		sourceUri = getIntent().getParcelableExtra("EXTRA_URI");
		selectedAction = 0;
		startTime = System.currentTimeMillis();
		// A missing key reads as 0 from getLong, and only a positive value replaces the fresh
		// time, so a first launch keeps System.currentTimeMillis.
		if (savedInstanceState != null) {
			long savedStartTime = savedInstanceState
					.getLong(STATE_START_TIME);
			if (savedStartTime > 0) {
				this.startTime = savedStartTime;
			}
		}
	}

	private void initViews() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(StringRes.share_png);
		}

		this.imageView = findViewById(ViewIds.imageView);

		this.saveOption = findViewById(ViewIds.cell_save);
		this.shareOption = findViewById(ViewIds.cell_share);
		saveOption.setOnClickListener(this);
		shareOption.setOnClickListener(this);

		this.chessBoardView = findViewById(ViewIds.ChessBoard);
	}

	/**
	 * Decodes off the UI thread and hands the bitmap back through runIfAlive, so nothing is posted
	 * once the activity is destroyed.
	 */
	private void loadPreview() {
		if (sourceUri != null) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					int maxSize = 2048;
					final Bitmap bitmap = BitmapUtils.decodeSampledUri(
							activity, sourceUri, maxSize);
					runIfAlive(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			});
			th.start();
		} else {
			// Without a source there is nothing to show, so the error dialog's OK finishes the
			// activity.
			showLoadError();
		}
	}

	private void showLoadError() {
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				AlertDialog theAlertDialog = ad.create();
				theAlertDialog.setMessage(getString(StringRes.generic_error));
				theAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(StringRes.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								activity.finish();
							}
						});
				theAlertDialog.show();

			}
		});
	}

	/**
	 * Copies the source into the share directory under a generated name and then shows it through
	 * FileSharer.sharePictureViaProvider; any exception ends in an error toast.
	 */
	private void shareImage() {
		showProgress();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					String shareDirPath = StoragePaths
							.getShareDirectory(activity);
					File shareDir = new File(shareDirPath);
					shareDir.mkdirs();
					final String fileOutputName = FileUtils.createOutputName(
							activity, shareDir, Constants.SaveMode.SHARE, true);

					FileUtils.deleteOldFiles(shareDir);

					final File theFile = new File(shareDirPath, fileOutputName);
					FileUtils.copyUriToFile(sourceUri, theFile, activity);

					// The progress dialog is hidden before the share UI is posted to the UI
					// thread.
					hideProgress();

					CombineItem.savedOrShared = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (theFile != null) {
								FileSharer.sharePictureViaProvider(activity, null,
										fileOutputName, true);
							} else {
								Toast toast = Toast.makeText(activity,
										StringRes.generic_error,
										Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					});
				} catch (Exception e) {
					// Any failure in directory setup, naming or copying ends here, with the dialog
					// hidden and a centered error toast.
					e.printStackTrace();
					hideProgress();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(activity,
									StringRes.generic_error, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}
			}
		});
		th.start();
	}

	private static final String STATE_START_TIME = "STATE_START_TIME";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("ShareSavePngActivity", "onSaveInstanceState");
		// Keeps the start time across recreation, so rotating or returning does not restart the
		// one-hour window.
		outState.putLong(STATE_START_TIME, startTime);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning to a screen older than an hour leaves it instead
		// of staying.
		if (!isStillValid()) {
			leaveActivity();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isStillValid()) {
			if (loadPending) {
				loadPending = false;
				loadPreview();
				hideProgress();
			}
		}
	}

	/**
	 * True while elapsed time is at most 3,600,000 ms. A start 3,700,000 ms ago exceeds maxTime
	 * and gives false, while a clock set backwards gives a negative duration and stays true.
	 */
	private boolean isStillValid() {
		long duration = System.currentTimeMillis() - startTime;
		long maxTime = 1_000 * 60 * 60;// 1 hour

		if (duration > maxTime) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Flips between index 0 and 1, then invalidates the board so it redraws with the new index.
	 */
	private void toggleColorPair() {
		if (colorPairIndex == 0) {
			colorPairIndex = 1;
		} else {
			colorPairIndex = 0;
		}
		chessBoardView.setColorPairIndex(colorPairIndex);
		chessBoardView.invalidate();
	}

	/**
	 * Looks for the name plus ".png" in the save directory, creating that directory as a side
	 * effect.
	 */
	protected boolean fileExists(String fileOutputName) {
		String outputFilePath = StoragePaths.getSaveDirectory(activity);
		File saveDir = new File(outputFilePath);
		saveDir.mkdirs();

		File newFile = new File(outputFilePath, fileOutputName + ".png");

		if (newFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.share_png, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home is consumed here; accept and color change still fall through to the superclass
		// result.
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == ViewIds.action_accept) {
			showConfirmDialog();
		} else if (itemId == ViewIds.action_colorchange) {
			toggleColorPair();
		}
		return super.onOptionsItemSelected(item);
	}

	private void leaveActivity() {
		ActivityHelper.restartSmart(this);
	}

	/**
	 * The positive button leaves the screen through restartSmart; the negative button has no
	 * listener and only closes the dialog.
	 */
	private void showConfirmDialog() {
		String alertMessage = getString(StringRes.pick_color_confirm);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(alertMessage);
		alertDialog.setPositiveButton(StringRes.use_colors,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						leaveActivity();
					}
				});
		alertDialog.setNegativeButton(StringRes.change_name, null);
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE:
			// An empty result array counts as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Both outcomes wait 200 ms on a worker thread and then act on the UI thread.
				Thread th = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(200);
							runOnUiThread(new Runnable() {
								public void run() {
									performSelectedAction();
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
				th.start();
			} else {
				Thread th = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(200);
							runOnUiThread(new Runnable() {
								public void run() {
									// The rationale check chooses between PermissionHelper's
									// denial message and its settings prompt.
									if (PermissionHelper.shouldShowRationale(activity)) {
										PermissionHelper.showPermissionDenied(activity,
												getString(StringRes.ask_permission_storage),
												false);
									} else {
										PermissionHelper.showSettingsPrompt(activity,
												getString(StringRes.ask_permission_storage),
												null);
									}
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
				th.start();
			}
			break;
		default:
		}
	}

	protected void showInvalidNameDialog(final String fileOutputName) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		String invalidNameMessage = getString(StringRes.invalid_name);
		// Appends each entry of INVALID_CHARS to the message, each preceded by a single space.
		for (int t = 0; t < FileNameUtils.INVALID_CHARS.length; t++) {
			invalidNameMessage += " " + FileNameUtils.INVALID_CHARS[t];
		}
		alertDialog.setMessage(invalidNameMessage);
		AlertDialog theAlertDialog = alertDialog.create();
		theAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(StringRes.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Reopens the name dialog prefilled with the rejected name so the user can
						// edit it.
						showSaveDialog(fileOutputName);
					}
				});
		theAlertDialog.show();
	}

	/**
	 * The positive button saves under the same name, the neutral button does nothing, and the
	 * negative button reopens the name dialog with that name.
	 */
	protected void showOverwriteDialog(final String fileOutputName) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(StringRes.overwrite_file));
		alertDialog.setMessage(getString(StringRes.filename) + fileOutputName
				+ getString(StringRes.already_exists));
		AlertDialog theAlertDialog = alertDialog.create();
		theAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(StringRes.use_colors),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						savePngFile(fileOutputName);
					}
				});
		theAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				getString(StringRes.cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		theAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(StringRes.change_name),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						showSaveDialog(fileOutputName);
					}
				});

		theAlertDialog.show();
	}

	private void checkStoragePermission() {
		// From Android S on no runtime storage permission is requested; below that, a missing
		// permission defers the action to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			performSelectedAction();
		} else {
			boolean hasStoragePermission = PermissionHelper.hasStoragePermission(activity);
			if(hasStoragePermission) {
				performSelectedAction();
			} else {
				PermissionHelper.requestStoragePermission(activity, getString(StringRes.ask_permission_storage), false);
			}
		}
	}

	private void performSelectedAction() {
		// Any value other than 0 or 1 does nothing.
		if (selectedAction == 0) {
			showSaveDialog(null);
		} else if (selectedAction == 1) {
			shareImage();
		}
	}

	private void savePngFile(final String fileOutputName) {
		showProgress();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String outputFilePath = StoragePaths.getSaveDirectory(activity);
					File saveDir = new File(outputFilePath);
					saveDir.mkdirs();
					// Built from the same name plus ".png" that fileExists checks.
					final File newFile = new File(outputFilePath, fileOutputName + ".png");

					FileUtils.copyUriToFile(sourceUri, newFile, activity);

					hideProgress();

					// Set only after the copy returned without throwing.
					CombineItem.savedOrShared = true;
					runOnUiThread(new Runnable() {
						public void run() {
							// On success the new file is handed to MediaScanHelper and a toast
							// names the save directory.
							new MediaScanHelper(activity, newFile);
							String message = getString(StringRes.saved_to);
							message += " " + saveDir.getAbsolutePath();
							Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				} catch (Exception ex) {
					// Any exception hides the dialog and shows the cannotSavePNG message instead
					// of the toast.
					ex.printStackTrace();
					hideProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							String errorMessage = getString(StringRes.cannotSavePNG);
							DialogHelper.showMessage(errorMessage, activity);
						}
					});
				}

			}
		});
		th.start();

	}

	private void saveNamedPng(EditText input) {
		String enteredName = input.getText().toString();
		// The existence check runs on the sanitized name, which is also the name passed on to be
		// saved.
		String fileOutputName = FileNameUtils.sanitizeName(enteredName);
		boolean fileExists = fileExists(fileOutputName);

		// From Android Q an existing name gets a numbered variant from makeUniqueName; earlier
		// versions ask through the overwrite dialog.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// in Android 10 we never overwrite files.
			if (fileExists) {
				String newFilename = makeUniqueName(fileOutputName);
				saveNamed(newFilename);
			} else {
				saveNamed(fileOutputName);
			}
		} else {
			if (fileExists) {
				showOverwriteDialog(fileOutputName);
			} else {
				saveNamed(fileOutputName);
			}

		}
		// The keyboard is hidden whichever branch ran, including when another dialog was opened.
		DialogHelper.hideKeyboard(activity, input);
	}

	private void saveNamed(String fileOutputName) {
		int invalidNameIndex = FileNameUtils.indexOfInvalidChar(fileOutputName);
		// indexOfInvalidChar yields -1 when no invalid character is found, so any other index
		// routes back through the invalid-name dialog.
		if (invalidNameIndex > -1) {
			showInvalidNameDialog(fileOutputName);
		} else {
			savePngFile(fileOutputName);
		}
	}

	/**
	 * Picks name(N) for the first N from 1 up to 998 with no existing file. A name already ending
	 * in "(N)", such as "cat(3)", starts at 4 and yields "cat(4)".
	 */
	private String makeUniqueName(String fileName) {
		// Timestamped fallback, returned when every number from start to 998 is taken.
		String fileOutputName = fileName + "_" + FileNameUtils.makeTimeStampPlus();
		try {
			int openParen = fileName.indexOf("(");
			int closeParen = fileName.indexOf(")");

			int start = 1;
			// The suffix is parsed only when "(" has at least two characters before it and ")" is
			// the last character. "a(2)" fails the first test and becomes "a(2)(1)", while "ab(x)"
			// passes but fails parsing, keeps its name and becomes "ab(x)(1)".
			if (closeParen > 2 && openParen > 1 && (openParen < closeParen)
					&& (closeParen == fileName.length() - 1)) {
				String number = fileName.substring(openParen + 1, closeParen);
				try {
					start = Integer.parseInt(number) + 1;
					fileName = fileName.substring(0, openParen);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}

			// The loop ends at 998, so a parsed start of 999 or more skips it and the fallback is
			// returned.
			for (int i = start; i < 999; i++) {
				fileOutputName = fileName + "(" + i + ")";
				boolean exists = fileExists(fileOutputName);
				if (!exists) {
					return fileOutputName;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// By this point fileName may already have its suffix cut, so this fallback can differ
			// from the first one.
			fileOutputName = fileName + "_" + FileNameUtils.makeTimeStampPlus();
		}
		return fileOutputName;
	}

	protected void showSaveDialog(String defaultEntry) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		String dialogHeading = getString(StringRes.layer_file_name);
		alertDialog.setTitle(dialogHeading);
		alertDialog.setMessage(getString(StringRes.enter_file_name));
		LayoutInflater inflater = getLayoutInflater();
		View inflatedView = inflater.inflate(LayoutIds.create_layer_dialog, null);
		final EditText input = inflatedView.findViewById(ViewIds.newlayer_edittext);

		// With no default, the field is prefilled with a generated save name without its
		// extension; callers reopening after an error pass the earlier name instead.
		if (defaultEntry == null) {
			String outputFilePath = StoragePaths.getSaveDirectory(activity);
			File saveDir = new File(outputFilePath);
			saveDir.mkdirs();
			String outputFileName = FileUtils.createOutputName(this, saveDir, Constants.SaveMode.SAVE, true);
			outputFileName = FileNameUtils.stripExtension(outputFileName);
			input.setText(outputFileName);
		} else {
			input.setText(defaultEntry);
		}

		alertDialog.setView(inflatedView);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(StringRes.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK starts the save flow with whatever text the field holds.
						saveNamedPng(input);
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(StringRes.cancel_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DialogHelper.hideKeyboard(activity, input);
					}
				});

		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		// The action is recorded before the permission check so it can be resumed after a
		// permission prompt.
		if (v.equals(saveOption)) {
			selectedAction = 0;
			checkStoragePermission();
		} else if (v.equals(shareOption)) {
			selectedAction = 1;
			checkStoragePermission();
		}
	}

	private void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only one dialog exists at a time, and touching outside does not dismiss it. Back
				// cancels it, and the cancel listener clears the field so a later showProgress
				// builds a new dialog.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(getString(StringRes.loading));
					progressDialog.setCancelable(true);
					progressDialog
							.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									progressDialog = null;
								}
							});
					progressDialog.show();
				}
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Skips dismissal once the activity is destroyed, since workers may finish after
				// the screen is gone.
				if (!isDestroyed()) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		});
	}

}
