/*
 * Opens the trainings list from the home screen's drawer and checks what it shows. Rows come
 * newest first, each with its place, date, assessment, a two-digit count and a status icon. A
 * finished training opens its summary, an unfinished one reopens its form filled in and locked,
 * and the floating button opens an empty form. With no trainings stored, only a message is shown.
 * Rows are read from the list's laid-out children, so each position in the assertions is also a
 * child index.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Delete;

import org.jaltatix.trainingapp.fragments.CompletedTrainingFragment;
import org.jaltatix.trainingapp.fragments.NewTrainingFragment;
import org.jaltatix.trainingapp.fragments.TrainingListFragment;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;
import org.junit.Test;

public class TrainingListJobTest extends AppTestSupport {

    @Test
    public void listShowsTrainingsNewestFirstAndOpensThem() {
        HomeActivity home = loginAndOpenHome();
        // an unfinished refresher training of partner 2 with Sunita Devi as facilitator
        Training sandila = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{2, 3});
        sandila.partner = byOnlineId(Partner.class, 2);
        sandila.facilitator = byOnlineId(Trainer.class, 3);
        sandila.save();
        openYourTrainings(home);

        ListView list = (ListView) shown(home).getView().findViewById(R.id.training_listView);
        // The two trainings already stored at login, plus this one.
        assertEquals(3, list.getCount());
        // Unfinished, hence the red icon, and a count of 00 because no one was added.
        assertRow(list, 0, "Sandila", "2025-01-10", "Mediator Assessment", "00", R.drawable.statusiconred);
        assertRow(list, 1, "Bilgram", "2024-12-02", "Lead Mediator Assessment", "02", R.drawable.statusicon);
        assertRow(list, 2, "Rampur", "2024-11-15", "Mediator Assessment", "03", R.drawable.statusicon);

        // a finished training opens its summary
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(shown(home) instanceof CompletedTrainingFragment);

        // an unfinished one reopens in the form, filled and locked
        home.onBackPressed();
        // The list is looked up again from the fragment shown after going back, rather than by
        // reusing the earlier reference.
        list = (ListView) shown(home).getView().findViewById(R.id.training_listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        View form = shown(home).getView();
        assertTrue(shown(home) instanceof NewTrainingFragment);
        TextView date = (TextView) form.findViewById(R.id.trainingDate);
        TextView place = (TextView) form.findViewById(R.id.trainingPlace);
        TextView districts = (TextView) form.findViewById(R.id.district_spinner);
        Spinner facilitator = (Spinner) form.findViewById(R.id.cofacilitatorName);
        Spinner type = (Spinner) form.findViewById(R.id.training_type_spinner);
        assertEquals("2025-01-10", date.getText().toString());
        assertEquals("Sandila", place.getText().toString());
        // The districts field is a TextView that shows the names joined by a comma and a space.
        assertEquals("Hardoi, Lucknow", districts.getText().toString());
        // Trainer 3, set as facilitator above.
        assertEquals("Sunita Devi", facilitator.getSelectedItem().toString());
        assertEquals("Refresher Training", type.getSelectedItem().toString());
        for (View field : new View[]{date, place, districts, facilitator, type}) {
            assertFalse(field.isEnabled());
        }

        // the floating button starts a new, empty training
        home.onBackPressed();
        click(shown(home).getView(), R.id.fab);
        View newForm = shown(home).getView();
        assertTrue(shown(home) instanceof NewTrainingFragment);
        // An empty, enabled date field shows that the form is new rather than a reopened training.
        assertEquals("", text(newForm, R.id.trainingDate));
        assertTrue(newForm.findViewById(R.id.trainingDate).isEnabled());
    }

    @Test
    public void noTrainingsShowsOnlyTheMessage() {
        HomeActivity home = loginAndOpenHome();
        // Removes the seeded trainings too, so the list has nothing to show.
        new Delete().from(Training.class).execute();
        openYourTrainings(home);

        View view = shown(home).getView();
        TextView message = (TextView) view.findViewById(R.id.textView11);
        assertEquals(home.getString(R.string.no_trainings_message), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        // The list and these other views are all GONE, leaving only the message.
        for (int id : new int[]{R.id.training_listView, R.id.textView17, R.id.textView2, R.id.textView4,
                R.id.textViewAssessmentName, R.id.textView5}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }

    /** Taps the drawer's "Your Trainings" row. */
    private static void openYourTrainings(HomeActivity home) {
        ListView drawer = (ListView) home.findViewById(R.id.navigation_listview);
        // The drawer's first row; getChildAt finds it because the drawer has been laid out.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertTrue(shown(home) instanceof TrainingListFragment);
    }

    private static void assertRow(ListView list, int i, String place, String date, String assessment,
                                  String count, int icon) {
        // Relies on row i being child i, which holds while the list is scrolled to the top.
        View row = list.getChildAt(i);
        assertEquals(place, text(row, R.id.training_place));
        assertEquals(date, text(row, R.id.training_date));
        assertEquals(assessment, text(row, R.id.training_assessment));
        assertEquals(count, text(row, R.id.training_vrp_count));
        ImageView status = (ImageView) row.findViewById(R.id.training_status);
        // Compares the resource the background was created from, as Robolectric records it, since
        // the drawable itself carries no resource id.
        assertEquals(icon, shadowOf(status.getBackground()).getCreatedFromResId());
    }
}
