/*
 * Checks the participant list, which shows per assessment each participant's new-training score,
 * refresher total and refresher count. The first test reads the default rows, switches the
 * assessment, filters by search text and opens a participant's detail. The second adds trainings
 * of the lead mediator assessment (two finished, one not) and checks that new-training and
 * refresher figures stay apart and that the unfinished training is ignored.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaltatix.trainingapp.fragments.MediatorDetailFragment;
import org.jaltatix.trainingapp.fragments.MediatorListFragment;
import org.jaltatix.trainingapp.models.*;
import org.junit.Test;

public class ParticipantListJobTest extends AppTestSupport {

    @Test
    public void participantListShowsScoresPerAssessmentSearchesAndOpensDetail() {
        HomeActivity home = loginAndOpenHome();
        View view = openParticipantList(home);
        assertEquals("Participant List", home.getSupportActionBar().getTitle());
        // The default assessment lists three participants; rows read name, new-training score,
        // refresher total and refresher count.
        assertEquals(Arrays.asList("Meena Kumari 4 0 0", "Suresh Yadav 3 0 0", "Geeta Devi 2 0 0"), rows(view));

        // Position 1 of the assessment spinner is the lead mediator assessment, which
        // chooseAssessment asserts.
        chooseAssessment(view, 1);
        assertEquals(Arrays.asList("Ramesh Pal 0 3 1", "Kamla Singh 0 2 1"), rows(view));

        ((EditText) view.findViewById(R.id.searchText)).setText("KAM");
        idle();
        assertEquals(Arrays.asList("Kamla Singh 0 2 1"), rows(view));
        ((ListView) view.findViewById(R.id.mediatorList)).getChildAt(0).performClick();
        assertTrue(shown(home) instanceof MediatorDetailFragment);
        assertEquals("Kamla Singh", text(shown(home).getView(), R.id.name));
    }

    @Test
    public void newTrainingScoresAndRefresherTotalsAndCountsAreKeptApart() {
        HomeActivity home = loginAndOpenHome();
        // Ramesh Pal gets a second refresher, Kamla Singh a new training; an unfinished refresher
        // of Kamla's does not count.
        trainingOfLeadAssessment("2025-01-05", false, true, 4);
        // Each finished training adds 4, so Ramesh's refresher total goes from 3 to 7 with a count
        // of 2, and Kamla's new-training score becomes 4; the unfinished third training leaves her
        // refresher figures at 2 and 1.
        trainingOfLeadAssessment("2025-01-06", true, true, 5);
        trainingOfLeadAssessment("2025-01-07", false, false, 5);
        View view = openParticipantList(home);
        chooseAssessment(view, 1);
        assertEquals(Arrays.asList("Ramesh Pal 0 7 2", "Kamla Singh 4 2 1"), rows(view));
    }

    /** A training of the lead mediator assessment, built and scored as the app does it. */
    private static void trainingOfLeadAssessment(String date, boolean newTraining, boolean finished, int mediatorId) {
        Training training = saveTraining("Sandila", date, 2, newTraining, new int[]{1, 2, 3}, mediatorId);
        training.language = byOnlineId(Language.class, 2);
        training.save();
        training.getParticipants();
        // Scores are set up before finishing, so the finished training has scores to be counted.
        training.initOrLoadScores(new ArrayList<Mediator>());
        if (finished) {
            training.finish_Training();
        }
    }

    private static View openParticipantList(HomeActivity home) {
        View drawer = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        ListView rows = (ListView) drawer.findViewById(R.id.navigation_listview);
        // Position 2 of the drawer opens the participant list.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertTrue(shown(home) instanceof MediatorListFragment);
        return shown(home).getView();
    }

    private static void chooseAssessment(View view, int position) {
        Spinner spinner = (Spinner) view.findViewById(R.id.assessmentSpinner);
        // Guards against the spinner order changing before the position is used.
        assertEquals("Lead Mediator Assessment", spinner.getItemAtPosition(position).toString());
        spinner.setSelection(position);
        idle();
    }

    /** Each row as "name new-training-score refresher-total refresher-count". */
    private static List<String> rows(View view) {
        List<String> texts = new ArrayList<>();
        // Reads the four text views of each laid-out row into one string, for whole-list
        // comparison.
        for (View row : rows(view, R.id.mediatorList)) {
            texts.add(text(row, R.id.mediatorName) + " " + text(row, R.id.new_training) + " "
                    + text(row, R.id.refresher_training) + " " + text(row, R.id.refresher_count));
        }
        return texts;
    }
}
