package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

@Table(name = "district")
public class District extends BaseModel implements Comparable{

    @Column(name = "district_name")
    @Expose
    public String district_name;

    /*
    constructor
     */
    public District() {

    }

    /**
     * Upsert keyed by online_id. A null json is ignored, and a missing "district_name" key throws.
     */
    public static void addOrUpdateDistrictDetails(int online_id, JsonObject json) {
        if (json != null) {
            District temp_district;
            // FIRST FETCH BY ONLINE ID
            temp_district = new Select().from(District.class).
                    where("online_id = ?", online_id).executeSingle();

            // CHECK IF ITEM EXISTS: YES/NO?
            if (temp_district == null) {
                // NOT EXISTS
                temp_district = new District();
                // Set only for a new row, because a fetched row already holds this online_id.
                temp_district.online_id = online_id;
            }
            //PARSE THE JSON STRING IN BOTH CASES
            temp_district.district_name = json.get("district_name").getAsString();
            temp_district.save();

        }
    }

    public static void deleteDistrictDetails(int onlineId) {
        District district= new Select().from(District.class).where("online_id = ?", onlineId).executeSingle();
        if (district != null) { district.delete(); }
    }

    /*
    helpers
     */

    @Override
    public int compareTo(Object another) {
        return district_name.compareTo(((District) another).district_name);
    }

    @Override
    public String toString() {
        return district_name;
    }

    @Override
    public boolean equals(Object o) {
        // if same object then same
        if (this == o) return true;
        // if o is null return false.
        if (o == null) return false;
        // if class of both objects are not same then return false.
        if (getClass() != o.getClass()) return false;
        // if super class condition fail then return false.
        if (!super.equals(o)) return false;

        // Past this point both objects are Districts that pass the inherited check, so the name
        // alone decides.
        District district = (District) o;

        // this.district_name must be non-null here.
        return this.district_name.equals(district.district_name);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the name so that districts equal under equals hash
        // alike. district_name must be non-null.
        int result = super.hashCode();
        result = 31 * result + district_name.hashCode();
        return result;
    }
}
