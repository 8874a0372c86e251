/*
 * Replacement for the shrunk support library's colour helper (ContextCompat under its short
 * name), which no registry here serves: c(Context, int) is the colour, from the framework.
 */
package android.support.v4.c;

import android.content.Context;

public class a {
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
