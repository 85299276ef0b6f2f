/*
 * Stores a training session and its many-to-many links to trainers, participating mediators and
 * districts as ActiveAndroid join rows, and manages the question scores for each participant.
 * Server JSON comes in through addOrUpdateTrainingDetails, which either refreshes the row matched
 * by online_id or builds a new one. A training built in memory on the device goes through saveToDB
 * instead. The trainer, participants, districts and scores lists are not columns: getTrainers,
 * getParticipants, getDistricts and getScores fill them from the join tables, so a caller must
 * load a list before reading it. Finished trainings and new scores are pushed into UploadQueue,
 * and the home sync badge is refreshed.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jaltatix.trainingapp.HomeActivity;

@Table(name = "Training")
public class Training extends BaseModel {
    /**
     * A single trainer stored as a column, kept apart from the trainer list, which lives in the
     * join table.
     */
    @Column(name = "facilitator")
    @Expose
    public Trainer facilitator;

    /**
     * Not a column. saveTrainers writes each entry as a TrainingTrainerModel row, and getTrainers
     * rebuilds the list from those rows.
     */
    @Expose
    public List<Trainer> trainer;

    /**
     * Not a column. getDistricts fills it, or it is built from the participants' districts before
     * saveDistricts writes it out.
     */
    public List<District> districts;

    /**
     * Cache that each getScores call overwrites.
     */
    public List<Score> scores;

    /**
     * Not a column. getParticipants replaces it from the link rows, and finish_Training,
     * checkDeletedParticipants and initOrLoadScores read it.
     */
    @Expose
    public List<Mediator> participants;

    @Column(name = "state")
    @Expose
    public State state;

    @Column(name = "place")
    @Expose
    public String place;

    @Column(name = "date")
    @Expose
    public String date;

    @Column(name = "assessment")
    @Expose
    public Assessment assessment;

    @Column(name = "partner")
    @Expose
    public Partner partner;

    @Column(name = "language")
    @Expose
    public Language language;

    @Column(name = "type")
    @Expose
    public boolean trainingType;

    /**
     * getTrainingType reads this flag, not trainingType, to choose its label.
     */
    @Column(name = "kind_of_training")
    @Expose
    public boolean kind_of_training;

    /**
     * Copied from server data; finish_Training overwrites it with the number of linked
     * participants.
     */
    @Column(name = "participants_count")
    @Expose
    public int participants_count;

    @Column(name = "numGroups")
    public int numGroups;

    /**
     * Set by finish_Training and saveToDB; getCompletedTrainings selects rows where it is stored
     * as 1.
     */
    @Column(name = "completed")
    public boolean completed;

    public Training() {
        // saveToDB reads facilitator.name, so a caller must set facilitator before calling it.
        this.facilitator = null;
    }

    /**
     * Does nothing for null data. Each trainer, language, partner, assessment and mediator is
     * resolved by its online_id among rows already stored, so a reference that was not synced
     * first becomes null. A missing JSON key makes JsonObject.get return null, and the getAs call
     * then throws.
     */
    public static void addOrUpdateTrainingDetails(int training_online_id, JsonObject trainingdata) {
        if (trainingdata != null) {
            Training training = new Select()
                    .from(Training.class)
                    .where("online_id = ?", training_online_id)
                    .executeSingle();
            if (training != null) {

                // executeSingle removes at most one trainer link here before the trainer from the
                // JSON is linked again.
                TrainingTrainerModel object = new Select()
                        .from(TrainingTrainerModel.class)
                        .where("training = ?", training.getId())
                        .executeSingle();
                if (object != null) {
                    object.delete();
                }
                // Only the first element of the trainer array is used.
                Trainer trainer = new Select()
                        .from(Trainer.class)
                        .where("online_id = ?", trainingdata.getAsJsonArray("trainer").get(0))
                        .executeSingle();
                TrainingTrainerModel trainingTrainerModel = new TrainingTrainerModel();
                trainingTrainerModel.training = training;
                trainingTrainerModel.trainer = trainer;
                trainingTrainerModel.save();
                training.language = new Select()
                        .from(Language.class)
                        .where("online_id = ?", trainingdata.get("language").getAsInt())
                        .executeSingle();
                training.trainingType = trainingdata.get("trainingType").getAsBoolean();

                training.kind_of_training = trainingdata.get("kind_of_training").getAsBoolean();

                training.facilitator = (new Select()
                        .from(Trainer.class)
                        .where("online_id = ?", trainingdata.get("facilitator").getAsInt())
                        .executeSingle());

                training.participants_count = trainingdata.get("participants_count").getAsInt();

                // All participant links are cleared and rebuilt, so each rebuilt link starts at
                // groupNumber -1 and earlier group assignments are dropped.
                List<TrainingParticipantsModel> all_models = new Select()
                        .from(TrainingParticipantsModel.class)
                        .where("training = ?", training.getId())
                        .execute();
                if (all_models.size() != 0) {
                    for (TrainingParticipantsModel una_touch_model : all_models) {
                        una_touch_model.delete();
                    }
                }
                JsonArray participants_id_array = trainingdata.get("participants").getAsJsonArray();
                for (int i = 0; i < participants_id_array.size(); i++) {
                    TrainingParticipantsModel model = new TrainingParticipantsModel();
                    model.participant = new Select()
                            .from(Mediator.class)
                            .where("online_id = ?", participants_id_array.get(i).getAsInt())
                            .executeSingle();
                    // A participant not stored here gets no link.
                    if (model.participant == null)
                        continue;
                    model.training = training;
                    model.groupNumber = -1;
                    model.save();
                }


                training.place = trainingdata.get("place").getAsString();
                training.date = trainingdata.get("date").getAsString();
                training.partner = (new Select().from(Partner.class)
                        .where("online_id = ?", trainingdata.get("partner").getAsInt())
                        .executeSingle());

                training.assessment = (new Select().from(Assessment.class)
                        .where("online_id = ?", trainingdata.get("assessment").getAsInt())
                        .executeSingle());
                // The existing row already has an id, so the links above could be written before
                // this save.
                training.save();

            } else {

                // New row: it must be saved before any join row is written, because join rows
                // refer to its id.
                Training new_training = new Training();

                new_training.date = trainingdata.get("date").getAsString();
                new_training.place = trainingdata.get("place").getAsString();

                ArrayList<Trainer> list_of_trainers = new ArrayList<>();
                list_of_trainers.add((new Select().from(Trainer.class)
                        .where("online_id = ?", trainingdata.getAsJsonArray("trainer").get(0).getAsInt())
                        .executeSingle()));
                new_training.trainer = list_of_trainers;

                new_training.facilitator = (new Select().from(Trainer.class)
                        .where("online_id = ?", trainingdata.get("facilitator").getAsInt())
                        .executeSingle());

                new_training.language = (new Select().from(Language.class)
                        .where("online_id = ?", trainingdata.get("language").getAsInt())
                        .executeSingle());

                new_training.assessment = (new Select().from(Assessment.class)
                        .where("online_id = ?", trainingdata.get("assessment").getAsInt())
                        .executeSingle());

                new_training.partner = (new Select().from(Partner.class)
                        .where("online_id = ?", trainingdata.get("partner").getAsInt())
                        .executeSingle());

                new_training.trainingType = trainingdata.get("trainingType").getAsBoolean();

                new_training.kind_of_training = trainingdata.get("kind_of_training").getAsBoolean();

                new_training.participants_count = trainingdata.get("participants_count").getAsInt();

                // Saved now so the participant links below can refer to its id; it is saved again
                // once the districts are known.
                new_training.save();

                JsonArray participants_id_array = trainingdata.get("participants").getAsJsonArray();
                // Distinct districts of the linked participants; for example, participants from
                // districts A, A and B give [A, B].
                List<District> list_of_districts = new ArrayList<>();

                for (int i = 0; i < participants_id_array.size(); i++) {
                    TrainingParticipantsModel model = new TrainingParticipantsModel();
                    model.participant = new Select()
                            .from(Mediator.class)
                            .where("online_id = ?", participants_id_array.get(i).getAsInt())
                            .executeSingle();
                    // A participant not stored here gets no link.
                    if (model.participant == null)
                        continue;
                    // The participant's district is looked up again by its online_id to get the
                    // stored row.
                    District district = new Select().from(District.class)
                            .where("online_id = ?", model.participant.district.online_id).executeSingle();
                    if(!list_of_districts.contains(district))
                        list_of_districts.add(district);
                    model.training = new_training;
                    model.groupNumber = -1;
                    model.save();
                }
                // The second save is followed by writing the trainer and district join rows from
                // the cached lists.
                new_training.districts = list_of_districts;
                new_training.save();
                new_training.saveTrainers();
                new_training.saveDistricts();
            }
        }
    }

    /**
     * Unknown online_id does nothing. Otherwise it deletes participant, trainer and district
     * links, then the scores together with any upload entry for each score, and last the training
     * row.
     */
    public static void deleteTrainingDetails(int onlineId) {
        Training training = new Select()
                .from(Training.class)
                .where("online_id = ?", onlineId)
                .executeSingle();
        if (training != null) {
            List<TrainingParticipantsModel> all_models = new Select()
                    .from(TrainingParticipantsModel.class)
                    .where("training = ?", training.getId())
                    .execute();

            if (all_models.size() != 0) {
                for (TrainingParticipantsModel model : all_models) {
                    model.delete();
                }
            }
            List<TrainingTrainerModel> all_models_trainer = new Select()
                    .from(TrainingTrainerModel.class)
                    .where("training = ?", training.getId())
                    .execute();

            if (all_models_trainer.size() != 0) {
                for (TrainingTrainerModel model : all_models_trainer) {
                    model.delete();
                }
            }

            List<TrainingDistrictsModel> districtLinks =
                    new Select().from(TrainingDistrictsModel.class).where("training = ?", training.getId()).execute();

            if(districtLinks.size() != 0) {
                for(TrainingDistrictsModel districtsModel : districtLinks) {
                    districtsModel.delete();
                }
            }

            List<Score> all_models_scores = new Select()
                    .from(Score.class)
                    .where("training = ?", training.getId())
                    .execute();

            if (all_models_scores.size() != 0) {
                for (Score model : all_models_scores) {
                    // Upload entries are matched by the score's simple class name and id, so a
                    // deleted score is not uploaded later.
                    UploadQueue scoreQueueModel = new Select()
                            .from(UploadQueue.class)
                            .where("model_name = ?", model.getClass().getSimpleName())
                            .where("model_id = ?", model.getId())
                            .executeSingle();

                    if (scoreQueueModel != null) {
                        scoreQueueModel.delete();
                    }

                    model.delete();
                }
            }
            training.delete();
        }
    }

    /**
     * Writes a link only when this training and mediator have none, so repeated calls keep a
     * single link. New links start in group -1, and the training must already be saved so that
     * getId is set.
     */
    public void addParticipant(Mediator participant) {
        TrainingParticipantsModel model = new TrainingParticipantsModel();
        List<TrainingParticipantsModel> all_models = new Select()
                .from(TrainingParticipantsModel.class)
                .where("training = ?", getId())
                .where(" participant = ?", participant.getId())
                .execute();
        if (all_models.size() == 0) {
            model.participant = participant;
            model.training = this;
            model.groupNumber = -1;
            model.save();

        }
    }

    /**
     * Expects an existing link: with none, executeSingle returns null and setting groupNumber
     * throws.
     */
    public void assignParticipantToRound(Mediator participant, int groupNumber) {
        TrainingParticipantsModel model = new Select()
                .from(TrainingParticipantsModel.class)
                .where("training = ?", getId())
                .where("participant = ?", participant.getId())
                .executeSingle();
        model.groupNumber = groupNumber;
        model.save();
    }

    /**
     * Refreshes participants, then checks that no link has group_number -9999.
     */
    public boolean allParticipantsAssigned() {
        getParticipants();
        return this.getUnassignedParticipants().size() == 0;
    }

    /**
     * Keeps a score only while its participant is still linked and its question belongs to this
     * assessment and language. Every other score goes to UploadQueue.deleteFromUploadQueue before
     * the badge is refreshed.
     */
    public void checkDeletedParticipants() {
        getParticipants();
        List<Question> questions = new Select().from(Question.class).where("assessment = ?", assessment.getId()).where("language = ?", language.getId()).execute();
        List<Score> scores = this.getScores();
        //test for  deletions
        for (Score score : scores) {
            if (this.participants.contains(score.participant) && questions.contains(score.question))
                continue;
            UploadQueue.deleteFromUploadQueue(score);
        }

        HomeActivity.updateSyncBadge();
    }

    /**
     * Removes every link for this pair; the participant's scores stay.
     */
    public void deleteParticipant(Mediator participant) {
        List<TrainingParticipantsModel> all_models = new Select()
                .from(TrainingParticipantsModel.class)
                .where("training = ?", getId())
                .where(" participant = ?", participant.getId())
                .execute();
        for (TrainingParticipantsModel unaModel : all_models) {
            unaModel.delete();
        }
    }

    /**
     * Marks the training completed, recounts participants from the links and flags each untrained
     * mediator as trained, queuing only the ones it changed. For example, 5 linked mediators with
     * 2 already trained give participants_count 5 and 3 queued mediators.
     */
    public void finish_Training() {
        this.completed = true;
        this.getParticipants();
        this.participants_count = participants.size();
        for (Mediator mediator : this.participants) {
            if (!mediator.istrained) {
                mediator.istrained = true;
                mediator.save();
                UploadQueue.addToUploadQueue(mediator);
            }
        }
        this.save();
        HomeActivity.updateSyncBadge();
    }

    /**
     * Does not depend on this instance; returns every training whose completed column is 1.
     */
    public List<Training> getCompletedTrainings() {
        return new Select()
                .from(Training.class)
                .where("completed = 1")
                .execute();
    }

    /**
     * Rebuilds the districts cache from the join rows on each call.
     */
    public List<District> getDistricts() {
        List<TrainingDistrictsModel> districtLinks = new Select()
                .from(TrainingDistrictsModel.class)
                .where("training = ?", getId())
                .execute();

        this.districts = new ArrayList<>();
        for(TrainingDistrictsModel model : districtLinks) {
            this.districts.add(model.district);
        }
        return this.districts;
    }

    public Trainer getFacilitator() {
        return facilitator;
    }

    /**
     * Loads the trainer, participant and score caches in one call.
     */
    public void getManyToMany() {
        getTrainers();
        getParticipants();
        getScores();
    }

    /**
     * online_id comes from BaseModel.
     */
    public int getOnlineId() {
        return online_id;
    }

    /**
     * Returns -1 when the mediator has no link. Links made by addParticipant or
     * addOrUpdateTrainingDetails also hold -1 until assignParticipantToRound changes them.
     */
    public int getParticipantRoundNumber(Mediator participant) {
        TrainingParticipantsModel model = new Select()
                .from(TrainingParticipantsModel.class)
                .where("training = ?", getId())
                .where("participant = ?", participant.getId())
                .executeSingle();
        if (model == null) {
            return -1;
        } else {
            return model.groupNumber;
        }
    }

    /**
     * Leaves out scores stored as -1.
     */
    public List<Score> getParticipantScore(Mediator participant) {
        return new Select()
                .from(Score.class)
                .where("training = ?", getId())
                .where("participant = ?", participant.getId())
                .where("score != -1")
                .execute();

    }

    /**
     * Returns nothing: it replaces the participants field with the mediator of each link row, and
     * callers read that field afterwards.
     */
    public void getParticipants() {
        List<TrainingParticipantsModel> participantLinks = new Select()
                .from(TrainingParticipantsModel.class)
                .where("training = ?", getId())
                .execute();
        this.participants = new ArrayList<>();
        for (TrainingParticipantsModel participantLink : participantLinks) {
            this.participants.add(participantLink.participant);
        }
    }

    /**
     * Matches links on the exact group_number.
     */
    public List<Mediator> getParticipantsInGroup(int roundNumber) {
        List<TrainingParticipantsModel> models = new Select().from(TrainingParticipantsModel.class)
                .where("training = ?", getId()).where("group_number = ?", roundNumber)
                .execute();
        List<Mediator> mediators = new ArrayList<>();
        for (TrainingParticipantsModel model : models) {
            mediators.add(model.participant);
        }
        return mediators;
    }

    public List<Score> getScores() {
        scores = new Select()
                .from(Score.class)
                .where("training = ?", getId())
                .execute();
        return scores;
    }

    public void getTrainers() {
        List<TrainingTrainerModel> models = new Select().from(TrainingTrainerModel.class).where("training = ?", getId()).execute();
        this.trainer = new ArrayList<>();
        for (TrainingTrainerModel model : models) {
            this.trainer.add(model.trainer);
        }
    }

    /**
     * For a date d, a true kind_of_training gives "New Training_d" and false gives "Refresher_d".
     */
    public String getTrainingType() {
        return kind_of_training ? "New Training_" + date : "Refresher_" + date;
    }

    /**
     * Only links whose group_number is -9999 are counted here.
     */
    public List<Mediator> getUnassignedParticipants() {
        List<TrainingParticipantsModel> models =
                new Select().from(TrainingParticipantsModel.class)
                        .where("training = ?", getId())
                        .where("group_number = ?", -9999)
                        .execute();
        List<Mediator> mediators = new ArrayList<>();
        for (TrainingParticipantsModel model : models) {
            mediators.add(model.participant);
        }
        return mediators;
    }

    /**
     * Creates a score with initial value 1 for each participant and active question of this
     * assessment and language that has no score yet, and queues it for upload. For example, 2
     * participants, 3 active questions and 1 existing score give 5 new queued scores.
     */
    public void initOrLoadScores(List<Mediator> participants) {
        // If there are no participants, assume all.
        if (participants.size() == 0) {
            participants.addAll(this.participants);
        }

        List<Question> questions = new Select()
                .from(Question.class)
                .where("assessment = ?", assessment.getId())
                .where("language = ?", language.getId())
                .where("active = ?", true)
                .execute();
        // All inserts share one transaction. An exception is logged and skips
        // setTransactionSuccessful, so endTransaction rolls back the batch.
        ActiveAndroid.beginTransaction();
        try {
            for (Mediator participant : participants) {
                for (Question question : questions) {
                    Score score = new Select()
                            .from(Score.class)
                            .where("training = ?", getId())
                            .where("participant = ?", participant.getId())
                            .where("question = ?", question.getId())
                            .executeSingle();
                    // An existing score is kept unchanged.
                    if (score != null) {
                        continue;
                    }
                    score = new Score(this, participant, question, 1);
                    UploadQueue.addToUploadQueue(score);
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public Boolean isCompleted() {
        return completed;
    }

    /**
     * Needs the districts list to be set; writes one join row per entry and deletes no earlier
     * rows.
     */
    public void saveDistricts() {
        for(District district : districts) {
            TrainingDistrictsModel model = new TrainingDistrictsModel();
            model.training = this;
            model.district = district;
            model.save();
        }
    }


    /**
     * Stores a training built in memory and marks it completed. Each referenced model is replaced
     * by the stored row with the same online_id, and a facilitator or partner whose name is null
     * counts as absent. The training is saved with its first trainer, then each participant is
     * linked and their distinct districts are recorded. facilitator, partner, language,
     * assessment, trainer and participants must be non-null beforehand.
     */
    public void saveToDB() {
        districts = new ArrayList<>();
        this.completed = true;
        this.assessment = (new Select().from(Assessment.class)
                .where("online_id = ?", this.assessment.online_id)
                .executeSingle());
        if (this.facilitator.name == null) {
            this.facilitator = null;
        } else {
            this.facilitator = (new Select().from(Trainer.class)
                    .where("online_id = ?", this.facilitator.online_id)
                    .executeSingle());
        }
        this.language = (new Select().from(Language.class)
                .where("online_id = ?", this.language.online_id)
                .executeSingle());
        if (this.partner.partner_name == null) {
            this.partner = null;
        } else {
            this.partner = (new Select().from(Partner.class)
                    .where("online_id = ?", this.partner.online_id)
                    .executeSingle());
        }
        // Only the first trainer's online_id is used, and the query result replaces the whole
        // list.
        this.trainer = new Select().from(Trainer.class).where("online_id = ?", this.trainer.get(0).online_id).execute();

        // Saved before the links so they can refer to its id.
        save();
        saveTrainers();
        for (int i = 0; i < this.participants.size(); i++) {
            Mediator participant = new Select()
                    .from(Mediator.class)
                    .where("online_id = ?", this.participants.get(i).online_id)
                    .executeSingle();
            this.addParticipant(participant);
            // The contains check keeps each district once in the list that saveDistricts writes.
            if(!districts.contains(participant.district))
                districts.add(participant.district);
        }
        this.saveDistricts();

    }

    /**
     * Deletes every trainer link of this training, then writes one per cached trainer, so the
     * stored links match the trainer list.
     */
    public void saveTrainers() {
        List<TrainingTrainerModel> old_trainers = new Select().from(TrainingTrainerModel.class).where("training = ?", getId()).execute();
        for (TrainingTrainerModel object : old_trainers) {
            object.delete();
        }
        for (Trainer trainer1 : this.trainer) {
            TrainingTrainerModel trainingTrainerModel = new TrainingTrainerModel();
            trainingTrainerModel.trainer = trainer1;
            trainingTrainerModel.training = this;
            trainingTrainerModel.save();
        }
    }

    @Override
    public String toString() {
        // Completed trainings get the prefix "C:  " and others "I:  ", for example "I:   Training
        // at P on D".
        return String.format("%s Training at %s on %s", completed ? "C:  " : "I:  ", place, date);
    }
}
