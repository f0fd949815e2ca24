package com.spiritdsp.tsm;

import android.app.Activity;

/**
 * Stand-in for the video engine's TSM factory (not available).
 */
public class TSM_factory {

    public static TSM createTSM(Activity activity) {
        return new TSM();
    }
}
