/*
 * Reports a tablet screen when the smallest width is at least 600dp.
 */
package com.bravano.vvportal.uidimension;

import com.bravano.vvportal.MyApplication;

public class DimensionTool {

    public static boolean isPad() {
        return MyApplication.instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
