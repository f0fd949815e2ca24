package com.belrito.android.xsilibrary.core;

/**
 * The answer to the agent unavailable codes request. Nothing reads the codes, so none are kept.
 */
public class CallCenterUnavailableCodesData {
}
