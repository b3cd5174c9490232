/*
 * Builds ToastParams from a flat Bundle, reading position, text, font, corner radius and inset
 * overrides; a null bundle gives Center, null strings and zero sizes.
 */
package com.reactnativenavigation.params.parsers;

import android.os.Bundle;

import com.reactnativenavigation.params.ToastParams;

public class ToastParamsParser extends Parser {
    public ToastParams parse(Bundle params) {
        ToastParams parsedParams = new ToastParams();
        if (params != null) {
            parsedParams.position = ToastParams.Position.fromInt(params.getInt("position", 0));
            parsedParams.text = params.getString("text");
            parsedParams.fontFamily = params.getString("fontFamily");
            // A bundle without fontSize yields 14.0f, while a null bundle yields 0f below.
            parsedParams.fontSize = 1.0f*params.getInt("fontSize", 14);
            parsedParams.cornerRadius = 1.0f*params.getInt("cornerRadius", 0);
            Bundle contentInsets = params.getBundle("contentInsets");
            if (contentInsets != null) {
                // Keys must be "0" to "3" holding doubles. Other numeric keys throw
                // ArrayIndexOutOfBoundsException and non-numeric ones throw NumberFormatException,
                // and slots that are not given stay at 20.
                for(String key : contentInsets.keySet()) {
                    parsedParams.contentInsets[Integer.parseInt(key)] = (float)contentInsets.getDouble(key);
                }
            }
            Bundle marginInsets = params.getBundle("marginInsets");
            if (marginInsets != null) {
                for(String key : marginInsets.keySet()) {
                    parsedParams.marginInsets[Integer.parseInt(key)] = (float)marginInsets.getDouble(key);
                }
            }
        } else {
            // Insets keep their defaults of 20 on this path.
            parsedParams.position = ToastParams.Position.fromInt(0);
            parsedParams.text = null;
            parsedParams.fontFamily = null;
            parsedParams.fontSize = 1.0f*0;
            parsedParams.cornerRadius = 1.0f*0;
        }
        return parsedParams;
    }

}
