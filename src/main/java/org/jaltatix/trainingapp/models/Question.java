/*
 * Stores assessment questions synced by backend online_id, each pointing at a Language and an
 * Assessment row and holding text, section, tag, serial and an active flag. Both
 * addOrUpdateQuestionDetails and saveToDB resolve those two references through their online ids
 * before saving, so Language and Assessment rows must be stored first. Equality and hashing use
 * the local row id.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

@Table(name = "Question")
public class Question extends BaseModel {

    @Column(name = "language")
    @Expose
    public Language language;

    @Column(name = "assessment")
    @Expose
    public Assessment assessment;

    @Column(name = "text")
    @Expose
    public String text;

    @Column(name = "section")
    @Expose
    public int section;

    @Column(name = "tag")
    @Expose
    public String tag;

    @Column(name = "serial")
    @Expose
    public int serial;

    @Column(name = "active")
    @Expose
    public Boolean active;

    /*
    constructor
     */

    public Question() {

    }

    /**
     * @param json po with all details to be saved
     */
    public static void addOrUpdateQuestionDetails(int online_id, JsonObject json) {
        if (json != null) {
            Question temp_question;
            // FIRST FETCH BY ONLINE ID
            temp_question = new Select().from(Question.class).
                    where("online_id = ?", online_id).executeSingle();

            // Language and assessment are found by the online ids in the JSON; if no stored row
            // matches, the reference is saved as null. Both branches set the same fields, and only
            // the new-row branch assigns online_id because an existing row already has it.
            if (temp_question != null) {
                // EXISTS
                temp_question.language = new Select().from(Language.class).
                        where("online_id = ?", json.get("language").getAsInt()).executeSingle();
                temp_question.text = json.get("text").getAsString();
                // section and serial use getAsInt, so a non-numeric value throws
                // NumberFormatException and nothing is saved.
                temp_question.section = json.get("section").getAsInt();
                temp_question.tag = json.get("tag").getAsString();
                temp_question.serial = json.get("serial").getAsInt();
                temp_question.active = json.get("active").getAsBoolean();
                temp_question.assessment = new Select().from(Assessment.class).
                        where("online_id = ?", json.get("assessment").getAsInt()).executeSingle();
            } else {
                // NOT EXISTS
                temp_question = new Question();
                temp_question.language = new Select().from(Language.class).
                        where("online_id = ?", json.get("language").getAsInt()).executeSingle();
                temp_question.text = json.get("text").getAsString();
                temp_question.online_id = online_id;
                temp_question.section = json.get("section").getAsInt();
                temp_question.tag = json.get("tag").getAsString();
                temp_question.serial = json.get("serial").getAsInt();
                temp_question.active = json.get("active").getAsBoolean();
                temp_question.assessment = new Select().from(Assessment.class).
                        where("online_id = ?", json.get("assessment").getAsInt()).executeSingle();
            }
            temp_question.save();
        }
    }

    public static void deleteQuestionDetails(int onlineId) {
        Question question = new Select().from(Question.class).where("online_id = ?", onlineId).executeSingle();
        if (question != null) { question.delete(); }
    }

    @Override
    public boolean equals(Object o) {

        // Compares local row ids only, so two objects loaded separately for the same row are equal
        // even if their fields differ in memory.
        return o != null && o instanceof Question && this.getId().longValue() == ((Question) o).getId().longValue();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (getId() ^ (getId() >>> 32));
        return result;
    }

    /*
    helpers
     */

    public void saveToDB() {
        // assessment and language may be objects holding only an online_id. Each is replaced by
        // the stored row with that id, or by null if none exists, before this question is saved.
        this.assessment = new Select().from(Assessment.class).
                where("online_id = ?", this.assessment.online_id).executeSingle();
        this.language = new Select().from(Language.class).
                where("online_id = ?", this.language.online_id).executeSingle();
        this.save();
    }

}
