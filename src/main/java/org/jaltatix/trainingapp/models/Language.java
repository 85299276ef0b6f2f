/*
 * Represents a language stored by backend online_id, synced from JSON and sortable and printable
 * by name. It can be passed between Android components as a Parcelable that carries only online_id
 * and language_name. Equality and hashing go by name ignoring case, so rows with different ids
 * named "Hindi" and "hindi" count as the same.
 */
package org.jaltatix.trainingapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.Locale;

@Table(name = "Language")
public class Language extends BaseModel implements Parcelable, Comparable {

    @Column(name = "language_name")
    @Expose
    public String language_name;

    /*
    constructor
     */
    public Language() {

    }

    public Language(int online_id, String language_name) {
        this.online_id = online_id;
        this.language_name = language_name;
    }

    /**
     * Reads fields in the order writeToParcel wrote them, int first and then string; changing one
     * side alone would misread the parcel. The local row id is not carried.
     */
    protected Language(Parcel in) {
        online_id = in.readInt();
        language_name = in.readString();
    }

    /**
     * Upsert by online_id: the stored row is reused if found, or a new one is made with that id,
     * and then the name is overwritten and saved.
     */
    public static void addOrUpdateLanguageDetails(int online_id, JsonObject json) {
        if (json != null) {
            Language temp_language;
            // FIRST FETCH BY ONLINE ID
            temp_language = new Select().from(Language.class).
                    where("online_id = ?", online_id).executeSingle();

            // CHECK IF ITEM EXISTS: YES/NO?
            if (temp_language == null) {
                // NOT EXISTS
                temp_language = new Language();
                temp_language.online_id = online_id;
            }
            //PARSE THE JSON STRING IN BOTH CASES
            temp_language.language_name = json.get("language_name").getAsString();
            temp_language.save();

        }
    }

    public static void deleteLanguageDetails(int onlineId) {
        Language language = new Select().from(Language.class).where("online_id = ?", onlineId).executeSingle();
        if (language != null) { language.delete(); }
    }

    /*
    helpers
     */
    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(online_id);
        // Order must match the Parcel constructor.
        dest.writeString(language_name);
    }

    @Override
    public int compareTo(Object another) {
        return language_name.compareTo(((Language) another).language_name);
    }

    @Override
    public String toString() {
        return language_name;
    }


    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Language)){
            return false;
        }

        else {
            // Ignores case, so "English" equals "ENGLISH"; a null or non-Language argument fails
            // the instanceof test and gives false.
            return ((Language) o).language_name.equalsIgnoreCase(this.language_name);
        }
    }

    @Override
    public int hashCode() {
        // From the name alone, ignoring case, as equals matches.
        return language_name == null ? 0 : language_name.toLowerCase(Locale.ROOT).hashCode();
    }
}
