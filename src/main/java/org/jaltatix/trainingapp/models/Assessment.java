/*
 * Stores assessments as ActiveAndroid rows keyed by the backend online_id, with add-or-update and
 * delete helpers that sync rows from JSON, and ordering and display by name.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

@Table(name = "Assessment")
public class Assessment extends BaseModel implements Comparable{

    @Column(name = "name")
    @Expose
    public String name;

    @Column(name = "active")
    @Expose
    public Boolean active;

    /*
    constructor
     */

    public Assessment() {

    }

    /**
     * @param json po with all details to be saved
    */
    public static void addOrUpdateAssessmentDetails(int online_id, JsonObject json) {
        // A null payload is ignored. Otherwise any stored row with this online_id is reused, so
        // repeated syncs of one id update that row instead of adding another.
        if (json != null) {
            Assessment temp_assessment;
            // FIRST FETCH BY ONLINE ID
            temp_assessment = new Select().from(Assessment.class).
                    where("online_id = ?", online_id).executeSingle();

            //CHECK IF ITEM EXISTS: YES/NO?
            if (temp_assessment == null) {
                // NOT EXISTS
                temp_assessment = new Assessment();
                temp_assessment.online_id = online_id;
            }
            //PARSE THE JSON STRING IN BOTH CASES
            temp_assessment.name = json.get("name").getAsString();
            // Gson's get returns null for a missing key, so a payload lacking name or active
            // throws before save and nothing is written.
            temp_assessment.active = json.get("active").getAsBoolean();
            temp_assessment.save();

        }

    }

    public static void deleteAssessmentDetails(int onlineId) {
        Assessment assessment = new Select().from(Assessment.class).where("online_id = ?", onlineId).executeSingle();
        if (assessment != null) { assessment.delete(); }
    }


    /*
    helpers
     */

    @Override
    public int compareTo(Object another) {
        // Orders by String.compareTo on name, which is case-sensitive: "Zeta" sorts before "alpha"
        // because uppercase code points are lower.
        return name.compareTo(((Assessment) another).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
