/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): an Application that
 * initializes ActiveAndroid when created.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * Has no onTerminate; ActiveAndroid's Application calls ActiveAndroid.dispose() there.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
