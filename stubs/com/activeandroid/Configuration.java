/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): the application context
 * and the model classes whose tables ActiveAndroid.initialize creates.
 */
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Configuration {

    private final Context context;
    private final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.modelClasses = Collections.unmodifiableList(new ArrayList<>(modelClasses));
    }

    Context getContext() {
        return context;
    }

    List<Class<? extends Model>> getModelClasses() {
        return modelClasses;
    }

    public static final class Builder {

        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        /**
         * Reads no manifest meta-data, while ActiveAndroid's create() takes the database name,
         * version and model list from it.
         */
        public Configuration create() {
            return new Configuration(context, modelClasses);
        }
    }
}
