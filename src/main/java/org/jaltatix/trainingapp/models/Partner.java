/*
 * Keeps partners as rows keyed by backend online_id, with JSON upsert and delete helpers and
 * ordering and display by partner_name.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

@Table(name = "Partner")
public class Partner extends BaseModel implements Comparable {

    @Column(name = "partner_name")
    @Expose
    public String partner_name;


    /*
    constructor
     */

    public Partner() {
    }


    /**
     * Reuses the stored row for online_id when present, or otherwise makes a new one with that id.
     * In both cases only partner_name is taken from the JSON, and a null payload writes nothing.
     */
    public static void addOrUpdatePartnerDetails(int online_id, JsonObject json) {
        if (json != null) {
            Partner temp_partner;
            // FIRST FETCH BY ONLINE ID
            temp_partner = new Select().from(Partner.class).
                    where("online_id = ?", online_id).executeSingle();

            //CHECK IF ITEM EXISTS: YES/NO?
            if (temp_partner == null) {
                // NOT EXISTS
                temp_partner = new Partner();
                temp_partner.online_id = online_id;
            }
            //PARSE THE JSON STRING IN BOTH CASES
            temp_partner.partner_name = json.get("partner_name").getAsString();
            temp_partner.save();

        }

    }

    /**
     * Removes the first row with that online_id, if any; an unknown id is a no-op.
     */
    public static void deletePartnerDetails(int onlineId) {
        Partner partner = new Select().from(Partner.class).where("online_id = ?", onlineId).executeSingle();
        if (partner != null) { partner.delete(); }
    }

    /*
    helpers
     */

    @Override
    public int compareTo(Object another) {
        return partner_name.compareTo(((Partner) another).partner_name);
    }

    @Override
    public String toString() {
        return partner_name;
    }
}
