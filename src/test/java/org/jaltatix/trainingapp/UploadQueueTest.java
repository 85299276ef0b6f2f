/*
 * Checks the upload queue's rules directly on the models. Each model gets one entry, with action 1
 * for a model not yet on the server and 0 for an edit. A delete drops an unsent entry or queues a
 * -1 entry. The tests also check which entry pop hands out. Each test logs in first, so the seeded
 * training, mediator, question and scores are in the database.
 */
package org.jaltatix.trainingapp;

import static org.junit.Assert.*;

import com.activeandroid.query.Select;

import org.jaltatix.trainingapp.models.BaseModel;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class UploadQueueTest extends AppTestSupport {
    private Training rampur;
    private Mediator meena;
    private Question question;

    @Before
    public void loginForSeedData() {
        submitLogin(USER, PASSWORD);
        rampur = new Select().from(Training.class).where("online_id = ?", 1).executeSingle();
        meena = new Select().from(Mediator.class).where("online_id = ?", 1).executeSingle();
        question = new Select().from(Question.class).where("online_id = ?", 1).executeSingle();
    }

    @Test
    public void addQueuesOncePerModelAsAddOrEdit() {
        // A score that is not on the server yet, while meena already has online_id 1.
        Score fresh = new Score(rampur, meena, question, 1);
        UploadQueue.addToUploadQueue(fresh);
        UploadQueue.addToUploadQueue(fresh);
        UploadQueue.addToUploadQueue(meena);
        // Adding the same score a second time adds no entry.
        assertEquals(2, UploadQueue.getSize());
        assertEquals(1, entry(fresh).get(0).action);
        assertEquals(0, entry(meena).get(0).action);
    }

    @Test
    public void deleteDropsUnsentNewRowsButQueuesDeletesOnceSent() {
        Score unsent = new Score(rampur, meena, question, 1);
        UploadQueue.addToUploadQueue(unsent);
        // An entry that was never sent is dropped, and the local row is deleted along with it.
        UploadQueue.deleteFromUploadQueue(unsent);
        assertEquals(0, UploadQueue.getSize());
        assertNull(new Select().from(Score.class).where("id = ?", unsent.getId()).executeSingle());

        Score sent = new Score(rampur, meena, question, 0);
        UploadQueue.addToUploadQueue(sent);
        UploadQueue queued = entry(sent).get(0);
        // Marking the entry as sent means the delete must reach the server as well.
        queued.request_sent = true;
        queued.save();
        UploadQueue.deleteFromUploadQueue(sent);
        // The delete goes in as a second entry with action -1, next to the sent one rather than
        // replacing it.
        assertEquals(2, entry(sent).size());
        assertEquals(-1, entry(sent).get(1).action);

        // A score that already has a server row, online_id 7.
        Score stored = new Select().from(Score.class).where("online_id = ?", 7).executeSingle();
        UploadQueue.deleteFromUploadQueue(stored);
        assertEquals(-1, entry(stored).get(0).action);
        // The local row is kept; only the queued -1 entry records the delete.
        assertNotNull(new Select().from(Score.class).where("online_id = ?", 7).executeSingle());
    }

    @Test
    public void popGivesMediatorsFirstThenOnlyWorkOfCompletedTrainings() {
        // A training that is not finished, so pop returns null while only it and its score are
        // queued.
        Training open = new Training();
        open.place = "Kheri";
        open.date = "2025-01-10";
        open.save();
        UploadQueue.addToUploadQueue(open);
        UploadQueue.addToUploadQueue(new Score(open, meena, question, 1));
        assertNull(UploadQueue.pop());

        Score completedScore = new Select().from(Score.class).where("online_id = ?", 7).executeSingle();
        UploadQueue.addToUploadQueue(completedScore);
        assertEquals(entry(completedScore).get(0).getId(), UploadQueue.pop().getId());
        UploadQueue.addToUploadQueue(rampur);
        assertEquals(entry(rampur).get(0).getId(), UploadQueue.pop().getId());
        UploadQueue.addToUploadQueue(meena);
        assertEquals(entry(meena).get(0).getId(), UploadQueue.pop().getId());
    }

    /**
     * Queue entries for one model, matched by its simple class name and its local Id.
     */
    private static List<UploadQueue> entry(BaseModel model) {
        return new Select().from(UploadQueue.class)
                .where("model_name = ?", model.getClass().getSimpleName())
                .where("model_id = ?", model.getId()).execute();
    }
}
