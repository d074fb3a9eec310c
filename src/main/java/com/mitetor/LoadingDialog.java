/*
 * A modal spinner the user can't dismiss.
 */
package com.mitetor;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Shown while the SDK waits for its server.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        // Back presses and outside touches don't close it, so its owner must dismiss it.
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
