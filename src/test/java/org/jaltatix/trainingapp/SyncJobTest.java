/*
 * Drives the home screen's sync button against the test server and checks both halves of a sync.
 * First the queued local models are uploaded. Then the server's change log is downloaded and
 * applied, and the stored log timestamp records how far it got. Helpers build local data the way
 * the app's screens would, act as a second client that changes the server directly, and read rows
 * back from the server. Another helper puts a one-path fake server on the real server's port, so
 * replies the real server never gives can be tried.
 */
package org.jaltatix.trainingapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;

public class SyncJobTest extends AppTestSupport {
    @Test
    public void syncUploadsCompletedTrainingMediatorsFirstThenDownloadsLog() throws IOException {
        HomeActivity home = loginAndOpenHome();
        Mediator pooja = newMediator("Pooja Rani", "9451234567");
        UploadQueue.addToUploadQueue(pooja);
        Training training = finishedTrainingWith(pooja);
        // Six entries: the new mediator plus what storing and finishing her training queued.
        assertEquals(6, UploadQueue.getSize());

        sync(home);
        // A failed upload ends the sync before the change log is fetched (see the next test), so
        // this toast shows that both halves went through.
        assertEquals(home.getString(R.string.get_log_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UploadQueue.getSize());
        assertEquals("", ((TextView) home.findViewById(R.id.sync_text)).getText().toString());
        // The mediator is sent before the training, so the server has already given her id 7 when
        // the training's participants are uploaded; the server's copy of the training below must
        // refer to that id.
        assertEquals(7, pooja.online_id);
        assertEquals(3, training.online_id);
        for (Score score : training.getScores()) {
            // Each score must have been uploaded and given a server id; a score that was never
            // sent keeps 0, as the later tests show for mediators.
            assertTrue(score.online_id > 20);
        }
        JsonObject onServer = serverRow(home, "training", 3);
        assertEquals("Kheri", onServer.get("place").getAsString());
        assertEquals(7, onServer.getAsJsonArray("participants").get(0).getAsJsonObject().get("online_id").getAsInt());
        assertEquals("Pooja Rani", serverRow(home, "mediator", 7).get("name").getAsString());
        // The change log (the server's entry for the new mediator) was downloaded after the upload.
        assertEquals("0000000001", new SessionPrefs(home).getTimestamp());
    }

    @Test
    public void uploadErrorsShowToastsAndKeepEverythingQueued() throws IOException {
        HomeActivity home = loginAndOpenHome();
        // Another client removed mediator 6, whom this trainer then marked trained (an edit).
        assertEquals(200, otherClient(home, "DELETE", "mediator/6/", null));
        // Mediator 6 still exists locally because no change log has been downloaded yet, so the
        // edit is queued for a row the server no longer has.
        Mediator anil = new Select().from(Mediator.class).where("online_id = ?", 6).executeSingle();
        anil.istrained = true;
        anil.save();
        UploadQueue.addToUploadQueue(anil);
        Mediator pooja = newMediator("Pooja Rani", "9451234567");
        UploadQueue.addToUploadQueue(pooja);

        sync(home);
        // The failed edit stops the sync before the new mediator is sent and before the change log
        // is fetched: both entries stay queued, she gets no online id and the timestamp is
        // unchanged.
        assertEquals(home.getString(R.string.service_available), ShadowToast.getTextOfLatestToast());
        assertEquals(2, UploadQueue.getSize());
        assertEquals(0, pooja.online_id);
        assertEquals("0000000000", new SessionPrefs(home).getTimestamp());

        // With nothing listening on the port, the connection itself fails, which gives a different
        // toast and still keeps both entries.
        server.stop();
        sync(home);
        assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, UploadQueue.getSize());

        // A reply to the edit that names no online_id leaves both queued.
        HttpServer noId = serve(server.port(), "/api/v1/mediator/", 200, "{}");
        // The fake is stopped in finally, so an exception in the sync does not leave the port
        // bound.
        try {
            sync(home);
        } finally {
            noId.stop(0);
        }
        assertEquals(2, UploadQueue.getSize());
    }

    @Test
    public void aNewMediatorWhoseReplyNamesNoOnlineIdStaysQueued() throws IOException {
        HomeActivity home = loginAndOpenHome();
        Mediator pooja = newMediator("Pooja Rani", "9451234567");
        UploadQueue.addToUploadQueue(pooja);
        // The port is read before the server stops, so the fake can take its place at the same
        // base URL.
        int port = server.port();
        server.stop();
        // A 201 "created" reply whose empty object names no online_id.
        HttpServer noId = serve(port, "/api/v1/mediator/", 201, "{}");
        try {
            sync(home);
        } finally {
            noId.stop(0);
        }
        assertEquals(1, UploadQueue.getSize());
        // online_id stays 0, so she still counts as unsent.
        assertEquals(0, pooja.online_id);
    }

    @Test
    public void anUploadCancelledByClosingHomeLetsTheNextSyncUpload() {
        HomeActivity home = loginAndOpenHome();
        // A second home screen over the same intent, so that one can be destroyed while the other
        // is kept for the follow-up sync.
        ActivityController<HomeActivity> leaving = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        // Lets the work posted during setup finish before the queue is touched.
        idle();
        UploadQueue.addToUploadQueue(newMediator("Pooja Rani", "9451234567"));
        // The upload starts, and its screen closes before the result reaches the main thread.
        leaving.get().findViewById(R.id.action_sync_button).performClick();
        // Destroyed before idle(), so the upload's result has no live screen to reach.
        leaving.destroy();
        idle();

        Mediator ravi = newMediator("Ravi Kumar", "9451234568");
        UploadQueue.addToUploadQueue(ravi);
        sync(home);
        // Both mediators have left the queue, so the abandoned upload did not leave its entry
        // blocking the next sync.
        assertEquals(0, UploadQueue.getSize());
        assertTrue(ravi.online_id > 0);
    }

    @Test
    public void syncDownloadsChangesMadeByAnotherClient() throws IOException {
        HomeActivity home = loginAndOpenHome();
        // The server gives the new district online_id 4, which the lookup below relies on.
        otherClient(home, "POST", "district/", "{\"district_name\": \"Kheri\"}");
        // District 2 is the one named Hardoi, as the assertion below reads through the mediator's
        // reference.
        otherClient(home, "PUT", "mediator/1/", "{\"name\": \"Meena Devi\", \"district\": 2}");
        otherClient(home, "DELETE", "mediator/6/", null);

        sync(home);
        assertEquals(home.getString(R.string.get_log_success), ShadowToast.getTextOfLatestToast());
        District kheri = new Select().from(District.class).where("online_id = ?", 4).executeSingle();
        assertEquals("Kheri", kheri.district_name);
        Mediator meena = new Select().from(Mediator.class).where("online_id = ?", 1).executeSingle();
        assertEquals("Meena Devi", meena.name);
        assertEquals("Hardoi", meena.district.district_name);
        assertNull(new Select().from(Mediator.class).where("online_id = ?", 6).executeSingle());
        // Three changes were logged, and the stored timestamp is that of the last one applied.
        assertEquals("0000000003", new SessionPrefs(home).getTimestamp());
    }

    @Test
    public void changeLogSkipsUnknownTablesAndReportsHttpAndNetworkErrors() throws IOException {
        HomeActivity home = loginAndOpenHome();
        // The server no longer knows the stored key, so it answers the change log with 401.
        new SessionPrefs(home).setToken("stale");
        sync(home);
        assertEquals(home.getString(R.string.get_log_error), ShadowToast.getTextOfLatestToast());
        // A failed download stores no timestamp.
        assertEquals("0000000000", new SessionPrefs(home).getTimestamp());

        int port = server.port();
        server.stop();
        // The fake log lists a known table, then one the app does not handle; only the District
        // row is applied.
        HttpServer logServer = serve(port, "/get_log/", 200, "["
                + "{\"log\": {\"entry_table\": \"District\", \"action\": 1, \"timestamp\": \"0000000005\"},"
                + " \"online_id\": 4, \"data\": {\"district_name\": \"Kheri\"}},"
                + "{\"log\": {\"entry_table\": \"Village\", \"action\": 1, \"timestamp\": \"0000000006\"},"
                + " \"online_id\": 9, \"data\": {\"village_name\": \"Misrikh\"}}]");
        try {
            sync(home);
        } finally {
            logServer.stop(0);
        }
        assertEquals(home.getString(R.string.get_log_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(new Select().from(District.class).where("online_id = ?", 4).executeSingle());
        // The timestamp stops at the District entry's 5, not at 6 from the skipped Village entry,
        // so a skipped entry does not advance it.
        assertEquals("0000000005", new SessionPrefs(home).getTimestamp());

        // Both the fake and the real server are stopped now, so this download cannot connect.
        sync(home);
        assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals("0000000005", new SessionPrefs(home).getTimestamp());
    }

    private static void sync(HomeActivity home) {
        // Looks the button up from the window's decor view, so it is found wherever it sits in the
        // activity's views.
        click(home.getWindow().getDecorView(), R.id.action_sync_button);
    }

    /**
     * Uses the seeded district and partner with online_id 1; the mediator is only stored locally,
     * and callers queue her themselves.
     */
    private static Mediator newMediator(String name, String phone) {
        District district = new Select().from(District.class).where("online_id = ?", 1).executeSingle();
        Partner partner = new Select().from(Partner.class).where("online_id = ?", 1).executeSingle();
        Mediator mediator = new Mediator(name, "", "F", phone, district, partner, false, 0);
        mediator.saveToDB();
        return mediator;
    }

    /** A training stored, attended, scored and finished as the app's screens do it. */
    private static Training finishedTrainingWith(Mediator participant) {
        // The training's only district is the participant's own, passed by its online id.
        Training training = saveTraining("Kheri", "2025-01-10", 1, false, new int[]{participant.district.online_id});
        training.facilitator = byOnlineId(Trainer.class, 2);
        training.language = byOnlineId(Language.class, 2);
        training.save();
        training.addParticipant(participant);
        UploadQueue.addToUploadQueue(training);
        training.getParticipants();
        training.initOrLoadScores(new ArrayList<>(training.participants));
        // Finishing is what makes the training and its scores eligible for upload, as the pop test
        // in UploadQueueTest shows for unfinished trainings.
        training.finish_Training();
        return training;
    }

    /** A change made by another client of the server, as trainer1. */
    private static int otherClient(HomeActivity home, String method, String path, String json) throws IOException {
        // The same base URL as the app's, so the change lands on the server that the sync talks
        // to.
        HttpURLConnection c = (HttpURLConnection) new URL(home.getString(R.string.base_url) + "/api/v1/" + path).openConnection();
        c.setRequestMethod(method);
        // Authenticates with this session's key, so the change is made as the logged-in USER.
        c.setRequestProperty("Authorization", "ApiKey " + USER + ":" + new SessionPrefs(home).getToken());
        if (json != null) {
            c.setDoOutput(true);
            // A body is written only when one is given; a DELETE goes out with none.
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the reply; the status is returned
        // unchecked, and callers assert on it where it matters.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /** A row as the server lists it. */
    private static JsonObject serverRow(HomeActivity home, String model, int onlineId) throws IOException {
        URL url = new URL(home.getString(R.string.base_url) + "/api/v1/" + model + "/?limit=0&username=" + USER
                + "&api_key=" + new SessionPrefs(home).getToken());
        String body = new String(url.openStream().readAllBytes(), UTF_8);
        JsonArray rows = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("objects");
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get("online_id").getAsInt() == onlineId) {
                return row.getAsJsonObject();
            }
        }
        // null when no listed row has the id; callers then fail on the field they read from it.
        return null;
    }

    /** A server that answers only the given path, always with the given status and body. */
    private static HttpServer serve(int port, String path, int status, String reply) throws IOException {
        // Binding throws an IOException while the port is still held, which is why callers stop
        // the real server first; a backlog of 0 lets the system choose one.
        HttpServer log = HttpServer.create(new InetSocketAddress(port), 0);
        // A context matches every request path that starts with path, so deeper paths and query
        // strings get the same reply, and other paths get HttpServer's 404.
        log.createContext(path, exchange -> {
            byte[] body = reply.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The body's length is passed, so the reply goes out with a Content-Length instead of
            // chunked.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the reply; without it, the client would keep waiting for
            // the body to end.
            exchange.close();
        });
        log.start();
        return log;
    }
}
