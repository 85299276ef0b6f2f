/*
 * Covers login. A successful login stores the session (a 40-character token, the trainer's name
 * and id, and a sync timestamp) and downloads participants, trainings, districts and scores, which
 * are counted and spot-checked through their relations. A fresh MainActivity then goes straight to
 * home. The failure test checks the toast for a blank password, for wrong credentials and for a
 * stopped server, and checks that a failed login stores neither a token nor any trainings.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.activeandroid.query.Select;

import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginJobTest extends AppTestSupport {
    @Test
    public void loginDownloadsEverythingAndOpensHome() {
        HomeActivity home = loginAndOpenHome();
        SessionPrefs prefs = new SessionPrefs(home);
        assertEquals(40, prefs.getToken().length());
        assertEquals("Asha Verma", prefs.getTrainerName());
        assertEquals(1, prefs.getTrainerId());
        // The timestamp of ten zeros is the value expected right after a first login.
        assertEquals("0000000000", prefs.getTimestamp());
        assertEquals(6, new Select().from(Mediator.class).execute().size());
        assertEquals(2, new Select().from(Training.class).execute().size());
        assertEquals(3, new Select().from(District.class).execute().size());
        assertEquals(20, new Select().from(Score.class).execute().size());

        Mediator suresh = new Select().from(Mediator.class).where("online_id = ?", 2).executeSingle();
        assertEquals("Sitapur", suresh.district.district_name);
        assertEquals(2, suresh.getVillages().size());
        Training rampur = new Select().from(Training.class).where("place = ?", "Rampur").executeSingle();
        // getManyToMany fills the training's trainer, participants and scores fields, which the
        // next lines read.
        rampur.getManyToMany();
        assertEquals("Asha Verma", rampur.trainer.get(0).name);
        assertEquals(3, rampur.participants.size());
        assertEquals(2, rampur.getDistricts().size());
        assertEquals(12, rampur.scores.size());

        // The stored token skips the login screen on the next launch.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginFailuresShowTheirToastsAndStoreNoSession() {
        // A password of only spaces counts as empty and gets the same toast as a missing one.
        MainActivity login = submitLogin(USER, "  ");
        assertEquals(text(R.string.empty_user_or_pwd), ShadowToast.getTextOfLatestToast());

        login = submitLogin(USER, "wrong");
        assertEquals(text(R.string.incorrect_user_credentials), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Stopping the mock server makes the request itself fail, which gives the generic "Login
        // Failed" toast.
        server.stop();
        login = submitLogin(USER, PASSWORD);
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new SessionPrefs(login).getToken());
        // No trainings are stored, because downloading only follows a successful login.
        assertEquals(0, new Select().from(Training.class).execute().size());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
