/*
 * Join row linking a training to one trainer; Training.saveTrainers rewrites these rows and
 * getTrainers reads them.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "trainingTrainer")
public class TrainingTrainerModel extends BaseModel {

    @Column(name = "training")
    @Expose
    public Training training;

    @Column(name = "trainer")
    @Expose
    public Trainer trainer;
}
