/*
 * Holds the text and the current and maximum progress values for a progress dialog.
 */
package com.reactnativenavigation.params;

public class ProgressDlgParams {
    public String text;
    public int max;
    public int current;
}
