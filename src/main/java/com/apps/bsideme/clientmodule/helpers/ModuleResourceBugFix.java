package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Library code looks its resources up by name in the app's package, whose R holds the ids the
 * app was built with.
 */
public class ModuleResourceBugFix {

    /** The id of the named resource of that type in the app's package, or 0 when there is none. */
    public static int getResourceId(Context context, String name, String type) {
        // getIdentifier returns 0 when the app has no such resource, so callers must check the id
        // before using it.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The app R's styleable int array of that name, or null when there is none. */
    public static int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        try {
            // Any failure ends in null: a missing class, a missing field or a field of another
            // type.
            Class<?> styleable = Class.forName(context.getPackageName() + ".R$styleable");
            Field field = styleable.getField(name);
            return (int[]) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
