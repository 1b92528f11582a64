/*
 * Checks under Robolectric that a DatabaseHelper given a file name opens the database at the path
 * the application context gives for that name. The helper is closed afterwards so no open handle
 * outlives the test.
 */
package com.melvilia.scanner.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the scanner needs none of the app's Application
public class DatabaseHelperTest {
    @Test
    public void eachHelperOpensTheDatabaseItIsNamed() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app, "Other.sqlite");
        assertEquals(app.getDatabasePath("Other.sqlite").getPath(), helper.getDatabase().getPath());
        helper.closeDatabase();
    }
}
