/*
 * Maps an integer permission code to a level and to the colour string used as the actions of a
 * service permission; NONE has no colour string.
 */
package com.brarorex.embedded.fb.accounting;

/**
 * Feature permissions.
 */
public enum Permission {

    NONE(0, null),
    MONOCHROME(1, "monochrome"),
    COLOR(2, "fullColor,limitedColor"),
    FULL_ACCESS(3, "*"),
    LIMITED_COLOR(4, "limitedColor"),
    FULL_COLOR(5, "fullColor");

    public final int permission;
    public final String color;

    Permission(int permission, String color) {
        this.permission = permission;
        this.color = color;
    }

    /**
     * Searches the constants in order; an unknown code such as 7 or -1 falls back to NONE instead
     * of failing.
     */
    public static Permission fromPermission(int permission) {
        for (Permission p : values()) {
            if (p.permission == permission) {
                return p;
            }
        }
        return NONE;
    }
}
