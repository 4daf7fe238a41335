package com.bravano.vvportal.tools;

import android.widget.TextView;

public class TextTool {

    /**
     * A null text clears the view.
     */
    public static void setText(TextView textView, String text) {
        textView.setText(text == null ? "" : text);
    }
}
