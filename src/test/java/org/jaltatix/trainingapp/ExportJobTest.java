/*
 * Drives the data export end to end under Robolectric, starting from a logged-in home screen with
 * one participant in the upload queue. The drawer's version label is the trigger: four taps do
 * nothing, and the fifth writes a CSV of several tables to external storage and starts a mail
 * chooser that carries the file. The test then reads the file back and checks the section headers,
 * the total line count, the cell count per trainings row and two exact rows. Five more taps must
 * rewrite the same file with identical content.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.activeandroid.query.Select;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ExportJobTest extends AppTestSupport {

    @Test
    public void fiveTapsOnTheVersionExportAllTablesAndOfferThemByMail() throws Exception {
        HomeActivity home = loginAndOpenHome();
        // Meena (online id 1) is queued so that the upload-queue section has one row; that row is
        // checked near the end of the file.
        Mediator meena = new Select().from(Mediator.class).where("online_id = ?", 1).executeSingle();
        UploadQueue.addToUploadQueue(meena);
        View version = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                .getView().findViewById(R.id.textView6);
        File export = new File(Environment.getExternalStorageDirectory(), "final_data.csv");
        // Four taps stay below the trigger, so neither the file nor a started activity may exist
        // yet.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertFalse(export.exists());
        assertNull(shadowOf(home).getNextStartedActivity());

        version.performClick();
        assertEquals("App is busy please wait...", ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(export.toPath(), StandardCharsets.UTF_8);
        assertEquals("local_id,online_id,training.online_id,participant.online_id,question.online_id,score", lines.get(0));
        // The expected total is 48 lines, summed per section; the 20 equals the number of scores a
        // login stores.
        assertEquals(20 + 2 + 4 + 7 + 4 + 8 + 3, lines.size());
        for (String header : new String[]{
                "local_id,online_id,assessment.online_id,language.online_id,place,district.online_id,partner.online_id,training_Type,trainer.online_id",
                "local_id,training.online_id,participant.online_id,training_round",
                "local_id,online_id,training.online_id,trainer.online_id",
                "local_id,online_id,old_coco_id,gender,mediator_label,name,phone_no,father_name,partner.online_id,district.online_id,istrained",
                "local_id,model_id,model_name,action,request_sent"}) {
            assertTrue(header, lines.contains(header));
        }
        // Every trainings row has a cell per column of its header; a quoted cell keeps its commas.
        int trainings = lines.indexOf("local_id,online_id,assessment.online_id,language.online_id,place,"
                + "district.online_id,partner.online_id,training_Type,trainer.online_id");
        // The trainings section ends at a line of eight commas, nine empty cells, which stops the
        // loop. The regex splits only on commas followed by an even number of quotes, so commas
        // inside quoted cells stay put, and limit -1 keeps trailing empty cells.
        for (int i = trainings + 1; !lines.get(i).equals(",,,,,,,,"); i++) {
            assertEquals(lines.get(i), 9, lines.get(i).split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1).length);
        }
        assertTrue(lines.contains(meena.getId() + ",1,10001,F,Mediator,Meena Kumari,9876543210,Ram Prasad,1,1,true"));
        // The queued row for Meena carries her local id as the model id, and it sits on the
        // second-to-last line.
        assertEquals("1," + meena.getId() + ",Mediator,0,false", lines.get(lines.size() - 2));

        // The chooser wraps a send intent whose stream extra is the exported file's URI.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Training Data", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(export), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Five more taps export again into a fresh file.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        // Equal lines after a second five-tap cycle show that the tap count starts again after an
        // export and that the file is rewritten rather than appended to.
        assertEquals(lines, Files.readAllLines(export.toPath(), StandardCharsets.UTF_8));
    }
}
