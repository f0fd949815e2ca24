package com.welmelin.android.common.ui.setting;

import android.app.Activity;

/**
 * Target of the voice management row of CallSettingsActivity. That row is never listed, so the
 * screen has no content of its own.
 */
public class VoiceManageActivity extends Activity {
}
