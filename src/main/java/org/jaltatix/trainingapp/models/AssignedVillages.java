/*
 * Link-table row joining one Mediator to one Village. ActiveAndroid stores each reference as the
 * other row's id, and Mediator writes and reads these rows to hold its village list.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "AssignedVillages")

public class AssignedVillages extends Model {

    @SuppressWarnings("unused")
    @Column(name = "mediator")
    @Expose
    Mediator mediator;

    @SuppressWarnings("unused")
    @Column(name = "village")
    @Expose
    Village village;

    /*
    constructor
     */
    public AssignedVillages() {

    }

    /*
    helpers
     */
    public Mediator getMediator() {
        return mediator;
    }

    public Village getVillage() {
        return village;
    }
}
