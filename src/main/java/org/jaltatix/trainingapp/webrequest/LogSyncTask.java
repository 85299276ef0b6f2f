/*
 * Pulls a change log from the server in the background and applies each entry to the local model
 * tables, then reports the outcome to the user. getInstance hands out at most one live task at a
 * time, and onPostExecute frees the static slot, so a new task can only be obtained after the
 * previous one has finished. onPreExecute shows a progress notification and a toast.
 * doInBackground posts the saved token and timestamp, then sends each entry by table name to a
 * delete call or an add-or-update call, saving the entry's timestamp after each one. onPostExecute
 * turns the result string into a user message.
 */
package org.jaltatix.trainingapp.webrequest;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.SessionPrefs;
import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.utils.DownloadNotification;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/**
 * The String parameters are never read by doInBackground, the Integer type carries progress
 * values, and the String result is either null or a marker that selects the closing message.
 */
public class LogSyncTask extends AsyncTask<String, Integer, String> {

    /**
     * Holds the task handed out by getInstance until onPostExecute clears it; while it is
     * non-null, no other task can be created.
     */
    private static LogSyncTask instance;
    private DownloadNotification progressTracker;
    private SessionPrefs store;
    private Context context;

    /**
     * Throws instead of returning the running task, so callers must handle InstantiationException
     * while a sync is in flight; on success the new task is stored before it is returned.
     */
    public static LogSyncTask getInstance(Context context) throws InstantiationException {
        if (instance != null)
            throw new InstantiationException("Only one object allowed");
        instance = new LogSyncTask(context);
        return instance;
    }

    /**
     * Private, so tasks come only from getInstance; the context is kept for resource strings and
     * toasts and is handed to the notification and preferences helpers.
     */
    private LogSyncTask(Context context){
        progressTracker = new DownloadNotification(context);
        store = new SessionPrefs(context);
        this.context = context;
    }

    /**
     * Returns "-1" on a network error, "error" on an HTTP, conversion or other caught error, and
     * null when entries were applied or there was nothing to apply.
     */
    @Override
    protected String doInBackground(String... params) {
        // The endpoint is read from a string resource each time the task runs.
        String endPoint = this.context.getString(R.string.base_url);
        // This Gson reads and writes only fields annotated with @Expose; getLog yields a raw
        // JsonArray, so the entries below are picked apart field by field.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        // BASIC logging records the request method and URL plus the response status and timing,
        // but not the bodies.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        TrainingApiMethods service = restAdapter.create(TrainingApiMethods.class);

        try {
            // Blocking call on the background thread; the token goes in the ApiKey form field and
            // the last saved timestamp in the timestamp field.
            JsonArray array = service.getLog(
                    store.getToken(),
                    store.getTimestamp()
            );
            // A null body and an empty array both return null, which onPostExecute reports as
            // success.
            if (array == null) {
                return null;
            }
            if (array.size() < 1) {
                return null;
            }
            else {
                // Entries are applied in array order, and each one's timestamp is saved right
                // after it; with timestamps t1, t2, t3 where the third entry throws, t2 stays
                // stored.
                for(JsonElement json:array){
                    JsonObject object = json.getAsJsonObject();
                    // A missing "log", "entry_table", "online_id" or "data" field throws here. The
                    // generic catch then returns "error", and entries already applied and their
                    // timestamps stay saved.
                    String entryTable = object.get("log").getAsJsonObject().get("entry_table").getAsString();
                    // Each table case reads log.action: -1 deletes the row by online_id, and any
                    // other value adds or updates it from the data object.
                    switch(entryTable){
                        case "District":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                District.deleteDistrictDetails(onlineId);
                            }
                            else{
                                int onlineId = object.get("online_id").getAsInt();
                                // The data field is read only for non-delete actions, so delete
                                // entries need not carry it.
                                JsonObject data = object.get("data").getAsJsonObject();
                                District.addOrUpdateDistrictDetails(onlineId,data);
                            }
                            break;
                        case "Language":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                Language.deleteLanguageDetails(onlineId);
                            }
                            else{
                                int onlineId = object.get("online_id").getAsInt();
                                JsonObject data = object.get("data").getAsJsonObject();
                                Language.addOrUpdateLanguageDetails(onlineId,data);
                            }
                            break;
                        case "Partner":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                Partner.deletePartnerDetails(onlineId);
                            }
                            else{
                                //add
                                int onlineId = object.get("online_id").getAsInt();
                                JsonObject data = object.get("data").getAsJsonObject();
                                Partner.addOrUpdatePartnerDetails(onlineId,data);
                            }
                            break;
                        case "Assessment":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                Assessment.deleteAssessmentDetails(onlineId);
                            }
                            else{
                                //add
                                int onlineId = object.get("online_id").getAsInt();
                                JsonObject data = object.get("data").getAsJsonObject();
                                Assessment.addOrUpdateAssessmentDetails(onlineId,data);
                            }
                            break;
                        case "Question":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                Question.deleteQuestionDetails(onlineId);
                            }
                            else{
                                //add
                                int onlineId = object.get("online_id").getAsInt();
                                JsonObject data = object.get("data").getAsJsonObject();
                                Question.addOrUpdateQuestionDetails(onlineId,data);
                            }
                            break;
                        case "Trainer":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                Trainer.deleteTrainerDetails(onlineId);
                            }
                            else{
                                //add
                                int onlineId = object.get("online_id").getAsInt();
                                JsonObject data = object.get("data").getAsJsonObject();
                                Trainer.addOrUpdateTrainerDetails(onlineId,data);
                            }
                            break;
                        // Entries logged under the table name Animator are applied to the Mediator
                        // model.
                        case "Animator":
                            if(object.get("log").getAsJsonObject().get("action").getAsInt() == -1){
                                //delete
                                int onlineId = object.get("online_id").getAsInt();
                                Mediator.deleteMediatorDetails(onlineId);
                            }
                            else{
                                //add
                                int onlineId = object.get("online_id").getAsInt();
                                JsonObject data = object.get("data").getAsJsonObject();
                                Mediator.addOrUpdateMediatorDetails(onlineId,data);
                            }
                            break;
                        default:
                            // unknown tables are skipped without advancing the stored timestamp
                            continue;
                    }
                    // Reached only for entries that matched a known table, because the default
                    // case uses continue; the timestamp is stored exactly as the string received.
                    store.setTimestamp(object.get("log").getAsJsonObject().get("timestamp").getAsString());
                }
                return null;
            }
        } catch (RetrofitError retrofitError) {
            // Only network failures produce "-1". HTTP and conversion errors return "error".
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                return "-1";
            } else {
                return "error";
            }
        } catch (Exception e) {
            // Mistyped fields also end up here, for example a non-numeric action or online_id
            // failing in getAsInt.
            e.printStackTrace();
            return "error";
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the notification stays visible for the
        // whole sync.
        progressTracker.show();
        Toast.makeText(context, context.getString(R.string.get_log), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(String s) {
        String message;
        // A null result means success, "-1" (compared case-insensitively) means a network error,
        // and anything else, such as "error", gives the generic failure message.
        if (s == null) {
            message = context.getResources().getString(R.string.get_log_success);
        } else if (s.equalsIgnoreCase("-1")) {
            message = context.getString(R.string.network_error);
        } else {
            message = context.getString(R.string.get_log_error);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        progressTracker.cancel();
        // Clearing the static slot lets getInstance create the next task; this happens after the
        // notification is cancelled.
        instance = null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The reported value is multiplied by 100, so publishing 1 shows 100; doInBackground never
        // calls publishProgress.
        int percentage = 100 * progress[0];
        progressTracker.updateProgress(percentage);
    }
}
