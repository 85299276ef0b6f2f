/*
 * Queries the app's content provider after a login has filled the tables. It checks that the
 * projection, the selection with arguments and the sort order are applied to the table named by
 * the last URI path segment.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContentProviderJobTest extends AppTestSupport {
    @Test
    public void providerAnswersQueriesOnTheAppTables() {
        // Only the login is submitted, without opening the home screen, and the provider reads the
        // rows that login stored.
        submitLogin(USER, PASSWORD);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // try-with-resources closes each cursor even when an assertion inside fails.
        try (Cursor districts = resolver.query(Uri.parse("content://org.jaltatix.trainingapp/district"),
                new String[]{"district_name"}, null, null, "district_name")) {
            assertEquals(3, districts.getCount());
            districts.moveToFirst();
            assertEquals("Hardoi", districts.getString(0));
        }
        try (Cursor leads = resolver.query(Uri.parse("content://org.jaltatix.trainingapp/Mediator"),
                new String[]{"name"}, "role = ?", new String[]{"2"}, "name")) {
            assertEquals(2, leads.getCount());
            leads.moveToFirst();
            assertEquals("Kamla Singh", leads.getString(0));
            leads.moveToNext();
            assertEquals("Ramesh Pal", leads.getString(0));
        }
    }
}
