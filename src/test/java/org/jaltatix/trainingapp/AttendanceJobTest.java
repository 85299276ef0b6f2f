/*
 * Covers the attendance screen and the screens around it. It checks which mediators are listed and
 * ticked, what ticking and unticking store, when Next is allowed, and the lock between conducting
 * a session and entering data. Trainings are built with saveTraining and shown through open, which
 * also checks that the fragment in the container is the same instance. The tests read names and
 * checkboxes from the ListView's attached rows, then query the store for participants, Score rows,
 * the training's numGroups and UploadQueue entries counted by model name.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaltatix.trainingapp.fragments.ChooseAssessmentFragment;
import org.jaltatix.trainingapp.fragments.IndividualDataEntryFragment;
import org.jaltatix.trainingapp.fragments.MediatorAddedFragment;
import org.jaltatix.trainingapp.fragments.MediatorsPresentFragment;
import org.jaltatix.trainingapp.fragments.RoundMediatorsFragment;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AttendanceJobTest extends AppTestSupport {

    @Test
    public void tickedMediatorsBecomeParticipantsAndTrainingIsQueued() {
        HomeActivity home = loginAndOpenHome();
        // Geeta already attends and has scores waiting for upload
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1, 2}, 3);
        // Creates that participant's score rows; each is queued as one Score entry, giving four.
        training.initOrLoadScores(new ArrayList<>(Arrays.asList(mediator(3))));
        assertEquals(4, queued("Score"));

        View screen = open(home, MediatorsPresentFragment.newInstance(training));
        ListView list = (ListView) screen.findViewById(R.id.mediatorslist);
        // Rows are sorted by name, each with its role in brackets, and hold only the mediators
        // that the assessment and districts allow.
        assertEquals(Arrays.asList("Geeta Devi (Mediator)", "Meena Kumari (Mediator)", "Suresh Yadav (Senior Mediator)"),
                rowNames(list));
        assertTrue(box(list, 0).isChecked());
        assertFalse(box(list, 1).isChecked());

        ((EditText) screen.findViewById(R.id.searchMediators)).setText("sur");
        idle();
        assertEquals(Arrays.asList("Suresh Yadav (Senior Mediator)"), rowNames(list));
        // Ticking the only row that is still shown makes that mediator a participant.
        box(list, 0).performClick();
        ((EditText) screen.findViewById(R.id.searchMediators)).setText("");
        idle();
        // With the filter cleared, row 0 is the participant ticked at the start. Unticking it
        // removes the link, its score rows and their four queued entries, as the asserts below
        // show.
        box(list, 0).performClick();

        training.getParticipants();
        assertEquals(Arrays.asList(mediator(2)), training.participants);
        assertEquals(0, queued("Score"));
        assertEquals(0, new Select().from(Score.class).where("training = ?", training.getId()).execute().size());

        // Next queues exactly one Training entry, for the training itself.
        click(screen, R.id.nextScreen);
        assertEquals(1, queued("Training"));
        assertTrue(shown(home) instanceof MediatorAddedFragment);
    }

    @Test
    public void nextWithNobodyTickedIsRefused() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1});
        View screen = open(home, MediatorsPresentFragment.newInstance(training));

        // With nobody ticked, Next only shows a toast; nothing is queued and the screen stays.
        click(screen, R.id.nextScreen);
        assertEquals(home.getString(R.string.select_atleast_one_participant), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UploadQueue.getSize());
        assertTrue(shown(home) instanceof MediatorsPresentFragment);
    }

    @Test
    public void listFollowsAssessmentRoleAndNewTrainingParticipants() {
        HomeActivity home = loginAndOpenHome();
        // lead mediator assessment: role 2 mediators of the districts
        Training lead = saveTraining("Sandila", "2025-01-10", 2, false, new int[]{1, 2});
        View screen = open(home, MediatorsPresentFragment.newInstance(lead));
        assertEquals(Arrays.asList("Kamla Singh (Lead Mediator)", "Ramesh Pal (Lead Mediator)"),
                rowNames((ListView) screen.findViewById(R.id.mediatorslist)));

        // A participant outside the assessment's roles is still listed as attending.
        Training mixed = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1, 2}, 3, 5);
        ListView list = (ListView) open(home, MediatorsPresentFragment.newInstance(mixed)).findViewById(R.id.mediatorslist);
        assertEquals(Arrays.asList("Geeta Devi (Mediator)", "Kamla Singh (Lead Mediator)", "Meena Kumari (Mediator)",
                "Suresh Yadav (Senior Mediator)"), rowNames(list));
        assertTrue(box(list, 0).isChecked());
        assertTrue(box(list, 1).isChecked());
        assertFalse(box(list, 2).isChecked());

        // a new training lists only its participants, and says so when it has none
        Training newTraining = saveTraining("Sandila", "2025-01-10", 1, true, new int[]{1, 2});
        screen = open(home, MediatorsPresentFragment.newInstance(newTraining));
        TextView empty = (TextView) screen.findViewById(R.id.textView26);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(home.getString(R.string.no_mediators), empty.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.mediatorslist).getVisibility());
    }

    @Test
    public void participantsAddedThenConductSessionLocksOutDataEntry() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1}, 1, 2);

        View added = open(home, MediatorAddedFragment.newInstance(training));
        // The count in the message equals the number of participants, here two, and the list shows
        // their names without roles.
        assertEquals("Awesome! You have added 2 participant(s) to your training", text(added, R.id.medSelectedText));
        assertEquals(Arrays.asList("Meena Kumari", "Suresh Yadav"),
                rowNames((ListView) added.findViewById(R.id.mediatorslistview)));
        click(added, R.id.nextScreen);
        assertTrue(shown(home) instanceof ChooseAssessmentFragment);

        click(shown(home).getView(), R.id.conduct_session);
        assertTrue(shown(home) instanceof RoundMediatorsFragment);
        // reload reads the stored row, and conducting a session has stored one group.
        assertEquals(1, reload(training).numGroups);

        // Back returns to the choose-assessment screen, where data entry is then refused with a
        // toast and the screen stays.
        home.onBackPressed();
        click(shown(home).getView(), R.id.skip_to_data_entry);
        assertEquals("Data entry not allowed as you have already started the session", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof ChooseAssessmentFragment);
    }

    @Test
    public void dataEntryLocksOutConductSession() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1}, 1);

        click(open(home, ChooseAssessmentFragment.newInstance(training)), R.id.skip_to_data_entry);
        assertTrue(shown(home) instanceof IndividualDataEntryFragment);
        // Data entry stores numGroups as -9999, and the conduct-session button is then refused.
        assertEquals(-9999, reload(training).numGroups);

        home.onBackPressed();
        click(shown(home).getView(), R.id.conduct_session);
        assertEquals("Conduct Session not allowed as you have already started the data entry", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof ChooseAssessmentFragment);
    }

    @Test
    public void attendanceNextAfterDataEntryBeganOpensTheFirstParticipantWithQuestions() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1}, 1, 2);
        click(open(home, ChooseAssessmentFragment.newInstance(training)), R.id.skip_to_data_entry);
        // Four queued Score entries: the score rows of one participant, created when data entry
        // opened.
        assertEquals(4, queued("Score"));

        // Meena, whose scores were entered, is unticked; Suresh, who has none yet, comes first.
        View screen = open(home, MediatorsPresentFragment.newInstance(training));
        ListView list = (ListView) screen.findViewById(R.id.mediatorslist);
        assertEquals(Arrays.asList("Meena Kumari (Mediator)", "Suresh Yadav (Senior Mediator)"), rowNames(list));
        // Unticking row 0 drops that participant along with its four queued scores.
        box(list, 0).performClick();
        assertEquals(0, queued("Score"));
        // Once data entry has begun, Next skips the added-participants screen and opens data entry
        // for the remaining participant. That screen has a name row and four question rows.
        click(screen, R.id.nextScreen);
        assertTrue(shown(home) instanceof IndividualDataEntryFragment);
        List<View> rows = rows(shown(home).getView(), R.id.questionList);
        assertEquals("Suresh Yadav", text(rows.get(0), R.id.question_name));
        assertEquals(5, rows.size());
    }

    private static View open(HomeActivity home, android.support.v4.app.Fragment fragment) {
        home.replaceFragment(fragment);
        // assertSame fails if the container shows any other instance, so the returned view belongs
        // to the fragment passed in.
        assertSame(fragment, shown(home));
        return fragment.getView();
    }

    private static Mediator mediator(int onlineId) {
        return new Select().from(Mediator.class).where("online_id = ?", onlineId).executeSingle();
    }

    private static Training reload(Training training) {
        // Reads the stored row by id, so the test sees values the screens saved, whatever the
        // passed object holds.
        return new Select().from(Training.class).where("id = ?", training.getId()).executeSingle();
    }

    private static int queued(String model) {
        // Counts the UploadQueue entries whose model_name equals the given name.
        return new Select().from(UploadQueue.class).where("model_name = ?", model).execute().size();
    }

    private static CheckBox box(ListView list, int row) {
        // Only attached rows exist as children, so the index is a position on screen, starting at
        // the list's first visible row.
        return (CheckBox) list.getChildAt(row).findViewById(R.id.checkBox);
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads each row's mediatorName text, which on the attendance list includes the
            // bracketed role.
            names.add(text(list.getChildAt(i), R.id.mediatorName));
        }
        return names;
    }
}
