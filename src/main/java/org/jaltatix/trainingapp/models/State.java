/*
 * Read-only view of a state row keyed by backend online_id; state_name is package-private and
 * exposed through getStateName.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "State")
public class State extends BaseModel {

    /*
    constructor
     */

    public State() {

    }

    @Expose
    @Column(name = "state_name")
    String state_name;

    /*
    helpers
     */
    public String getStateName() {
        return state_name;
    }
}
