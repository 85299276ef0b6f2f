/*
 * Sets up crash reporting and the ActiveAndroid database when the process starts. onCreate calls
 * super, then starts Fabric with Crashlytics so that later Crashlytics.logException calls, such as
 * those in UploadQueue, have a running kit. It then registers the model classes in a configuration
 * and initialises ActiveAndroid with it.
 */
package org.jaltatix.trainingapp.utils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.app.Application;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.AssignedVillages;
import org.jaltatix.trainingapp.models.BaseModel;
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

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This is how you initialize the Fabric SDK
        Fabric.with(this, new Crashlytics());
        // Model classes are listed one by one; the set is the sixteen tables that DatabaseReset
        // clears, plus BaseModel.
        Configuration.Builder configurationBuilder = new Configuration.Builder(this);
        configurationBuilder.addModelClass(Assessment.class);
        configurationBuilder.addModelClass(AssignedVillages.class);
        configurationBuilder.addModelClass(Mediator.class);
        configurationBuilder.addModelClass(District.class);
        configurationBuilder.addModelClass(Language.class);
        configurationBuilder.addModelClass(Question.class);
        configurationBuilder.addModelClass(Score.class);
        configurationBuilder.addModelClass(State.class);
        configurationBuilder.addModelClass(BaseModel.class);
        configurationBuilder.addModelClass(Trainer.class);
        configurationBuilder.addModelClass(Training.class);
        configurationBuilder.addModelClass(TrainingParticipantsModel.class);
        configurationBuilder.addModelClass(TrainingTrainerModel.class);
        configurationBuilder.addModelClass(UploadQueue.class);
        configurationBuilder.addModelClass(Village.class);
        configurationBuilder.addModelClass(Partner.class);
        configurationBuilder.addModelClass(TrainingDistrictsModel.class);
        // The configuration must be passed in before any model query or save runs.
        ActiveAndroid.initialize(configurationBuilder.create());
        ActiveAndroid.initialize(this);
    }
}
