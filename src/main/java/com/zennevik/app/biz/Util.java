/*
 * Small UI helpers: long toasts for messages and errors, and a dialog that shows the credit help
 * text.
 */
package com.zennevik.app.biz;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.zennevik.app.beta.R;

public class Util {

    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, Exception e) {
        // An exception with no message shows as "Failed - null".
        showMessage(context, "Failed - " + e.getMessage());
    }

    public static void showCreditHelp(Context context) {
        // The null listener means the OK button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.credit_help)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
