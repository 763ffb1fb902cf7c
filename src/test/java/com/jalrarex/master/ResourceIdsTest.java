/*
 * Walks every nested type of R by reflection. Each int field that names a packaged resource must
 * resolve back to its own type and field name, and every field of common's R must equal the field
 * of the same name in master's R.
 */
package com.jalrarex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** aapt's ids for what res/ defines equal the hand-written R.java's, and common's R agrees with them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void packagedIdsMatchHandWrittenR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getClasses()) {
            // styleable holds attribute arrays and index fields, not resource ids, so it is
            // skipped.
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field f : type.getFields()) {
                if (f.getType() != int.class) continue;
                int id = f.getInt(null);
                String name;
                try {
                    name = res.getResourceName(id);
                } catch (Resources.NotFoundException notDefined) {
                    // Ids that R declares but nothing packaged are skipped; the found check below
                    // stops the test from passing when none resolve.
                    continue;
                }
                String expected = type.getSimpleName() + "/" + f.getName();
                // Resource names read package:type/entry and keep their dots, so a style named
                // Theme.App gives style/Theme_App, which matches R's field name.
                assertEquals(expected, name.substring(name.indexOf(':') + 1).replace('.', '_'));
                found++;
            }
        }
        assertTrue("no resource of R.java was packaged", found > 0);
    }

    @Test
    public void commonRAgreesWithMasterR() throws Exception {
        for (Class<?> type : com.jalrarex.common.R.class.getClasses()) {
            Class<?> master = Class.forName(R.class.getName() + "$" + type.getSimpleName());
            for (Field f : type.getFields()) {
                Object mine = f.get(null);
                Object theirs = master.getField(f.getName()).get(null);
                if (mine instanceof int[]) {
                    // Arrays are compared by content; a type or field missing from master's R
                    // throws and fails the test.
                    assertTrue(f.getName(), java.util.Arrays.equals((int[]) mine, (int[]) theirs));
                } else {
                    assertEquals(type.getSimpleName() + "." + f.getName(), theirs, mine);
                }
            }
        }
    }
}
