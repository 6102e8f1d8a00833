/*
 * Looks up a string resource by name at run time; a name with no resource gives id 0, and
 * getString then throws.
 */
package com.evvodor.utils;

import android.content.Context;

public class ResUtil {

    /** The app's string resource of that name. */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
