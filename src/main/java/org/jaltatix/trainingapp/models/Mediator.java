/*
 * Holds mediator records synced by backend online_id, with district and partner references and
 * their villages, which live as AssignedVillages link rows rather than as a column.
 * addOrUpdateMediatorDetails fills a row from JSON and resolves district and partner by their
 * online ids. saveToDB does the same resolution for an object built in memory, then writes the
 * mediator and one link row per village. getVillages reads the links back into assigned_villages,
 * and equality and hashing use the local row id.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Mediator")
public class Mediator extends BaseModel implements Comparable{

    @Column(name = "name")
    @Expose
    public String name;

    @Column(name = "father_name")
    @Expose
    public String father_name = null;

    @Column(name = "gender")
    @Expose
    public String gender;

    @Column(name = "phone_no")
    @Expose
    public String phone_no;

    @Column(name = "district")
    @Expose
    public District district;

    @Column(name = "partner")
    @Expose
    public Partner partner;

    @Column(name = "role")
    @Expose
    public Integer role;

    /**
     * These are not columns, so ActiveAndroid does not persist them; they exist only on the
     * in-memory object.
     */
    public int statusChecked = 0 ;
    public boolean statusMarked = false;

    @SuppressWarnings("unused")
    @Expose
    public List<Village> assigned_villages;

    @Column(name = "istrained")
    @Expose
    public Boolean istrained = true;


    @Column(name = "old_coco_id")
    @Expose
    public long old_coco_id;

    @Column(name = "mediator_label")
    @Expose
    public String mediator_label;

    /*
    constructor
     */

    public Mediator() {

    }

    public Mediator(String name, String father_name, String gender,
                    String phone_no, District district,
                    Partner partner, Boolean istrained) {
        this.name = name;
        this.father_name = father_name;
        this.gender = gender;
        this.phone_no = phone_no;
        this.district = district;
        this.partner = partner;
        this.istrained = istrained;
        this.assigned_villages = new ArrayList<>();
    }

    public Mediator(String name, String father_name, String gender,
                    String phone_no, District district,
                    Partner partner, Boolean istrained,
                    Integer role) {
        this.name = name;
        this.father_name = father_name;
        this.gender = gender;
        this.phone_no = phone_no;
        this.district = district;
        this.partner = partner;
        this.istrained = istrained;
        this.assigned_villages = new ArrayList<>();
        this.role = role;
    }

    /**
     * District and partner are looked up by the online ids in the JSON, so those rows must be
     * synced first; a missing match stores a null reference. father_name, role, istrained and the
     * other fields keep their values, or their defaults for a new row.
     */
    public static void addOrUpdateMediatorDetails(int online_id, JsonObject json) {
        if (json != null) {
            Mediator temp_mediator;
            // FIRST FETCH BY ONLINE ID
            temp_mediator = new Select().from(Mediator.class).
                    where("online_id = ?", online_id).executeSingle();

            if (temp_mediator != null) {
                // EXISTS
                temp_mediator.name = json.get("name").getAsString();
                temp_mediator.district = new Select().from(District.class).
                        where("online_id = ?", json.get("district").getAsInt()).executeSingle();
                temp_mediator.gender = json.get("gender").getAsString();
                temp_mediator.phone_no = json.get("phone_no").getAsString();
                temp_mediator.partner = new Select().from(Partner.class).
                        where("online_id = ?", json.get("partner").getAsInt()).executeSingle();
            } else {
                // NOT EXISTS
                temp_mediator = new Mediator();
                temp_mediator.online_id = online_id;
                temp_mediator.name = json.get("name").getAsString();
                temp_mediator.district = new Select().from(District.class).
                        where("online_id = ?", json.get("district").getAsInt()).executeSingle();
                temp_mediator.gender = json.get("gender").getAsString();
                temp_mediator.phone_no = json.get("phone_no").getAsString();
                temp_mediator.partner = new Select().from(Partner.class).
                        where("online_id = ?", json.get("partner").getAsInt()).executeSingle();
            }

            temp_mediator.save();

        }
    }

    public static void deleteMediatorDetails(int onlineId) {
        Mediator mediator = new Select().from(Mediator.class).where("online_id = ?", onlineId).executeSingle();
        if (mediator != null) { mediator.delete(); }
    }

    /**
     * Replaces assigned_villages on each call with the villages of link rows whose mediator column
     * equals this row's id.
     */
    public List<Village> getVillages() {
        this.assigned_villages = new ArrayList<>();
        List<AssignedVillages> villageLinks = new Select().from(AssignedVillages.class)
                .where("mediator = ?", this.getId()).execute();
        for (AssignedVillages villageLink : villageLinks) {
            this.assigned_villages.add(villageLink.village);
        }
        return this.assigned_villages;
    }

    /*
    helpers
     */

    @Override
    public int compareTo(Object another) {
        return name.compareTo(((Mediator) another).name);
    }

    /**
     * district and partner may be detached objects carrying only an online_id; each is swapped for
     * the stored row with that id, becoming null when none matches. The mediator is saved before
     * its links, and each village is saved first, so that every AssignedVillages row can reference
     * both ids. Every call inserts a fresh link row per village.
     */
    public void saveToDB() {
        this.district = new Select().from(District.class).
                where("online_id = ?", this.district.online_id).executeSingle();
        this.partner = new Select().from(Partner.class).
                where("online_id = ?", this.partner.online_id).executeSingle();
        this.save();
        for (Village v : assigned_villages) {
            v.save();
            AssignedVillages av = new AssignedVillages();
            av.mediator = this;
            av.village = v;
            av.save();
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit row id into an int by xoring its halves: id 5 gives 5, which is added
        // to 31 times the superclass hash.
        result = 31 * result + (int) (getId() ^ (getId() >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {

        return o != null && o instanceof Mediator && this.getId().longValue() == ((Mediator) o).getId().longValue();
    }

    public Boolean getIstrained() {
        return istrained;
    }

}
