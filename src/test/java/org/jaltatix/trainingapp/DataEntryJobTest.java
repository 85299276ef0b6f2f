/*
 * Walks through entering scores one participant at a time, the final scores screen and finishing
 * the training, and checks how scores and their uploads are stored. startTraining saves an English
 * new training with two participants and shows the screen that follows attendance. Each test then
 * taps Next and skip-to-data-entry. Answers are given by tapping yes or no toggles on question
 * rows. Results are read from the Score and UploadQueue tables and from the rows and colours of
 * the final list.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ExpandableListView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.jaltatix.trainingapp.fragments.CompletedTrainingFragment;
import org.jaltatix.trainingapp.fragments.FinalScoresFragment;
import org.jaltatix.trainingapp.fragments.IndividualDataEntryFragment;
import org.jaltatix.trainingapp.fragments.MediatorAddedFragment;
import org.jaltatix.trainingapp.fragments.TrainingListFragment;
import org.jaltatix.trainingapp.models.*;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class DataEntryJobTest extends AppTestSupport {

    @Test
    public void dataEntryOneParticipantAtATimeThenFinalScoresAndFinish() {
        HomeActivity home = loginAndOpenHome();
        Training training = startTraining(home);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.skip_to_data_entry);
        // Skipping to data entry sets numGroups on the same training object the test holds.
        assertEquals(-9999, training.numGroups);

        View view = shown(home).getView();
        List<View> rows = rows(view, R.id.questionList);
        assertEquals("Meena Kumari", text(rows.get(0), R.id.question_name));
        // Five rows: the participant's name row and then four question rows, so index 2 is the
        // second question.
        assertEquals(5, rows.size());
        assertEquals("Did the mediator introduce the topic of the video?", text(rows.get(2), R.id.question_text));
        rows.get(2).findViewById(R.id.toggle_button_no).performClick();
        // Four entries after one tap and eight after the second participant's two taps, so entries
        // follow each participant's four score rows and not the taps.
        assertEquals(4, UploadQueue.getSize());
        click(view, R.id.next);

        assertTrue(shown(home) instanceof IndividualDataEntryFragment);
        view = shown(home).getView();
        rows = rows(view, R.id.questionList);
        assertEquals("Anil Verma", text(rows.get(0), R.id.question_name));
        rows.get(1).findViewById(R.id.toggle_button_no).performClick();
        rows.get(4).findViewById(R.id.toggle_button_no).performClick();
        assertEquals(8, UploadQueue.getSize());
        click(view, R.id.next);

        // Final scores: Anil (2 of 4) comes first in red, Meena (3 of 4) is green.
        assertTrue(shown(home) instanceof FinalScoresFragment);
        view = shown(home).getView();
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.finalList);
        rows = rows(view, R.id.finalList);
        assertEquals("Anil Verma", text(rows.get(0), R.id.mediator_in_round));
        assertScore(rows.get(0), "2", R.color.round_fail);
        assertEquals("Meena Kumari", text(rows.get(1), R.id.mediator_in_round));
        assertScore(rows.get(1), "3", R.color.greenbuttoncolor);
        // Clicking group 0 expands it and pushes the second group down to flat position 2;
        // clicking there expands that group too. Each score row is then followed by its tags row.
        list.performItemClick(rows.get(0), 0, 0);
        list.performItemClick(rows.get(1), 2, 1);
        rows = rows(view, R.id.finalList);
        assertEquals("Setup\nRecords\n", text(rows.get(1), R.id.question_tag));
        assertEquals("Introduction\n", text(rows.get(3), R.id.question_tag));

        click(view, R.id.finishTraining);
        assertTrue(shown(home) instanceof TrainingListFragment);
        // Finishing updates the very object the test holds: completed, and a participant count of
        // two.
        assertTrue(training.completed);
        assertEquals(2, training.participants_count);
        Mediator anil = new Select().from(Mediator.class).where("online_id = ?", 6).executeSingle();
        assertTrue(anil.istrained);
        // Nine entries: the eight scores plus one Mediator entry for the participant now marked
        // trained.
        assertEquals(9, UploadQueue.getSize());
        assertNotNull(new Select().from(UploadQueue.class).where("model_name = ?", "Mediator")
                .where("model_id = ?", anil.getId()).executeSingle());
    }

    @Test
    public void unansweredQuestionsAreLeftOutOfTheScore() {
        HomeActivity home = loginAndOpenHome();
        Training training = startTraining(home);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.skip_to_data_entry);
        View view = shown(home).getView();
        List<View> rows = rows(view, R.id.questionList);
        // Only the first two questions get an answer, so the other two keep score -1 and are left
        // out of both the total and the count.
        rows.get(1).findViewById(R.id.toggle_button_yes).performClick();
        rows.get(2).findViewById(R.id.toggle_button_yes).performClick();
        assertEquals(2, new Select().from(Score.class).where("training = ?", training.getId())
                .where("score = ?", -1).execute().size());
        click(view, R.id.next);
        // The second participant is passed without any tap.
        click(shown(home).getView(), R.id.next);

        // Meena answered 2 of 4 questions, both yes: 2 of 2, green and without tags.
        view = shown(home).getView();
        rows = rows(view, R.id.finalList);
        assertEquals("Meena Kumari", text(rows.get(0), R.id.mediator_in_round));
        assertScore(rows.get(0), "2", R.color.greenbuttoncolor);
        assertEquals(0, ((ExpandableListView) view.findViewById(R.id.finalList)).getExpandableListAdapter().getChildrenCount(0));
        // The untouched second participant is shown with 4, in green.
        assertScore(rows.get(1), "4", R.color.greenbuttoncolor);
    }

    @Test
    public void showingStoredAnswersQueuesNothing() {
        HomeActivity home = loginAndOpenHome();
        Training training = startTraining(home);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.skip_to_data_entry);
        // Meena's new scores were uploaded; showing them again must not queue them anew.
        new Delete().from(UploadQueue.class).execute();
        // Position 0 reopens the first participant, whose score rows already exist.
        home.replaceFragment(IndividualDataEntryFragment.newInstance(training, 0));
        assertEquals(5, rows(shown(home).getView(), R.id.questionList).size());
        assertEquals(0, UploadQueue.getSize());
    }

    /** A tall screen, so that the completed training's score list gets room. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void sevenOfTenIsAPass() {
        HomeActivity home = loginAndOpenHome();
        // Six more English questions of the assessment, as the change log adds them, make ten.
        for (int serial = 5; serial <= 10; serial++) {
            JsonObject question = JsonParser.parseString("{\"assessment\": 1, \"language\": 2, \"section\": 2,"
                    + " \"tag\": \"Follow-up\", \"active\": true, \"text\": \"Follow-up question\"}").getAsJsonObject();
            question.addProperty("serial", serial);
            Question.addOrUpdateQuestionDetails(15 + serial, question);
        }
        Training training = startTraining(home);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.skip_to_data_entry);
        List<Score> meenas = training.getParticipantScore(byOnlineId(Mediator.class, 1));
        assertEquals(10, meenas.size());
        // Three of the ten scores are set to 0, so the total becomes 7.
        for (Score score : meenas.subList(0, 3)) {
            score.score = 0;
            score.save();
        }
        click(shown(home).getView(), R.id.next);
        click(shown(home).getView(), R.id.next);
        List<View> rows = rows(shown(home).getView(), R.id.finalList);
        assertEquals("Meena Kumari", text(rows.get(0), R.id.mediator_in_round));
        // Seven of ten is shown in green, the pass colour.
        assertScore(rows.get(0), "7", R.color.greenbuttoncolor);

        // After finishing, the completed screen must show the same total and colour for this
        // participant.
        training.finish_Training();
        home.replaceFragment(CompletedTrainingFragment.newInstance(training));
        rows = rows(shown(home).getView(), R.id.scoreList);
        assertEquals("Meena Kumari", text(rows.get(1), R.id.mediator_in_round));
        assertScore(rows.get(1), "7", R.color.greenbuttoncolor);
    }

    /** Meena and Anil's English new training, opened where attendance leads. */
    private Training startTraining(HomeActivity home) {
        // Participants with online ids 1 and 6 in districts 1 and 3. The language is switched to 2
        // and saved again before the screen opens.
        Training training = saveTraining("Laharpur", "2025-01-12", 1, true, new int[]{1, 3}, 1, 6);
        training.language = byOnlineId(Language.class, 2);
        training.save();
        home.replaceFragment(MediatorAddedFragment.newInstance(training));
        return training;
    }
}
