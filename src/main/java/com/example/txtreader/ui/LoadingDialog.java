/*
 * Shows a modal dialog holding only an indeterminate ProgressBar; with cancelling turned off, back
 * presses and outside touches leave it open, so code must dismiss it.
 */
package com.example.txtreader.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Modal dialog that shows only an indeterminate progress indicator.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
        setCancelable(false);
    }
}
