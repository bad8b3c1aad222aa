/*
 * A callback with one positive and one negative outcome, neither of which carries data.
 */
package com.welratec.btrackdriver.callback;

public interface ActionCallback {
    void onPositive();

    void onNegative();
}
