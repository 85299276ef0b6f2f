package org.jaltatix.trainingapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.gson.annotations.Expose;

/**
 * This is a base model which provides the 'online_id'
 * all the other models will extend this model.
 * The 'online_id' stores the 'id' of the objects at the backend
 */

public class BaseModel extends Model {

    /**
     * The backend id. Every upsert and delete driven by server data matches on this column, not on
     * the local row id.
     */
    @Column(name = "online_id")
    @Expose
    public int online_id;

    /*
    constructor
     */
    public BaseModel() {
        super();
    }

}
