/*
 * Carries toast settings: position, text, font, corner radius, and four-value content and margin
 * insets that default to 20 each.
 */
package com.reactnativenavigation.params;

public class ToastParams {
    public enum Position {
        Center, TopLeft, TopCenter, TopRight,
        CenterLeft, CenterRight,
        BottomLeft, BottomCenter, BottomRight;

        /**
         * Value n from 0 to 8 gives the constant with ordinal n; for example, 5 gives CenterRight.
         * Any other value falls back to Center.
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

    public Position position;
    public String text;
    public String fontFamily;
    public float fontSize;
    public float cornerRadius;
    /**
     * Four slots each; ToastParamsParser replaces only the indices given in the bundle.
     */
    public float[] contentInsets = new float[] { 20, 20, 20, 20 };
    public float[] marginInsets = new float[] { 20, 20, 20, 20 };
}
