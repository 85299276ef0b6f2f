/*
 * Wipes local data, either through the system call that clears all app user data or by deleting
 * every row of each model table through ActiveAndroid. clearDatabase empties the upload queue
 * first, then the training join tables, scores, questions and village tables, then mediators and
 * trainings, and the lookup tables last. resetApp chooses between the two ways and prints, rather
 * than rethrows, any exception.
 */
package org.jaltatix.trainingapp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.activeandroid.query.Delete;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.AssignedVillages;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.State;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.TrainingDistrictsModel;
import org.jaltatix.trainingapp.models.TrainingParticipantsModel;
import org.jaltatix.trainingapp.models.TrainingTrainerModel;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.jaltatix.trainingapp.models.Village;

public class DatabaseReset {
    /**
     * The upload queue is emptied too, so changes that were never sent are discarded.
     */
    public static void clearDatabase(){
        Delete delete = new Delete();
        delete.from(UploadQueue.class).execute();
        delete.from(TrainingParticipantsModel.class).execute();
        delete.from(TrainingTrainerModel.class).execute();
        delete.from(TrainingDistrictsModel.class).execute();
        delete.from(Score.class).execute();
        delete.from(Question.class).execute();
        delete.from(AssignedVillages.class).execute();
        delete.from(Village.class).execute();
        delete.from(Mediator.class).execute();
        delete.from(Training.class).execute();
        delete.from(Trainer.class).execute();
        delete.from(Partner.class).execute();
        delete.from(District.class).execute();
        delete.from(State.class).execute();
        delete.from(Language.class).execute();
        delete.from(Assessment.class).execute();
    }

    /**
     * clearApplicationUserData exists from API 19 and wipes the database, preferences and files,
     * and the system then stops the app. The fallback empties only the tables in clearDatabase. A
     * null forceClear fails on unboxing inside the try and is only printed, so nothing is cleared.
     */
    public static void resetApp(Context context, Boolean forceClear) {
        try {
            // Clear the app data only if the API level is 19 or higher and forceClear is true; otherwise clear the database.
            if (forceClear && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
            }
            else{
                clearDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
