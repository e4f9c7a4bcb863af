/*
 * Static helpers that look up theme attributes. They find the style an attribute names, build a
 * copy of the current theme with a style layered on, and read text, dimmed and arbitrary colours,
 * with black as the fallback. obtainTheme's result is what getTextColor and getDimmedColor are
 * meant to read.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and from the themes it points to.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style an attribute of the current theme points to, or 0 when it is not set.
     */
    public static int resolveThemeResId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // Passing resolveRefs as true follows attribute references down to the final resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /**
     * The current theme with the style applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, @StyleRes int style) {
        // Copying into a fresh theme means applying the style never alters the context's own
        // theme. Passing force as true lets the style override attributes that are already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Black is used when the theme sets no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The colour as the theme shows a control that is switched off: faded to its disabled alpha.
     */
    public static int getDimmedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Only the alpha channel is scaled. Alpha 255 with a disabledAlpha of 0.5 gives
        // round(127.5) = 128, and 0.5 is used when the theme lacks the attribute.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    public static int resolveColor(Context context, @AttrRes int attr) {
        // Resolved against the context's current theme, falling back to black.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
