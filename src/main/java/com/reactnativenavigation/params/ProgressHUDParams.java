/*
 * Carries the settings for a progress HUD: position, text and font, corner radius, display model,
 * touch handling, and four-value content and margin insets that start at 20 each.
 */
package com.reactnativenavigation.params;

public class ProgressHUDParams {
    public enum Position {
        Center, TopLeft, TopCenter, TopRight,
        CenterLeft, CenterRight,
        BottomLeft, BottomCenter, BottomRight;

        /**
         * Maps 1 to 8 onto the constants in declaration order, so value n gives the constant with
         * ordinal n; 0 and any out-of-range value give Center instead of throwing.
         */
        public static Position fromInt(int value) {
            switch (value) {
                case 1:
                    return TopLeft;
                case 2:
                    return TopCenter;
                case 3:
                    return TopRight;
                case 4:
                    return CenterLeft;
                case 5:
                    return CenterRight;
                case 6:
                    return BottomLeft;
                case 7:
                    return BottomCenter;
                case 8:
                    return BottomRight;
                case 0:
                default:
                    return Center;
            }
        }
    }

    public enum InteractionType {
        BlockAllTouches, BlockTouchesOnHUDView, BlockNoTouches;

        /**
         * Same scheme: 1 gives BlockTouchesOnHUDView, 2 gives BlockNoTouches, and anything else
         * gives BlockAllTouches.
         */
        public static InteractionType fromInt(int value) {
            switch (value) {
                case 1:
                    return BlockTouchesOnHUDView;
                case 2:
                    return BlockNoTouches;
                case 0:
                default:
                    return BlockAllTouches;
            }
        }
    }

    public int tag;
    public Position position;
    public String text;
    public String fontFamily;
    public float fontSize;
    public float cornerRadius;
    public String model;
    public InteractionType interactionType;
    /**
     * Parsers overwrite single entries by index 0 to 3, and entries that are not supplied keep 20.
     */
    public float[] contentInsets = new float[]{20, 20, 20, 20};
    public float[] marginInsets = new float[]{20, 20, 20, 20};
}
