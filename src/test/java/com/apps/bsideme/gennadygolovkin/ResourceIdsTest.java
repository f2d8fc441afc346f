/*
 * Checks that every static int constant in three hand-kept R classes equals the id the packed
 * resources give for that name and type in the gennadygolovkin package. Styleable entries are
 * skipped. A style whose name is not found is retried with its underscores turned into dots. Names
 * with no matching resource are skipped, and the test fails if nothing was compared at all.
 */
package com.apps.bsideme.gennadygolovkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The packed resources give every resource that the hand-kept R classes name the R's id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void handKeptIdsMatchPackedResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[]{R.class, com.apps.bsideme.celebrity.R.class,
                com.apps.besideme.clientapp.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                // The nested styleable class holds attribute arrays and indexes, not resource ids.
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) continue;
                    String kind = type.getSimpleName();
                    int id = res.getIdentifier(field.getName(), kind, "com.apps.bsideme.gennadygolovkin");
                    if (id == 0 && kind.equals("style")) {
                        // A field named Theme_App is looked up as the style "Theme.App".
                        id = res.getIdentifier(field.getName().replace('_', '.'), kind, "com.apps.bsideme.gennadygolovkin");
                    }
                    if (id == 0) continue;
                    assertEquals(r.getName() + "." + kind + "." + field.getName(), field.getInt(null), id);
                    checked++;
                }
            }
        }
        // Fails when every name was skipped, so a run that compared nothing cannot pass.
        assertTrue(checked > 0);
    }
}
