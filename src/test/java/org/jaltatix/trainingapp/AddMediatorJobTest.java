/*
 * Drives the add-mediator form, which is reached from a training's attendance screen, and checks
 * what each save button stores. Each test logs in, saves a training through saveTraining and opens
 * the form with openAddMediator. It then types with fill and taps with click; click idles the main
 * looper, so toasts and fragment swaps have landed before the asserts run. Results are read back
 * from the ActiveAndroid tables: the Mediator rows, the training's participants and the
 * UploadQueue entries.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import java.util.Arrays;

import org.jaltatix.trainingapp.fragments.AddMediatorFragment;
import org.jaltatix.trainingapp.fragments.MediatorsPresentFragment;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddMediatorJobTest extends AppTestSupport {

    @Test
    public void savedMediatorsJoinTheTrainingAndAreQueued() {
        HomeActivity home = loginAndOpenHome();
        // Two districts make the form show its district spinner. With one district, as in the next
        // test, the spinner stays gone.
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1, 2});
        View form = openAddMediator(home, training);

        fill(form, "Pooja Rani", "9123456780");
        click(form, R.id.male);
        Spinner district = (Spinner) form.findViewById(R.id.mediatorDistrict);
        assertEquals(View.VISIBLE, district.getVisibility());
        // Selection 1 and selection 0 pick different districts, and the read-back below expects
        // each mediator to hold the one chosen for it.
        district.setSelection(1);
        // Save-and-add-more keeps the form open and clears its fields, so the same form view is
        // reused for the second mediator.
        click(form, R.id.save_and_add_more);
        assertEquals(home.getString(R.string.mediator_successfully_added), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof AddMediatorFragment);
        assertEquals("", text(form, R.id.mediatorName));

        fill(form, "Rita Devi", "9812345670");
        click(form, R.id.female);
        district.setSelection(0);
        // Save-and-return stores the second mediator and goes back to the attendance screen.
        click(form, R.id.save_and_return);
        assertTrue(shown(home) instanceof MediatorsPresentFragment);

        Mediator pooja = byPhone("9123456780");
        assertEquals("Pooja Rani", pooja.name);
        assertEquals("M", pooja.gender);
        assertEquals("Hardoi", pooja.district.district_name);
        assertEquals("Gram Vikas Samiti", pooja.partner.partner_name);
        // The partner and role 0 are not chosen on the form, so they come from the training and
        // the form's default.
        assertEquals(0, (int) pooja.role);
        Mediator rita = byPhone("9812345670");
        assertEquals("F", rita.gender);
        assertEquals("Sitapur", rita.district.district_name);
        // Called before participants is read, so that the field holds the links the form saved.
        training.getParticipants();
        assertEquals(Arrays.asList(pooja, rita), training.participants);
        // Each saved mediator queues one Mediator entry, so two saves give two.
        assertEquals(2, new Select().from(UploadQueue.class).where("model_name = ?", "Mediator").execute().size());
    }

    @Test
    public void missingNameAndInvalidPhoneAreRefusedUnlessNoPhone() {
        HomeActivity home = loginAndOpenHome();
        View form = openAddMediator(home, saveTraining("Sandila", "2025-01-10", 1, false, new int[]{2}));
        assertEquals(View.GONE, form.findViewById(R.id.mediatorDistrict).getVisibility());

        for (int button : new int[]{R.id.save_and_return, R.id.save_and_add_more}) {
            // A name of only a space counts as missing, even when the phone is valid.
            fill(form, " ", "9123456780");
            click(form, button);
            assertEquals(home.getString(R.string.add_new_mediator_incomplete_details), ShadowToast.getTextOfLatestToast());
            // Each is refused as invalid: empty, five digits, ten digits starting with 6, nine
            // digits, a letter among digits, and all nines.
            for (String phone : new String[]{"", "12345", "6123456789", "912345678", "91234567a0", "9999999999"}) {
                fill(form, "Pooja Rani", phone);
                click(form, button);
                // The phone is the assertion message, so a failure names the rejected input.
                assertEquals(phone, home.getString(R.string.invalid_phone_no), ShadowToast.getTextOfLatestToast());
            }
        }
        // The same six rows the duplicate test sees after its refused saves, so no refused attempt
        // stored a mediator or queued anything.
        assertEquals(6, new Select().from(Mediator.class).execute().size());
        assertEquals(0, UploadQueue.getSize());

        // with "no phone" ticked the phone is not checked and a placeholder is stored
        fill(form, "Pooja Rani", "12345");
        // Ticking no-phone disables the phone field, so the invalid number left in it is not
        // checked.
        click(form, R.id.phone_checkbox);
        assertFalse(form.findViewById(R.id.phoneNumber).isEnabled());
        click(form, R.id.save_and_return);
        Mediator pooja = new Select().from(Mediator.class).where("name = ?", "Pooja Rani").executeSingle();
        assertNotEquals("12345", pooja.phone_no);
        // With a single district, the mediator takes that district without a spinner choice.
        assertEquals("Hardoi", pooja.district.district_name);
        assertEquals(1, UploadQueue.getSize());
        assertTrue(shown(home) instanceof MediatorsPresentFragment);
    }

    @Test
    public void storedPhoneIsRefusedAsDuplicate() {
        HomeActivity home = loginAndOpenHome();
        Training training = saveTraining("Sandila", "2025-01-10", 1, false, new int[]{1});
        View form = openAddMediator(home, training);

        for (int button : new int[]{R.id.save_and_return, R.id.save_and_add_more}) {
            // This phone already belongs to a stored mediator, so both buttons refuse it and the
            // form stays showing.
            fill(form, "Pooja Rani", "9876543210");
            click(form, button);
            assertEquals(home.getString(R.string.duplicate_mediator), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(6, new Select().from(Mediator.class).execute().size());
        assertEquals(0, UploadQueue.getSize());
        training.getParticipants();
        assertTrue(training.participants.isEmpty());
        assertTrue(shown(home) instanceof AddMediatorFragment);
    }

    /** Opens attendance for the training and taps its add button. */
    private static View openAddMediator(HomeActivity home, Training training) {
        // shown idles and runs pending transactions, so both fragment swaps are complete before
        // the form's view is returned.
        home.replaceFragment(MediatorsPresentFragment.newInstance(training));
        click(shown(home).getView(), R.id.adduser);
        assertTrue(shown(home) instanceof AddMediatorFragment);
        return shown(home).getView();
    }

    /**
     * Both fields are set on every call, so text from an earlier attempt never carries over.
     */
    private static void fill(View form, String name, String phone) {
        ((EditText) form.findViewById(R.id.mediatorName)).setText(name);
        ((EditText) form.findViewById(R.id.phoneNumber)).setText(phone);
    }

    private static Mediator byPhone(String phone) {
        // executeSingle gives the first matching row, or null when no mediator has that phone.
        return new Select().from(Mediator.class).where("phone_no = ?", phone).executeSingle();
    }
}
