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
import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AttendanceJobTest extends AppTestSupport {

    @Test
    public void tickedMediatorsBecomeParticipantsAndTrainingIsQueued() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining(false, 1, 1, 2);
        // Geeta already attends and has scores waiting for upload
        Mediator geeta = mediator(3);
        training.addParticipant(geeta);
        training.initOrLoadScores(new ArrayList<>(Arrays.asList(geeta)));
        assertEquals(4, queued("Score"));

        View screen = open(home, MediatorsPresentFragment.newInstance(training));
        ListView list = (ListView) screen.findViewById(R.id.mediatorslist);
        assertEquals(Arrays.asList("Geeta Devi (Mediator)", "Meena Kumari (Mediator)", "Suresh Yadav (Senior Mediator)"),
                rowNames(list));
        assertTrue(box(list, 0).isChecked());
        assertFalse(box(list, 1).isChecked());

        ((EditText) screen.findViewById(R.id.searchMediators)).setText("sur");
        idle();
        assertEquals(Arrays.asList("Suresh Yadav (Senior Mediator)"), rowNames(list));
        box(list, 0).performClick();
        ((EditText) screen.findViewById(R.id.searchMediators)).setText("");
        idle();
        box(list, 0).performClick();

        training.getParticipants();
        assertEquals(Arrays.asList(mediator(2)), training.participants);
        assertEquals(0, queued("Score"));
        assertEquals(0, new Select().from(Score.class).where("training = ?", training.getId()).execute().size());

        click(screen, R.id.nextScreen);
        assertEquals(1, queued("Training"));
        assertTrue(shown(home) instanceof MediatorAddedFragment);
    }

    @Test
    public void nextWithNobodyTickedIsRefused() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining(false, 1, 1);
        View screen = open(home, MediatorsPresentFragment.newInstance(training));

        click(screen, R.id.nextScreen);
        assertEquals(home.getString(R.string.select_atleast_one_participant), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UploadQueue.getSize());
        assertTrue(shown(home) instanceof MediatorsPresentFragment);
    }

    @Test
    public void listFollowsAssessmentRoleAndNewTrainingParticipants() {
        HomeActivity home = loginAndOpenHome();
        // lead mediator assessment: role 2 mediators of the districts
        View screen = open(home, MediatorsPresentFragment.newInstance(saveTraining(false, 2, 1, 2)));
        assertEquals(Arrays.asList("Kamla Singh (Lead Mediator)", "Ramesh Pal (Lead Mediator)"),
                rowNames((ListView) screen.findViewById(R.id.mediatorslist)));

        // a new training lists only its participants, and says so when it has none
        screen = open(home, MediatorsPresentFragment.newInstance(saveTraining(true, 1, 1, 2)));
        TextView empty = (TextView) screen.findViewById(R.id.textView26);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(home.getString(R.string.no_mediators), empty.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.mediatorslist).getVisibility());
    }

    @Test
    public void participantsAddedThenConductSessionLocksOutDataEntry() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining(false, 1, 1);
        training.addParticipant(mediator(1));
        training.addParticipant(mediator(2));

        View added = open(home, MediatorAddedFragment.newInstance(training));
        assertEquals("Awesome! You have added 2 participant(s) to your training",
                ((TextView) added.findViewById(R.id.medSelectedText)).getText().toString());
        assertEquals(Arrays.asList("Meena Kumari", "Suresh Yadav"),
                rowNames((ListView) added.findViewById(R.id.mediatorslistview)));
        click(added, R.id.nextScreen);
        assertTrue(shown(home) instanceof ChooseAssessmentFragment);

        click(shown(home).getView(), R.id.conduct_session);
        assertTrue(shown(home) instanceof RoundMediatorsFragment);
        assertEquals(1, reload(training).numGroups);

        home.onBackPressed();
        click(shown(home).getView(), R.id.skip_to_data_entry);
        assertEquals("Data entry not allowed as you have already started the session", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof ChooseAssessmentFragment);
    }

    @Test
    public void dataEntryLocksOutConductSession() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining(false, 1, 1);
        training.addParticipant(mediator(1));

        click(open(home, ChooseAssessmentFragment.newInstance(training)), R.id.skip_to_data_entry);
        assertTrue(shown(home) instanceof IndividualDataEntryFragment);
        assertEquals(-9999, reload(training).numGroups);

        home.onBackPressed();
        click(shown(home).getView(), R.id.conduct_session);
        assertEquals("Conduct Session not allowed as you have already started the data entry", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof ChooseAssessmentFragment);
    }

    /** A training by trainer 1 saved the way NewTrainingFragment's Yes saves it. */
    private static Training saveTraining(boolean newTraining, int assessment, Integer... districts) {
        Training training = new Training();
        training.date = "2025-01-10";
        training.place = "Sandila";
        training.assessment = new Select().from(Assessment.class).where("online_id = ?", assessment).executeSingle();
        training.language = new Select().from(Language.class).where("online_id = ?", 1).executeSingle();
        training.partner = new Select().from(Partner.class).where("online_id = ?", 1).executeSingle();
        training.kind_of_training = newTraining;
        training.trainer = new ArrayList<>(Arrays.asList(
                (Trainer) new Select().from(Trainer.class).where("online_id = ?", 1).executeSingle()));
        training.districts = new ArrayList<>();
        for (int id : districts) {
            training.districts.add((District) new Select().from(District.class).where("online_id = ?", id).executeSingle());
        }
        training.save();
        training.saveTrainers();
        training.saveDistricts();
        return training;
    }

    private static View open(HomeActivity home, android.support.v4.app.Fragment fragment) {
        home.replaceFragment(fragment);
        assertSame(fragment, shown(home));
        return fragment.getView();
    }

    private static Mediator mediator(int onlineId) {
        return new Select().from(Mediator.class).where("online_id = ?", onlineId).executeSingle();
    }

    private static Training reload(Training training) {
        return new Select().from(Training.class).where("id = ?", training.getId()).executeSingle();
    }

    private static int queued(String model) {
        return new Select().from(UploadQueue.class).where("model_name = ?", model).execute().size();
    }

    private static CheckBox box(ListView list, int row) {
        return (CheckBox) list.getChildAt(row).findViewById(R.id.checkBox);
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.mediatorName)).getText().toString());
        }
        return names;
    }
}
