/*
 * Holds two style resource ids, set once in the static initializer.
 */
package app.resources;

public abstract class StyleIds {

    public static final int dialogThemeId;

    public static final int themeId;

    static {
        themeId = 2132017686;
        dialogThemeId = 2132018046;
    }
}
