/*
 * Walks a new training through its scoring rounds. From the attendance screen the test opens the
 * round selection, picks participants, answers the yes/no questions over two parts, reads the
 * end-of-round summary and goes on to the next round or to the final scores. Scores are created at
 * 1 for each of a participant's four questions and queued once; toggling an answer changes the
 * stored score without adding to the queue. Another test covers the refusals and the dialog that
 * drops participants never scored when the training is finished, and a third shows that reopening
 * a round's answers queues nothing.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaltatix.trainingapp.fragments.FinalScoresFragment;
import org.jaltatix.trainingapp.fragments.MediatorAddedFragment;
import org.jaltatix.trainingapp.fragments.RoundMediatorsFragment;
import org.jaltatix.trainingapp.fragments.RoundScoreFragment;
import org.jaltatix.trainingapp.fragments.RoundScoreFragment2;
import org.jaltatix.trainingapp.fragments.TrainingListFragment;
import org.jaltatix.trainingapp.models.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoundsJobTest extends AppTestSupport {

    @Test
    public void roundsScorePartsShowEndOfRoundThenNextRoundAndFinalScores() {
        HomeActivity home = loginAndOpenHome();
        Training training = startTraining(home);
        // Next on attendance, then conduct session, opens the round selection screen.
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.conduct_session);
        View view = shown(home).getView();
        assertEquals("ROUND 1", text(view, R.id.textView18));
        List<View> rows = rows(view, R.id.choose_mediator_listview);
        assertEquals("Meena Kumari", text(rows.get(0), R.id.mediator_name));
        rows.get(0).performClick();
        click(view, R.id.buttonNext);

        // Part 1 of 2: Meena's four scores start at 1 and are queued.
        assertTrue(shown(home) instanceof RoundScoreFragment);
        assertEquals(4, scores(training).size());
        for (Score score : scores(training)) {
            assertEquals(1, score.score);
        }
        // Four new scores give four queue entries.
        assertEquals(4, UploadQueue.getSize());
        view = shown(home).getView();
        List<View> noToggles = views(view, R.id.toggle_button_no);
        assertEquals(2, noToggles.size());
        // Part 1 shows two questions; the second "no" sets Introduction to 0.
        noToggles.get(1).performClick();
        assertEquals(0, scoreOf(training, "Introduction"));
        click(view, R.id.nextScreen);
        view = shown(home).getView();
        views(view, R.id.toggle_button_no).get(0).performClick();
        assertEquals(0, scoreOf(training, "Discussion"));
        // The queue stays at 4: changing an answer updates a score that is already queued.
        assertEquals(4, UploadQueue.getSize());
        click(view, R.id.nextScreen);

        // End of round 1: 2 of 4 is under 70 %, red, with the failed tags.
        assertTrue(shown(home) instanceof RoundScoreFragment2);
        view = shown(home).getView();
        assertEquals("END OF ROUND 1", text(view, R.id.textView13));
        rows = rows(view, R.id.groupScoreList);
        assertEquals("Meena Kumari", text(rows.get(0), R.id.mediator_in_round));
        // 2 of 4 is 50 %, under 70 %, so the score uses the fail colour and the failed tags are
        // listed.
        assertScore(rows.get(0), "2", R.color.round_fail);
        assertEquals("Introduction\nDiscussion\n", text(rows.get(1), R.id.question_tag));
        click(view, R.id.nextScreen);

        // Suresh was left out, so a second round follows; Meena's row is locked.
        view = shown(home).getView();
        assertEquals("ROUND 2", text(view, R.id.textView18));
        rows = rows(view, R.id.choose_mediator_listview);
        // Meena was scored in round 1, so her checkbox is disabled.
        assertFalse(rows.get(0).findViewById(R.id.checkBox1).isEnabled());
        rows.get(1).performClick();
        click(view, R.id.buttonNext);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.nextScreen);
        rows = rows(shown(home).getView(), R.id.groupScoreList);
        assertEquals("Suresh Yadav", text(rows.get(0), R.id.mediator_in_round));
        // Suresh's answers were left at 1, so 4 of 4 is 100 % and green.
        assertScore(rows.get(0), "4", R.color.greenbuttoncolor);
        click(shown(home).getView(), R.id.nextScreen);
        assertTrue(shown(home) instanceof FinalScoresFragment);
        // Two rounds were held, counted in numGroups.
        assertEquals(2, training.numGroups);
    }

    @Test
    public void roundNeedsAParticipantAndFinishConfirmsDroppingTheUnevaluated() {
        HomeActivity home = loginAndOpenHome();
        Training training = startTraining(home);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.conduct_session);
        View view = shown(home).getView();
        click(view, R.id.buttonNext);
        // Next with nobody ticked is refused.
        assertEquals("You need to select at least one participant for a round", ShadowToast.getTextOfLatestToast());
        click(view, R.id.buttonFinish);
        // Finishing before any round is refused, and the screen stays.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The training has not yet started"));
        assertTrue(shown(home) instanceof RoundMediatorsFragment);

        rows(view, R.id.choose_mediator_listview).get(0).performClick();
        click(view, R.id.buttonNext);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.nextScreen);
        // Suresh was never scored, so finishing asks to drop him, and yes confirms it.
        click(shown(home).getView(), R.id.buttonFinish);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Suresh Yadav"), listed(dialog.getWindow().getDecorView()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(shown(home) instanceof TrainingListFragment);
        assertTrue(training.completed);
        training.getParticipants();
        assertEquals(1, training.participants.size());
        assertEquals("Meena Kumari", training.participants.get(0).name);
        // The stored count follows the shorter participant list.
        assertEquals(1, training.participants_count);
    }

    @Test
    public void showingARoundsStoredAnswersQueuesNothing() {
        HomeActivity home = loginAndOpenHome();
        Training training = startTraining(home);
        click(shown(home).getView(), R.id.nextScreen);
        click(shown(home).getView(), R.id.conduct_session);
        View view = shown(home).getView();
        rows(view, R.id.choose_mediator_listview).get(0).performClick();
        click(view, R.id.buttonNext);
        // Meena's new scores were uploaded; showing part 1 again must not queue them anew.
        new Delete().from(UploadQueue.class).execute();
        home.replaceFragment(RoundScoreFragment.newInstance(training, 1, 1, 1, 2));
        assertEquals(2, views(shown(home).getView(), R.id.toggle_button_yes).size());
        assertEquals(0, UploadQueue.getSize());
    }

    /** Meena and Suresh's English new training, opened where attendance leads. */
    private Training startTraining(HomeActivity home) {
        Training training = saveTraining("Khairabad", "2025-01-10", 1, true, new int[]{1}, 1, 2);
        training.language = byOnlineId(Language.class, 2);
        training.save();
        home.replaceFragment(MediatorAddedFragment.newInstance(training));
        return training;
    }

    private static List<Score> scores(Training training) {
        return new Select().from(Score.class).where("training = ?", training.getId()).execute();
    }

    private static int scoreOf(Training training, String tag) {
        for (Score score : scores(training)) {
            if (score.question.tag.equals(tag)) {
                return score.score;
            }
        }
        // Fails with the tag when no score has that question.
        throw new AssertionError(tag);
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        // The answer toggles live in the rows of expandable_listView4; rows without the wanted
        // view are skipped.
        for (View row : rows(root, R.id.expandable_listView4)) {
            View view = row.findViewById(id);
            if (view != null) {
                found.add(view);
            }
        }
        return found;
    }

    /** The items of the first list with items under root. */
    private static List<Object> listed(View root) {
        List<Object> items = new ArrayList<>();
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            for (int i = 0; i < ((ListView) root).getAdapter().getCount(); i++) {
                items.add(((ListView) root).getAdapter().getItem(i));
            }
        }
        // Searches the children depth-first and stops at the first list that has items.
        for (int i = 0; root instanceof ViewGroup && items.isEmpty() && i < ((ViewGroup) root).getChildCount(); i++) {
            items = listed(((ViewGroup) root).getChildAt(i));
        }
        return items;
    }
}
