/*
 * Shared setup and helpers for the screen-level tests run under Robolectric. Before each test, a
 * TrainingServer is started on the port taken from the app's base_url resource, so the app's
 * network calls reach it, and AsyncTask work is made synchronous. After each test, the server is
 * stopped. The helpers log in through MainActivity, start HomeActivity from the intent the login
 * fires, find the fragment in the home container, click views, read text and list rows, and build
 * a training directly in the ActiveAndroid store. Nearly every helper idles the main looper, so
 * posted work finishes before a test asserts.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;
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

    /**
     * The login helpers use these credentials, and loginAndOpenHome asserts that they lead to
     * HomeActivity.
     */
    public static final String USER = "trainer1";
    public static final String PASSWORD = "train123";

    /**
     * A new server is created for each test in startServer and stopped in stopServer.
     */
    protected TrainingServer server;

    @Before
    public void startServer() {
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        // Uri.getPort gives the explicit port in base_url, or -1 when the URL names none.
        server = TrainingServer.start(Uri.parse(baseUrl).getPort());
        // Each AsyncTask's background part runs directly on the calling thread, so a test only has
        // to idle the main looper to see the task's results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs whatever the main thread has been handed. */
    public static void idle() {
        // Runs every task queued on the main looper, including tasks queued while it runs, until
        // the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials into the login screen and taps sign in. */
    public static MainActivity submitLogin(String user, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(password);
        login.findViewById(R.id.btnSingIn).performClick();
        // Lets the sign-in's posted results, such as starting the next activity, take effect.
        idle();
        return login;
    }

    /** Logs in with the seed's trainer and opens the home screen that the login starts. */
    public static HomeActivity loginAndOpenHome() {
        MainActivity login = submitLogin(USER, PASSWORD);
        // getNextStartedActivity hands back and consumes the next intent the activity started; if
        // there is none, getComponent throws on null.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return openHome(next);
    }

    public static HomeActivity openHome(Intent intent) {
        // Starting HomeActivity with the login's own intent gives it the extras the login put
        // there.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The fragment shown in the home screen's container. */
    public static Fragment shown(HomeActivity home) {
        idle();
        // Fragment commits are asynchronous, so pending ones are run first; otherwise
        // findFragmentById could return the fragment from before the latest replace.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void click(View root, int id) {
        // performClick runs the listener at once, and idle then runs whatever the listener posted.
        root.findViewById(id).performClick();
        idle();
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows a list shows, after it has been laid out. */
    public static List<View> rows(View root, int listId) {
        // A ListView adds its row views only when its posted layout runs, so without idling the
        // child count can be zero. Only attached rows are returned, and rows beyond the screen's
        // height are missing.
        idle();
        ViewGroup list = (ViewGroup) root.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Checks a score row's score button: its number and its colour. */
    public static void assertScore(View row, String score, int color) {
        TextView button = (TextView) row.findViewById(R.id.mediator_round_score);
        assertEquals(score, button.getText().toString());
        // The background is cast to ColorDrawable, so a button with any other background fails
        // with ClassCastException instead of a colour mismatch.
        assertEquals(row.getResources().getColor(color), ((ColorDrawable) button.getBackground()).getColor());
    }

    /** The stored row of that model with that online id, or null. */
    public static <T extends Model> T byOnlineId(Class<T> model, int onlineId) {
        // executeSingle gives the first match, or null when no row has that online id.
        return new Select().from(model).where("online_id = ?", onlineId).executeSingle();
    }

    /**
     * A Hindi training by trainer 1 with partner 1, saved the way NewTrainingFragment's Yes saves it,
     * with the mediators of the given online ids added the way the attendance screen adds them.
     */
    public static Training saveTraining(String place, String date, int assessment, boolean newTraining,
                                        int[] districts, int... participants) {
        // The language and partner always have online id 1, and the sole trainer is the one with
        // online id 1.
        Training training = new Training();
        training.date = date;
        training.place = place;
        training.assessment = byOnlineId(Assessment.class, assessment);
        training.language = byOnlineId(Language.class, 1);
        training.partner = byOnlineId(Partner.class, 1);
        training.kind_of_training = newTraining;
        training.trainer = new ArrayList<>(Arrays.asList(byOnlineId(Trainer.class, 1)));
        training.districts = new ArrayList<>();
        for (int id : districts) {
            // An online id missing from the store adds null to the district list.
            training.districts.add(byOnlineId(District.class, id));
        }
        // ActiveAndroid gives the row its id on save(), and the trainer, district and participant
        // links are only saved after this.
        training.save();
        training.saveTrainers();
        training.saveDistricts();
        // When no participant ids are given, the training is returned with no participants.
        for (int id : participants) {
            training.addParticipant(byOnlineId(Mediator.class, id));
        }
        return training;
    }
}
