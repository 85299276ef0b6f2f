package org.jaltatix.trainingapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import trainingserver.TrainingServer;

/**
 * Base of the job tests: the training-server stand-in listens on the port of base_url, and the
 * app's AsyncTasks run their background part at once on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    public static final String USER = "trainer1";
    public static final String PASSWORD = "train123";

    protected TrainingServer server;

    @Before
    public void startServer() {
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        server = TrainingServer.start(Uri.parse(baseUrl).getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs whatever the main thread has been handed. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials into the login screen and taps sign in. */
    public static MainActivity submitLogin(String user, String password) {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(password);
        login.findViewById(R.id.btnSingIn).performClick();
        idle();
        return login;
    }

    /** Logs in with the seed's trainer and opens the home screen that the login starts. */
    public static HomeActivity loginAndOpenHome() {
        MainActivity login = submitLogin(USER, PASSWORD);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return openHome(next);
    }

    public static HomeActivity openHome(Intent intent) {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The fragment shown in the home screen's container. */
    public static Fragment shown(HomeActivity home) {
        idle();
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }
}
