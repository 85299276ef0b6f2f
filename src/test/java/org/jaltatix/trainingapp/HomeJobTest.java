/*
 * Checks the home screen's drawer, its sync badge, logout and rebuilding after a rotation. The
 * first test reads the trainer name and version from the drawer, taps drawer rows and checks the
 * fragment shown and the action-bar title, then queues a participant and expects the badge to
 * count it. The second shows that logout is refused while the upload queue is not empty and goes
 * through once a sync has emptied it. The third recreates the activity under each training screen
 * and expects the same screen back with a view.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.jaltatix.trainingapp.fragments.CompletedTrainingFragment;
import org.jaltatix.trainingapp.fragments.FinalScoresFragment;
import org.jaltatix.trainingapp.fragments.IndividualDataEntryFragment;
import org.jaltatix.trainingapp.fragments.MediatorAddedFragment;
import org.jaltatix.trainingapp.fragments.MediatorListFragment;
import org.jaltatix.trainingapp.fragments.MediatorsPresentFragment;
import org.jaltatix.trainingapp.fragments.NewTrainingFragment;
import org.jaltatix.trainingapp.fragments.RoundMediatorsFragment;
import org.jaltatix.trainingapp.fragments.RoundScoreFragment;
import org.jaltatix.trainingapp.fragments.RoundScoreFragment2;
import org.jaltatix.trainingapp.fragments.TrainingListFragment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeJobTest extends AppTestSupport {
    @Test
    public void drawerShowsTrainerAndOpensEachSectionAndBadgeCountsQueue() {
        HomeActivity home = loginAndOpenHome();
        assertEquals("Asha Verma", ((TextView) home.findViewById(R.id.apmName)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) home.findViewById(R.id.textView6)).getText().toString());
        assertTrue(shown(home) instanceof TrainingListFragment);
        // With nothing queued the badge is empty text, not "0".
        assertEquals("", badge(home));

        ListView rows = (ListView) home.findViewById(R.id.navigation_listview);
        // Drawer positions: 1 opens New Training, 2 the participant list and 0 the trainings list,
        // and each one sets its own title.
        rows.performItemClick(null, 1, 1);
        assertTrue(shown(home) instanceof NewTrainingFragment);
        assertEquals("New Training", home.getSupportActionBar().getTitle());
        rows.performItemClick(null, 2, 2);
        assertTrue(shown(home) instanceof MediatorListFragment);
        assertEquals("Participant List", home.getSupportActionBar().getTitle());
        rows.performItemClick(null, 0, 0);
        assertTrue(shown(home) instanceof TrainingListFragment);
        assertEquals("Your Trainings", home.getSupportActionBar().getTitle());

        queueNewMediator();
        // The badge only shows the new count once the options menu is invalidated and the pending
        // work has run.
        home.supportInvalidateOptionsMenu();
        idle();
        assertEquals("1", badge(home));
    }

    @Test
    public void logoutIsRefusedWhileQueuedThenClearsSessionAndOpensLogin() {
        HomeActivity home = loginAndOpenHome();
        queueNewMediator();
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // With one item queued, logout shows the logout message, keeps the activity open and
        // leaves the 40-character token stored.
        assertEquals(home.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertEquals(40, new SessionPrefs(home).getToken().length());

        // The sync button empties the queue, which is asserted next; after that the same logout
        // item succeeds.
        click(home.getWindow().getDecorView(), R.id.action_sync_button);
        assertEquals(0, UploadQueue.getSize());
        shadowOf(home).clickMenuItem(R.id.action_logout);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", new SessionPrefs(home).getToken());
        ActivityManager manager = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        // Logout also clears the application's user data through ActivityManager, and the shadow
        // records that call.
        assertTrue(shadowOf(manager).isApplicationUserDataCleared());
    }

    @Test
    public void trainingScreensSurviveRecreationAndTheDrawerStillOpensSections() {
        // Logs in without the home helper so that the intent that was started can be reused to
        // build the activity controller by hand.
        Intent next = shadowOf(submitLogin(USER, PASSWORD)).getNextStartedActivity();
        Training kheri = saveTraining("Kheri", "2025-01-10", 1, false, new int[]{1}, 1, 2);
        // Participants are loaded and their scores created or loaded before the screens that read
        // them are built.
        kheri.getParticipants();
        kheri.initOrLoadScores(kheri.participants);
        // The first screen gets the stored training with online id 1; all the others get kheri.
        Fragment[] screens = {CompletedTrainingFragment.newInstance(byOnlineId(Training.class, 1)),
                MediatorsPresentFragment.newInstance(kheri), IndividualDataEntryFragment.newInstance(kheri, 0),
                RoundScoreFragment.newInstance(kheri, 1, 1, 0, 1), RoundScoreFragment2.newInstance(kheri, 1, 1),
                FinalScoresFragment.newInstance(kheri), MediatorAddedFragment.newInstance(kheri),
                RoundMediatorsFragment.newInstance(kheri, 1), NewTrainingFragment.newInstance(kheri)};
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        for (Fragment screen : screens) {
            controller.get().replaceFragment(screen);
            idle();
            // A rotation: the system rebuilds the activity and the shown screen from saved state.
            controller.recreate();
            assertEquals(screen.getClass(), shown(controller.get()).getClass());
            assertNotNull(shown(controller.get()).getView());
        }
        HomeActivity home = controller.get();
        ((ListView) home.findViewById(R.id.navigation_listview)).performItemClick(null, 0, 0);
        assertTrue(shown(home) instanceof TrainingListFragment);
        assertEquals("Your Trainings", home.getSupportActionBar().getTitle());
    }

    /**
     * Reads the text of the sync badge view, which shows the queue count.
     */
    private static String badge(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.sync_text)).getText().toString();
    }

    /** A participant added the way AddMediatorFragment stores and queues one. */
    private static Mediator queueNewMediator() {
        District district = new Select().from(District.class).where("online_id = ?", 1).executeSingle();
        Partner partner = new Select().from(Partner.class).where("online_id = ?", 1).executeSingle();
        Mediator mediator = new Mediator("Pooja Rani", "", "F", "9451234567", district, partner, false, 0);
        // The participant is saved before it is queued so that it has a local id for its queue
        // row.
        mediator.saveToDB();
        UploadQueue.addToUploadQueue(mediator);
        return mediator;
    }
}
