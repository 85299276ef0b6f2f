/*
 * Drives the New Training form through its helpers: pick a date in the picker dialog, type a
 * place, tick districts in their dialog and choose spinner entries by label, then tap next. A
 * complete form opens a confirmation dialog, and only its yes button saves the training and moves
 * on to attendance; the test then checks the stored fields and relations. Other tests cover the
 * fallback assessment when none is active, a stored training without districts, the toast for each
 * missing field in turn, and the alert for a second training on the same date by the same trainer.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import java.util.Arrays;
import java.util.List;

import org.jaltatix.trainingapp.fragments.MediatorsPresentFragment;
import org.jaltatix.trainingapp.fragments.NewTrainingFragment;
import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.Training;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewTrainingJobTest extends AppTestSupport {

    @Test
    public void filledFormIsConfirmedSavedAndOpensAttendance() {
        HomeActivity home = loginAndOpenHome();
        View form = openNewTraining(home);
        DatePickerDialog picker = pickDate(form, 2024, 10, 5);
        // The picker's max date is no later than now, so a future training date cannot be chosen.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        ((EditText) form.findViewById(R.id.trainingPlace)).setText("Sandila");
        chooseDistricts(form, "Hardoi", "Sitapur");
        // The district field shows the ticked names joined by ", ".
        assertEquals("Hardoi, Sitapur", text(form, R.id.district_spinner));
        select(form, R.id.partnerSpinner, "Jan Sahayog Trust");
        select(form, R.id.training_type_spinner, "Refresher Training");
        select(form, R.id.assessment, "Lead Mediator Assessment");
        select(form, R.id.cofacilitatorName, "Ravi Kumar");
        select(form, R.id.language, "English");
        // A complete form is not saved yet; it opens the confirmation dialog read below.
        click(form, R.id.nextScreen);

        Dialog confirm = ShadowDialog.getLatestDialog();
        View shownConfirm = confirm.getWindow().getDecorView();
        assertEquals("2024-10-05", text(shownConfirm, R.id.training_date));
        assertEquals("Sandila", text(shownConfirm, R.id.training_place));
        assertEquals("Hardoi, Sitapur", text(shownConfirm, R.id.training_district));
        assertEquals("Asha Verma", text(shownConfirm, R.id.training_trainer));
        assertEquals("Ravi Kumar", text(shownConfirm, R.id.training_facilitator));
        confirm.findViewById(R.id.confirm_yes).performClick();

        assertTrue(shown(home) instanceof MediatorsPresentFragment);
        Training saved = new Select().from(Training.class).where("place = ?", "Sandila").executeSingle();
        assertEquals("2024-10-05", saved.date);
        // The chosen partner and assessment are stored with online id 2, and "Refresher Training"
        // is stored as kind_of_training false.
        assertEquals(2, saved.partner.online_id);
        assertEquals(2, saved.assessment.online_id);
        assertEquals("English", saved.language.language_name);
        assertEquals("Ravi Kumar", saved.facilitator.name);
        assertFalse(saved.kind_of_training);
        assertFalse(saved.completed);
        saved.getTrainers();
        // The logged-in trainer becomes the training's only trainer.
        assertEquals(1, saved.trainer.size());
        assertEquals("Asha Verma", saved.trainer.get(0).name);
        assertEquals("[Hardoi, Sitapur]", saved.getDistricts().toString());
    }

    @Test
    public void withNoActiveAssessmentTheFirstStoredOneIsConfirmed() {
        HomeActivity home = loginAndOpenHome();
        // Every assessment is made inactive, so the confirmation must fall back to the first
        // stored assessment.
        for (Assessment assessment : new Select().from(Assessment.class).<Assessment>execute()) {
            assessment.active = false;
            assessment.save();
        }
        View form = openNewTraining(home);
        pickDate(form, 2024, 10, 5);
        ((EditText) form.findViewById(R.id.trainingPlace)).setText("Sandila");
        chooseDistricts(form, "Hardoi");
        click(form, R.id.nextScreen);

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        Assessment first = new Select().from(Assessment.class).executeSingle();
        assertEquals(first.name, text(confirm.getWindow().getDecorView(), R.id.training_assessment));
    }

    @Test
    public void aTrainingWithoutDistrictsOpensLockedAndGoesOnToAttendance() {
        HomeActivity home = loginAndOpenHome();
        // The training is stored with an empty district list, so the form opens with an empty
        // district field and next goes straight to attendance, which lists its one participant.
        Training training = saveTraining("Kheri", "2025-01-12", 1, true, new int[]{}, 1);
        home.replaceFragment(NewTrainingFragment.newInstance(training));
        View form = shown(home).getView();
        assertEquals("", text(form, R.id.district_spinner));
        click(form, R.id.nextScreen);
        assertTrue(shown(home) instanceof MediatorsPresentFragment);
        assertEquals(1, ((ListView) shown(home).getView().findViewById(R.id.mediatorslist)).getCount());
    }

    @Test
    public void incompleteFormIsRefusedWithToasts() {
        HomeActivity home = loginAndOpenHome();
        View form = openNewTraining(home);
        EditText place = (EditText) form.findViewById(R.id.trainingPlace);

        // Each tap of next reports only the first problem, in this order: date, place, place too
        // short, district, trainer equal to facilitator. Fixing one reveals the next.
        assertNextToast(form, "You need to put in the date of training before you move forward");
        pickDate(form, 2024, 10, 5);
        assertNextToast(form, "You need to put in the place of training before you move forward");
        place.setText("ab");
        // Two characters are refused as a place name, while "Sandila" passes.
        assertNextToast(form, "Please enter the full name of the place of training");
        place.setText("Sandila");
        assertNextToast(form, "You need to select atleast one district to continue");
        chooseDistricts(form, "Hardoi");
        select(form, R.id.cofacilitatorName, "Asha Verma");
        assertNextToast(form, "Trainer and Facilitator cannot be the same person");

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Still only the two trainings from login, so no refused form saved anything.
        assertEquals(2, new Select().from(Training.class).execute().size());
        assertTrue(shown(home) instanceof NewTrainingFragment);
    }

    @Test
    public void sameDateAndTrainerIsRefusedWithAnAlert() {
        HomeActivity home = loginAndOpenHome();
        View form = openNewTraining(home);
        // 2024-11-15 is taken by a stored training of the same trainer, so an alert refuses the
        // form and nothing is saved.
        pickDate(form, 2024, 11, 15);
        ((EditText) form.findViewById(R.id.trainingPlace)).setText("Sandila");
        chooseDistricts(form, "Hardoi");
        click(form, R.id.nextScreen);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Training entry for same date and trainer is not allowed. Kindly try again or get in touch with the admin.",
                text(alert.getWindow().getDecorView(), android.R.id.message));
        assertEquals(2, new Select().from(Training.class).execute().size());
        assertTrue(shown(home) instanceof NewTrainingFragment);
    }

    /** Taps the drawer's "New Training" row. */
    private static View openNewTraining(HomeActivity home) {
        ListView drawer = (ListView) home.findViewById(R.id.navigation_listview);
        // Position 1 of the drawer opens New Training.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        assertTrue(shown(home) instanceof NewTrainingFragment);
        return shown(home).getView();
    }

    /** Opens the date picker from the date field and sets the date there (month 1-12). */
    private static DatePickerDialog pickDate(View form, int year, int month, int day) {
        click(form, R.id.trainingDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0, so the 1-12 month is lowered by one.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the date listener run before the form is read.
        idle();
        return picker;
    }

    /** Ticks the named districts in the district dialog and taps OK. */
    private static void chooseDistricts(View form, String... names) {
        click(form, R.id.district_spinner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.listViewDistrict);
        List<String> wanted = Arrays.asList(names);
        // Only rows that currently exist as child views are visited, so a district must be laid
        // out to be ticked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (wanted.contains(text(row, R.id.districtName))) {
                ((CheckBox) row.findViewById(R.id.districtCheckbox)).performClick();
            }
        }
        dialog.findViewById(R.id.district_ok).performClick();
        idle();
    }

    private static void select(View form, int spinnerId, String label) {
        Spinner spinner = (Spinner) form.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                // Selects the first entry whose toString equals the label.
                spinner.setSelection(i);
                return;
            }
        }
        // Fails the test when no entry matches, instead of leaving the spinner unchanged.
        fail("no " + label);
    }

    private static void assertNextToast(View form, String toast) {
        // Every call taps next again on the same form, so entered values carry over from one call
        // to the next.
        click(form, R.id.nextScreen);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
