package com.ssd.utils.info;

import android.content.Context;
import android.content.res.Configuration;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * A tablet is a device whose smallest screen side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a device is a tablet in both
        // orientations or in neither.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * One of Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
