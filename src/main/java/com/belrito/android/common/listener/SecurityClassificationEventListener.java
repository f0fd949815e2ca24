/*
 * Four callbacks for a listener to implement; a modified level arrives as a string, while a failed
 * modification carries no detail.
 */
package com.belrito.android.common.listener;

/**
 * Security classification events from SecurityClassificationManager.
 */
public interface SecurityClassificationEventListener {
    void onSecurityClassificationUpdated();

    void onSecurityClassificationDisabled();

    void onSecurityClassificationLevelModified(String level);

    void onSecurityClassificationLevelModifyFailed();
}
