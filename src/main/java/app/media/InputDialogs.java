/*
 * Edits the stored file-name prefix through a dialog. OK passes the text to handleInput, which
 * rejects text containing a character from FileNameUtils.INVALID_CHARS or longer than 30
 * characters. A rejection shows an error dialog whose OK reopens the editor with the rejected
 * text. Accepted text goes to saveInput, which cleans, trims and stores it, and the reset button
 * stores null the same way. The listener's onDone runs only after such a store.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import res.LayoutIds;
import res.StringRes;
import res.ViewIds;

public abstract class InputDialogs {

	/**
	 * Called once a prefix has been stored or reset, never on cancel and never while the input is
	 * being rejected.
	 */
	public static interface Callback {
		void onDone();
	}

	private static void handleInput(final Activity activity, Callback listener, String input) {
		// The checks run in order, so text that both holds an illegal character and is too long
		// only gets the illegal-character message. The 30-character limit applies to the raw text,
		// before cleaning and trimming.
		int illegalCharIndex = FileNameUtils.indexOfInvalidChar(input);
		if (illegalCharIndex > -1) {
			showIllegalCharsDialog(activity, listener, input);
		} else if (input.length() > 30) {
			showTooLongDialog(activity, listener, input);
		} else {
			saveInput(activity, listener, input);
		}
		
		
	}
	
	private static void saveInput(final Activity activity, Callback listener, String input) {
		// Text that is empty after cleaning and trimming is stored as null, the same value the
		// reset button stores.
		if (input != null) {
			String newPrefix = FileNameUtils.cleanName(input);
			newPrefix = newPrefix.trim();
			input = newPrefix;
			if (input.length() == 0) {
				input = null;
			}
		}

		Preferences.setFilePrefix(activity, input);
		listener.onDone();
	}
	

	private static void showTooLongDialog(final Activity activity, final Callback listener, final String input) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The limit 30 is written into the message as a literal and must be kept in step with the
		// check in handleInput.
		builder.setMessage(activity.getString(StringRes.name_too_long_start) + " 30 " + activity.getString(StringRes.name_too_long_end));
        AlertDialog dlg = builder.create();    
        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(StringRes.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Reopens the editor with the rejected text, so the user can correct it
                    	// instead of typing it again.
                    	InputDialogs.showEditDialog(activity, input, listener);
                    }
                });					
        
        dlg.show();
	}
	

	protected static void showIllegalCharsDialog(final Activity activity, final Callback listener, final String input) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		String content = activity.getString(StringRes.illegal_characters);
		// Lists every character from FileNameUtils.INVALID_CHARS, separated by spaces, after the
		// localized heading.
		for (int i=0; i<FileNameUtils.INVALID_CHARS.length; i++) {
			// The content is built by appending one character at a time.
			content += " " + FileNameUtils.INVALID_CHARS[i];
		}
		builder.setMessage(content);
        AlertDialog dlg = builder.create();    
        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(StringRes.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	InputDialogs.showEditDialog(activity, input, listener);
                    }
                });					
        
        dlg.show();
	}

    /**
     * A non-null prefill wins over the stored prefix. With a null prefill, the stored prefix is
     * shown when it is not empty. Cancel only dismisses the dialog, without calling the listener.
     */
    public static void showEditDialog(final Activity activity, String prefill, final Callback listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getString(StringRes.file_prefix));
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated without a parent because the dialog supplies its own container
        // through setView.
        View v = inflater.inflate(LayoutIds.dialog_file_prefix, null);
        final EditText editText = (EditText) v.findViewById(ViewIds.file_prefix_edit);
        alertDialog.setView(v);
        
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(StringRes.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                		String s = editText.getText().toString();
                		handleInput(activity, listener, s);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(StringRes.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getString(StringRes.reset),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                		saveInput(activity, listener, null);
                    }
                });					

        if (prefill != null) {
            editText.setText(prefill);
        } else {
        	String oldFilePrefix = Preferences.getFilePrefix(activity);
        	if (!FileNameUtils.isEmpty(oldFilePrefix)) {
        		editText.setText(oldFilePrefix);
        	}
        }
        
        alertDialog.show();
    	
    }


}
