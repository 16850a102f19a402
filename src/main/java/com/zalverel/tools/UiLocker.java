/*
 * Two no-argument callbacks, lockUI and unlockUI; each implementer defines what they do.
 */
package com.zalverel.tools;

public interface UiLocker {
    void lockUI();

    void unlockUI();
}
