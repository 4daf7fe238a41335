/*
 * Shows text as a short Toast. Callers post it to the UI thread, as showStoreError does.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.widget.Toast;

public class ToastWorker {

    public static void showNoImgToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
