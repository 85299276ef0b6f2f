/*
 * Join row linking a training to a participating mediator with its group; Training creates links
 * at -1 and counts those at -9999 as unassigned.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "trainingParticipants")
public class TrainingParticipantsModel extends Model {

    @Column(name = "training")
    @Expose
    public Training training;
    @Expose
    @Column(name = "participant")
    public Mediator participant;
    @Column(name = "group_number")
    public int groupNumber;
}
