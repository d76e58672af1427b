/*
 * Builds an AlertDialog holding one EditText with OK and Cancel buttons, both of which report back
 * to this class's own onClick. OK passes the typed text to the subclass's validateInput. Every
 * other button goes through dismissDialog, which a subclass may override. After construction,
 * callers call create() or show() as with any Builder.
 */
package com.alnorel.wordfindlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class InputDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private final EditText input;

    public InputDialog(Context context, int title, int message) {
        super(context);
        setTitle(title);
        setMessage(message);
        input = new EditText(context);
        setView(input);
        // Focus is requested before any dialog exists, so the text field is the focused view once
        // the dialog is built.
        input.requestFocus();
        setPositiveButton(com.alnorel.wordfindlib.R.string.ok, this);
        setNegativeButton(R.string.cancel, this);
    }

    /* override this to dimiss or not */
    public void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // The text is read only when OK is pressed, and dismiss() is called here only when
            // validateInput returns true.
            if (validateInput(input.getText().toString())) {
                dialog.dismiss();
            }
        } else {
            // Cancel, and any button other than OK, is routed through the overridable
            // dismissDialog instead of calling dismiss() directly.
            dismissDialog(dialog);
        }
    }

    /* override this to validate input */
    public abstract boolean validateInput(String input);
}
