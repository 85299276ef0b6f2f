package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import com.activeandroid.query.Select;

import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;
import org.junit.Test;

public class LoginJobTest extends AppTestSupport {
    @Test
    public void loginDownloadsEverythingAndOpensHome() {
        HomeActivity home = loginAndOpenHome();
        SessionPrefs prefs = new SessionPrefs(home);
        assertEquals(40, prefs.getToken().length());
        assertEquals("Asha Verma", prefs.getTrainerName());
        assertEquals(6, new Select().from(Mediator.class).execute().size());
        assertEquals(2, new Select().from(Training.class).execute().size());
    }
}
