/*
 * Holds trainers synced by backend online_id, each with a name, an active flag and a Language
 * reference. Rows are upserted from JSON, and saveToDB resolves the Language to its stored row. As
 * a Parcelable a trainer carries online_id, name, active and its Language between Android
 * components, and it sorts and prints by name.
 */
package org.jaltatix.trainingapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

@Table(name = "Trainer")
public class Trainer extends BaseModel implements Parcelable, Comparable {

    @Column(name = "name")
    @Expose
    public String name;

    @Column(name = "active")
    @Expose
    public Boolean active;

    @Column(name = "language")
    @Expose
    public Language language;

    /*
    constructor
     */

    public Trainer() {

    }

    /*
    helpers
     */
    protected Trainer(Parcel in) {
        // Reads in the exact order writeToParcel writes: the boxed online_id, then name, then
        // active as one byte where any nonzero value is true, then the Language parcelable using
        // its class loader.
        online_id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        active = (in.readByte() != 0);
        language = in.readParcelable(Language.class.getClassLoader());
    }

    public static void addOrUpdateTrainerDetails(int online_id, JsonObject json) {
        if (json != null) {
            Trainer temp_trainer;
            // FIRST FETCH BY ONLINE ID
            temp_trainer = new Select().from(Trainer.class).
                    where("online_id = ?", online_id).executeSingle();

            // Language is found by the JSON's language online id and becomes null if it is not
            // stored. A new row also gets online_id, while an existing one keeps its own.
            if (temp_trainer != null) {
                // EXISTS
                temp_trainer.name = json.get("name").getAsString();
                temp_trainer.active = json.get("active").getAsBoolean();
                temp_trainer.language = new Select().from(Language.class).
                        where("online_id = ?", json.get("language").getAsInt()).executeSingle();
            } else {
                // NOT EXISTS
                temp_trainer = new Trainer();
                temp_trainer.name = json.get("name").getAsString();
                temp_trainer.online_id = online_id;
                temp_trainer.active = json.get("active").getAsBoolean();
                temp_trainer.language = new Select().from(Language.class).
                        where("online_id = ?", json.get("language").getAsInt()).executeSingle();
            }
            temp_trainer.save();

        }
    }

    public static void deleteTrainerDetails(int onlineId) {
        Trainer trainer = new Select().from(Trainer.class).where("online_id = ?", onlineId).executeSingle();
        if (trainer != null) {
            trainer.delete();
        }
    }

    /**
     * The online id is kept in a local first because the next line overwrites this.language. A
     * detached Language, such as one read from a parcel, becomes the stored row, or null if none
     * matches.
     */
    public void saveToDB() {
        int languageOnlineId = this.language.online_id;
        this.language = new Select().from(Language.class).
                where("online_id = ?", languageOnlineId).executeSingle();
        this.save();
    }

    @Override
    public int compareTo(Object another) {
        return this.name.compareTo(((Trainer) another).name);
    }

    @Override
    public String toString() {
        return name;
    }

    public static final Creator<Trainer> CREATOR = new Creator<Trainer>() {
        @Override
        public Trainer createFromParcel(Parcel in) {
            return new Trainer(in);
        }

        @Override
        public Trainer[] newArray(int size) {
            return new Trainer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // online_id goes through writeValue, which tags its type, matching readValue on the
        // reading side.
        dest.writeValue(online_id);
        dest.writeString(name);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeParcelable(language, flags);
    }

}
