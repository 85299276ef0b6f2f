/*
 * Keeps a local table of changes that still have to reach the server, with one row per model and
 * an action code, and replays each row against the REST API. addToUploadQueue and
 * deleteFromUploadQueue decide whether to record an add, an edit or a delete, and push saves the
 * row. pop picks the next row: Mediator rows first, then rows of completed Trainings, then Scores
 * whose training is completed. upload loads the model the row names, picks a Gson setup for that
 * model kind, and sends a POST, PUT or DELETE with ApiKey credentials from SessionPrefs. It then
 * stores the returned online_id on the model. Rows are matched to models by simple class name plus
 * local id, and the name must resolve inside the models package for upload to load the model.
 */
package org.jaltatix.trainingapp.models;

import android.content.Context;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.List;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.SessionPrefs;
import org.jaltatix.trainingapp.utils.SyncExclusionStrategy;
import org.jaltatix.trainingapp.utils.UploadExclusionStrategy;
import org.jaltatix.trainingapp.webrequest.TrainingApiMethods;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

// represents an entity of which we need a sync with the server

@Table(name = "uploadQueue")
public class UploadQueue extends Model {
    // if action is 1 then add object, if it is 0 then edit it and if it is -1 then delete.
    @Column(name = "action")
    @Expose
    public int action;

    /**
     * Local database id from getId(); together with model_name it locates both the model row and
     * any earlier queue row for the same model.
     */
    @Column(name = "model_id")
    @Expose
    public Long model_id;

    /**
     * Simple class name of the queued model. upload prefixes it with the models package to load
     * the class and lowercases it as the API resource name, for example "Training" becomes
     * "training". pop compares it with "Mediator", "Training" and "Score".
     */
    @Column(name = "model_name")
    @Expose
    public String model_name;

    @Column
    public boolean request_sent = false;

    /**
     * Queues action 1 directly, without the duplicate check that addToUploadQueue performs.
     */
    public static void add(Model model) {
        push(model, 1);
    }

    /**
     * Any existing row for the model, whatever its action, suppresses a new one, so repeated saves
     * leave a single entry and upload sends the model's state at that time. A nonzero online_id
     * means the server already holds a copy, so an edit is queued; otherwise an add is queued.
     */
    public static void addToUploadQueue(BaseModel model){
        if (!checkIfAlreadyInUploadQueue(model)) {
            if(model.online_id != 0){
                edit(model);
            }
            else
                add(model);
        }
    }

    /**
     * A row matches when both the simple class name and the local id are equal; one match is
     * enough to return true.
     */
    private static boolean checkIfAlreadyInUploadQueue(BaseModel model){
        List<UploadQueue> uploadQueue = new Select().from(UploadQueue.class)
                .where("model_name = ?", model.getClass().getSimpleName())
                .where("model_id = ?", model.getId())
                .execute();
        if(uploadQueue.size()>0){
            return true;
        }
        else{
            return false;
        }
    }

    public static void delete(Model model) {
        push(model, -1);
    }

    /**
     * Without an online_id the model has never been confirmed by the server. If its pending row
     * was not sent, the row and the local model are both removed and nothing is sent; if it was
     * sent, a delete row is queued as well.
     */
    public static void deleteFromUploadQueue(BaseModel model) {
        if(model.online_id !=0){
            delete(model);
        }
        else{
            UploadQueue uploadQueueModel = new Select()
            .from(UploadQueue.class)
            .where("model_name = ?", model.getClass().getSimpleName())
            .where("model_id = ?", model.getId())
            .executeSingle();
            if(!uploadQueueModel.request_sent) {
                uploadQueueModel.delete();
                model.delete();
            }
            else{
                delete(model);
            }
        }
    }

    public static void edit(Model model) {
        push(model, 0);
    }

    /**
     * Loads every row only to count them.
     */
    public static int getSize () {
        return new Select().from(UploadQueue.class).execute().size();
    }

    /**
     * Returns the chosen row but does not delete it. Training and Score rows stay in the queue
     * while their training is not completed, and null is returned when nothing qualifies. Example:
     * the queue holds a Score of an unfinished training and a completed Training, so the Training
     * row is returned.
     */
    public static UploadQueue pop () {
        UploadQueue object = null;

        // Mediator entries are returned first.
        object = new Select().from(UploadQueue.class).where("model_name = ?", "Mediator").executeSingle();
        if(object!=null)
            return object;

        // Training rows are checked in query order, and the first one whose Training is completed
        // wins.
        List<UploadQueue> list = new Select().from(UploadQueue.class).where("model_name = ?", "Training").execute();
        if(list.size() > 0) {
            for (UploadQueue uploadObject : list) {
                Training trainingEntry = new Select().from(Training.class).where("id = ?", uploadObject.model_id).executeSingle();
                if(trainingEntry.completed){
                    return uploadObject;
                }
            }
        }

        // A Score waits on the completed flag of its own training, read through
        // scoreEntry.training.
        list = new Select().from(UploadQueue.class).where("model_name = ?", "Score").execute();
        if(list.size() > 0) {
            for (UploadQueue uploadObject : list) {
                Score scoreEntry = new Select().from(Score.class).where("id = ?", uploadObject.model_id).executeSingle();
                if(scoreEntry.training.completed){
                    return uploadObject;
                }
            }
        }

        return object;
    }

    /**
     * Every call inserts a new row with no duplicate check; addToUploadQueue is where duplicates
     * are filtered out.
     */
    public static void push (Model model, int addEditOrDelete) {
        UploadQueue object = new UploadQueue();
        object.action = addEditOrDelete;
        object.model_id = model.getId();
        object.model_name = model.getClass().getSimpleName();
        object.save();
    }

    /**
     * Declares ClassNotFoundException because the model class is resolved by name at run time; a
     * model_name that is not a class in the models package throws here.
     */
    void upload (Context context) throws ClassNotFoundException, JsonParseException {
        Select select = new Select();
        String baseUrl = context.getString(R.string.base_url);

        BaseModel model = (BaseModel) select.from((Class<? extends Model>) Class.forName("org.jaltatix.trainingapp.models."+this.model_name)).where("id = ?", this.model_id).executeSingle();
        // Mediator and Training call a loader on the model (getVillages, getManyToMany) before the
        // Gson body is built, so whatever those methods fill in is present when the model is
        // serialised.
        if(model_name.equalsIgnoreCase("mediator")){
            ((Mediator)model).getVillages();
        }
        else if(model_name.equalsIgnoreCase("training")){
            ((Training)model).getManyToMany();
        }
        SessionPrefs sessionPrefs = new SessionPrefs(Cache.getContext());
        Gson gson;
        // All three setups keep only @Expose fields. Mediators get no further filter, Trainings
        // use UploadExclusionStrategy, and every other kind uses SyncExclusionStrategy.
        if(model_name.equalsIgnoreCase("mediator")){
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        }
        else if(model_name.equalsIgnoreCase("training")){
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setExclusionStrategies(new UploadExclusionStrategy()).create();
        }
        else{
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setExclusionStrategies(new SyncExclusionStrategy()).create();
        }

        // Uses Retrofit 1 with this Gson converter, so request bodies and JsonObject replies both
        // go through the Gson chosen above.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.BASIC).build();

        final TrainingApiMethods apiMethods = restAdapter.create(TrainingApiMethods.class);
        // For example, username "a" and token "t" give the header value "ApiKey a:t".
        String credentials = String.format("ApiKey %s:%s",sessionPrefs.getUsername(), sessionPrefs.getToken());

        // Add: POST to the lowercase model name, then save the online_id from the reply on the
        // model, so later edits and deletes can address the server copy.
        if (this.action == 1) {
            try {
                model.online_id = apiMethods.genericPost(this.model_name.toLowerCase(), credentials,model).get("online_id").getAsInt();
                model.save();
            } catch (RetrofitError e) {
                if(e.getKind()==RetrofitError.Kind.HTTP){
                    // A 500 is recovered from: online_id is read from error_message in the body
                    // and saved, and the entry counts as done. Other statuses of 400 and up and
                    // non-HTTP failures are logged and rethrown. A reply without online_id is
                    // rethrown as a JsonParseException, so the entry stays queued.
                    if(e.getResponse().getStatus() ==500){
                        try{
                            JsonObject error_response = (JsonObject)e.getBodyAs(JsonObject.class);
                            model.online_id = error_response.get("error_message").getAsJsonObject().get("online_id").getAsInt();
                        }
                        catch (JsonParseException pe) {
                            Crashlytics.logException(pe);
                            throw pe;
                        }
                        model.save();
                    }
                    else if(e.getResponse().getStatus() >=400){
                        Crashlytics.logException(e);
                        throw e;

                    }
                }
                else{
                    Crashlytics.logException(e);
                    throw e;

                }
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                throw new JsonParseException(e);
            }
        } else if (this.action == 0) {
            // Edit: PUT to the model's online_id, then refresh online_id from the reply. A 500 is
            // handled as for add, except that a JsonParseException from an unreadable error body
            // propagates here without being logged.
            try {
                model.online_id = apiMethods.genericPut(this.model_name.toLowerCase(), model.online_id, credentials,model).get("online_id").getAsInt();
                model.save();
            } catch (RetrofitError e) {
                if(e.getKind()==RetrofitError.Kind.HTTP){
                    if(e.getResponse().getStatus() ==500){
                        JsonObject error_response = (JsonObject)e.getBodyAs(JsonObject.class);
                        model.online_id = error_response.get("error_message").getAsJsonObject().get("online_id").getAsInt();
                        model.save();
                    }
                    else if(e.getResponse().getStatus() >=400){
                        Crashlytics.logException(e);
                        throw e;
                    }
                }
                else{
                    Crashlytics.logException(e);
                    throw e;
                }
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                throw new JsonParseException(e);
            }
        } else if (this.action == -1) {
            // Delete: DELETE by online_id, then remove the local model. In this branch a
            // NullPointerException is logged and swallowed, so upload returns normally.
            try {
                apiMethods.genericDelete(this.model_name.toLowerCase(), model.online_id, credentials);
                model.delete();
            } catch (RetrofitError e) {
                // Every RetrofitError is logged here first, including a 404.
                Crashlytics.logException(e);
                if(e.getKind()==RetrofitError.Kind.HTTP){
                    // A 404 means the server has no copy, so the local model is still removed and
                    // upload returns normally.
                    if(e.getResponse().getStatus() == 404){
                        model.delete();
                    }
                    else if(e.getResponse().getStatus() >=400){
                        Crashlytics.logException(e);
                        throw e;
                    }
                }
                else{
                    Crashlytics.logException(e);
                    throw e;
                }
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

    }
}
