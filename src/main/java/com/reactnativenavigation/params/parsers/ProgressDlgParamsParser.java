/*
 * Copies text, max and current from a Bundle into a ProgressDlgParams; a null bundle yields null
 * text and zeros.
 */
package com.reactnativenavigation.params.parsers;

import android.os.Bundle;

import com.reactnativenavigation.params.ProgressDlgParams;

public class ProgressDlgParamsParser extends Parser {

    public ProgressDlgParams parse(Bundle params) {
        ProgressDlgParams parsedParams = new ProgressDlgParams();
        if (params != null) {
            parsedParams.text = params.getString("text");
            // Absent keys read as 0 through Bundle.getInt.
            parsedParams.max = params.getInt("max");
            parsedParams.current = params.getInt("current");
        }
        return parsedParams;
    }
}
