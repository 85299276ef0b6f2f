/*
 * Supplies ActiveAndroid's content provider with a database configuration built from the
 * provider's own context, using only the builder's defaults.
 */
package org.jaltatix.trainingapp.contentProvider;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

public class DatabaseContentProvider extends ContentProvider {

    @Override
    protected Configuration getConfiguration() {
        Configuration.Builder builder = new Configuration.Builder(getContext());
        return builder.create();
    }
}
