/*
 * Records one score a participant got on a question in a training, as a row keyed by backend
 * online_id; saveToDB resolves the three references by online id before saving.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

@Table(name = "Score")
public class Score extends BaseModel {

    @Column(name = "participant")
    @Expose
    public Mediator participant;

    @Column(name = "training")
    @Expose
    public Training training;

    @Column(name = "question")
    @Expose
    public Question question;

    @Column(name = "score")
    @Expose
    public int score;

    /**
     * constructor
     */

    public Score() {
    }

    /**
     * Saves the row immediately, so each call to this constructor inserts a new Score. The
     * references are stored as given, without resolving online ids.
     */
    public Score(Training training, Mediator participant, Question question, int score) {
        this.training = training;
        this.participant = participant;
        this.question = question;
        this.score = score;
        this.save();
    }

    public static void addOrUpdateScoreDetails(int online_id, JsonObject json) {

    }

    public static void deleteScoreDetails(int onlineId) {
        Score score = new Select().from(Score.class).where("online_id = ?", onlineId).executeSingle();
        if (score != null) {
            score.delete();
        }
    }

    /**
     * Each reference is replaced by the stored row with the same online_id, becoming null if none
     * exists, so Mediator, Training and Question rows should be synced first.
     */
    public void saveToDB() {
        this.participant = new Select().from(Mediator.class).
                where("online_id = ?", this.participant.online_id).executeSingle();
        this.training = new Select().from(Training.class).
                where("online_id = ?", this.training.online_id).executeSingle();
        this.question = new Select().from(Question.class).
                where("online_id = ?", this.question.online_id).executeSingle();
        this.save();
    }


}
