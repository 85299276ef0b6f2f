/*
 * Wraps one private SharedPreferences file holding the login session: token, username, timestamp,
 * trainer id and trainer name. Each setter opens its own editor and saves with apply, which writes
 * to disk asynchronously. When a key is absent, the getters return "" for the token and timestamp,
 * null for the username and trainer name, and 0 for the trainer id. clear removes every key in the
 * file, which logs the user out.
 */
package org.jaltatix.trainingapp;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {

    // Shared Preferences
    SharedPreferences prefs;

    int mode = Context.MODE_PRIVATE;

    // Context
    Context context;

    // Preferences file name
    private final String prefsName = "MyPrefs";

    // Token
    private final String tokenKey = "token_key";

    // Username
    private final String usernameKey="Username";

    // Timestamp
    private final String timestampKey="timestamp";

    // Trainer ID
    private final String trainerIdKey="trainer_id";

    // Trainer name
    private final String trainerNameKey="trainer_name";

    // Constructor
    public SessionPrefs(Context context) {
        this.context = context;
        // Every instance built with any Context opens the same file by name, so values written
        // through one instance are seen by all others.
        prefs = this.context.getSharedPreferences(prefsName, mode);
    }


    public String getToken() {
        return prefs.getString(tokenKey, "");
    }


    public void setTrainerId(int trainer_id) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(trainerIdKey, trainer_id);
        editor.apply();
    }

    public void setToken(String auth_token) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tokenKey, auth_token);
        editor.apply();
    }


    public String getTrainerName() {
        return prefs.getString(trainerNameKey, null);
    }

    public void setTrainerName(String trainer_name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(trainerNameKey, trainer_name);
        editor.apply();
    }


    public String getUsername() {
        return prefs.getString(usernameKey, null);
    }


    public void setUsername(String username) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(usernameKey, username);
        editor.apply();
    }

    public String getTimestamp() {
        return prefs.getString(timestampKey, "");
    }


    public void setTimestamp(String timestamp) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(timestampKey, timestamp);
        editor.apply();
    }


    public int getTrainerId() {
        return prefs.getInt(trainerIdKey, 0);
    }

    public void clear(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

}
