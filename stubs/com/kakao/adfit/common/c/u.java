// Stand-in for the ad SDK's logger, which no registry serves: d logs its formatted message.
package com.kakao.adfit.common.c;

import android.util.Log;

public class u {
    private static final String TAG = "AdFit";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
