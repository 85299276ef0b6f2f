/*
 * Checks the completed-training screen opened from the home list: the training's details, its
 * participant score list, the CSV report, and the mediator detail screen a score row opens. Each
 * test logs in, opens the second training through openRampur and reads views by id, and tapRow
 * opens a participant. The report test runs once without the storage permission and once after
 * granting it. It then reads the file written to external storage and the share intent the screen
 * starts. Robolectric's shadows record the permission request, hold the granted permissions and
 * list the started intents.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.jaltatix.trainingapp.fragments.CompletedTrainingFragment;
import org.jaltatix.trainingapp.fragments.MediatorDetailFragment;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Question;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** A tall screen, so that the score list below the training details gets room. */
@Config(qualifiers = "h1000dp")
public class CompletedTrainingJobTest extends AppTestSupport {

    @Test
    public void completedTrainingShowsItsDetailsScoresAndWritesTheReport() throws Exception {
        HomeActivity home = loginAndOpenHome();
        View view = openRampur(home);
        assertEquals("2024-11-15", text(view, R.id.textView15));
        assertEquals(": Rampur", text(view, R.id.textView22));
        assertEquals(": Sitapur, Hardoi", text(view, R.id.textViewDistrict));
        assertEquals("Mediator Assessment", text(view, R.id.textViewAssessmentName));
        assertEquals(": Gram Vikas Samiti", text(view, R.id.textView24));
        assertEquals(": Asha Verma", text(view, R.id.textView27));
        assertEquals(": Ravi Kumar", text(view, R.id.facilitatorName));
        assertEquals(": Hindi", text(view, R.id.textView29));
        assertEquals(": New Training", text(view, R.id.textView39));
        assertEquals(": With Video", text(view, R.id.textView_category));
        // Three rows, one per participant, sorted by name.
        List<View> rows = rows(view, R.id.scoreList);
        assertEquals(3, rows.size());
        assertEquals("Geeta Devi", text(rows.get(0), R.id.mediator_in_round));
        // A score of 2 is drawn in the fail colour, while 3 and 4 are green.
        assertScore(rows.get(0), "2", R.color.round_fail);
        assertEquals("Meena Kumari", text(rows.get(1), R.id.mediator_in_round));
        assertScore(rows.get(1), "4", R.color.greenbuttoncolor);
        assertEquals("Suresh Yadav", text(rows.get(2), R.id.mediator_in_round));
        assertScore(rows.get(2), "3", R.color.greenbuttoncolor);

        // Without the storage permission it is only asked for.
        File report = new File(Environment.getExternalStorageDirectory(), "Asha Verma_2024-11-15.csv");
        click(view, R.id.generate_csv);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        assertFalse(report.exists());
        // Robolectric records the permission request as a started activity; consuming it here
        // leaves the share chooser as the next intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());

        // A question the server has since made inactive, in both languages, has no scores and no row.
        for (int language = 1; language <= 2; language++) {
            JsonObject question = JsonParser.parseString("{\"assessment\": 1, \"section\": 3, \"serial\": 5,"
                    + " \"tag\": \"Follow-up\", \"active\": false, \"text\": \"Retired question\"}").getAsJsonObject();
            question.addProperty("language", language);
            // 8 + language gives question ids 9 and 10.
            Question.addOrUpdateQuestionDetails(8 + language, question);
        }
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(view, R.id.generate_csv);
        List<String> lines = Files.readAllLines(report.toPath(), StandardCharsets.UTF_8);
        // Nine lines. Index 2 is the header with the participant names, index 4 holds one
        // question's 0 or 1 per participant, and index 7 holds the totals 2, 4 and 3, which match
        // the score list.
        assertEquals(9, lines.size());
        assertEquals(" ,Questions/Name of Mediator,Geeta Devi,Meena Kumari,Suresh Yadav", lines.get(2));
        assertEquals("2,Did the mediator introduce the topic of the video?,0,1,1", lines.get(4));
        assertEquals(" ,Total,2,4,3", lines.get(7));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose stream is a content URI under the app's provider
        // authority, ending in the report's file name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("org.jaltatix.trainingapp.provider", uri.getAuthority());
        assertEquals("Asha Verma_2024-11-15.csv", uri.getLastPathSegment());
    }

    @Test
    public void participantOpensMediatorDetailWithScoresAndTags() {
        HomeActivity home = loginAndOpenHome();
        View view = openRampur(home);
        // Row 0 is the first participant in name order.
        tapRow(view, 0);
        assertTrue(shown(home) instanceof MediatorDetailFragment);
        view = shown(home).getView();
        assertEquals("Geeta Devi", text(view, R.id.name));
        assertEquals("F", text(view, R.id.gender));
        assertEquals("8765432190", text(view, R.id.phoneNumber));
        assertEquals("Jan Sahayog Trust", text(view, R.id.partner));
        assertEquals("Hardoi", text(view, R.id.district));
        List<View> rows = rows(view, R.id.groupScoreList);
        // The group score row names the training as kind of training, underscore, date.
        assertEquals("New Training_2024-11-15", text(rows.get(0), R.id.mediator_in_round));
        assertScore(rows.get(0), "2", R.color.round_fail);
        // The tags row lists one tag per line, each followed by a newline.
        assertEquals("Introduction\nDiscussion\n", text(rows.get(1), R.id.question_tag));

        // A phone number that is not 10 characters long shows as N/A.
        Mediator meena = new Select().from(Mediator.class).where("online_id = ?", 1).executeSingle();
        // This number has 11 characters, so the detail screen shows N/A instead of it.
        meena.phone_no = "05862-25431";
        meena.save();
        // Back returns to the completed-training screen, and the second participant is tapped
        // there.
        home.onBackPressed();
        tapRow(shown(home).getView(), 1);
        view = shown(home).getView();
        assertEquals("Meena Kumari", text(view, R.id.name));
        assertEquals("N/A", text(view, R.id.phoneNumber));
        rows = rows(view, R.id.groupScoreList);
        assertEquals("New Training_2024-11-15", text(rows.get(0), R.id.mediator_in_round));
        assertScore(rows.get(0), "4", R.color.greenbuttoncolor);
        // Only one row, so unlike the first participant no tags row follows the score.
        assertEquals(1, rows.size());
    }

    /** Taps the older seed training, Rampur, in Your Trainings. */
    private static View openRampur(HomeActivity home) {
        View root = shown(home).getView();
        // Index 1 is the second row of the training list, and it must exist among the attached
        // rows.
        View row = rows(root, R.id.training_listView).get(1);
        assertEquals("Rampur", text(row, R.id.training_place));
        ((ListView) root.findViewById(R.id.training_listView)).performItemClick(row, 1, 1);
        assertTrue(shown(home) instanceof CompletedTrainingFragment);
        return shown(home).getView();
    }

    private static void tapRow(View root, int position) {
        ListView list = (ListView) root.findViewById(R.id.scoreList);
        // The position doubles as the item id, and the row view is taken from the attached rows.
        list.performItemClick(rows(root, R.id.scoreList).get(position), position, position);
        idle();
    }
}
