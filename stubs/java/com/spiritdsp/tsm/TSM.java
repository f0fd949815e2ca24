package com.spiritdsp.tsm;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * Stand-in for the video engine's TSM (not available): the native media stand-in renders no video,
 * so the video view is a plain SurfaceView.
 */
public class TSM {

    TSM() {
    }

    public View createVideoView(Context context) {
        return new SurfaceView(context);
    }
}
