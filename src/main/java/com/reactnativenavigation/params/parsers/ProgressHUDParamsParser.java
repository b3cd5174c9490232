/*
 * Builds ProgressHUDParams from a Bundle whose "tag" sits at the top level and whose appearance
 * sits in a nested "style" bundle. With a style, each field is read with its own default and the
 * method returns early. Without params or without style, the shared tail sets model "none",
 * Center, BlockAllTouches and zero sizes, while the insets keep their defaults of 20.
 */
package com.reactnativenavigation.params.parsers;

import android.os.Bundle;

import com.reactnativenavigation.params.ProgressHUDParams;

public class ProgressHUDParamsParser extends Parser {
    public ProgressHUDParams parse(Bundle params) {
        ProgressHUDParams parsedParams = new ProgressHUDParams();
        if (params != null) {
            parsedParams.tag = params.getInt("tag", 0);
            Bundle style = params.getBundle("style");
            if (style != null) {
                parsedParams.position = ProgressHUDParams.Position.fromInt(style.getInt("position", 0));
                parsedParams.model = style.getString("model", "indicator");
                parsedParams.text = style.getString("text");
                parsedParams.fontFamily = style.getString("fontFamily");
                // Sizes arrive as ints and are widened to float; a missing fontSize gives 14.0f,
                // and a missing cornerRadius gives 0f.
                parsedParams.fontSize = 1.0f*style.getInt("fontSize", 14);
                parsedParams.cornerRadius = 1.0f*style.getInt("cornerRadius", 0);
                parsedParams.interactionType = ProgressHUDParams.InteractionType.fromInt(style.getInt("interactionType", 0));
                // Insets are looked up in params itself, not in style, but only when style exists.
                // Each key must be a numeric index from 0 to 3: key "2" holding 8.0 sets
                // contentInsets[2] to 8f, while "4" or "top" throws.
                Bundle contentInsets = params.getBundle("contentInsets");
                if (contentInsets != null) {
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
                return parsedParams;
            }
        } else {
            // A null bundle gets tag 0; when params exists without style, the tag read above is
            // kept.
            parsedParams.tag = 0;
        }
        // No params or no style: fall back to an invisible HUD
        parsedParams.position = ProgressHUDParams.Position.fromInt(0);
        parsedParams.model = "none";
        parsedParams.text = null;
        parsedParams.fontFamily = null;
        parsedParams.fontSize = 1.0f*0;
        parsedParams.cornerRadius = 1.0f*0;
        parsedParams.interactionType = ProgressHUDParams.InteractionType.fromInt(0);
        return parsedParams;
    }
}
