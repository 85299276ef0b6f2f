/*
 * Gson exclusion rules that UploadQueue.upload applies when it sends a Training. They remove
 * display fields such as names from Assessment, Language, Trainer, District and Partner, so nested
 * references go out with only their remaining exposed fields. On Mediator they also drop fields
 * typed District, Partner or AssignedVillages. AssignedVillages values are skipped wherever they
 * appear.
 */
package org.jaltatix.trainingapp.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.AssignedVillages;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Trainer;

// Exclude fields from upload which we do not need
public class UploadExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // The Mediator rule mixes name checks with getDeclaredClass checks, which match on the
        // field's type: any Mediator field of type District is dropped, whatever it is called.
        if((field.getDeclaringClass() == Assessment.class && (field.getName().equals("name"))) ||
                (field.getDeclaringClass() == Language.class && field.getName().equals("language_name")) ||
                (field.getDeclaringClass() == Trainer.class && (field.getName().equals("language") || field.getName().equals("name"))) ||
                (field.getDeclaringClass() == Mediator.class && (field.getName().equals("name") || field.getName().equals("phone_no") || field.getName().equals("mediator_label")
                        || field.getName().equals("gender") || field.getDeclaredClass() == District.class || field.getDeclaredClass() == Partner.class || field.getName().equals("istrained") || field.getDeclaredClass() == AssignedVillages.class || field.getName().equals("assigned_villages") || field.getName().equals("old_coco_id")))||
                (field.getDeclaringClass() == District.class && field.getName().equals("district_name")) ||
                (field.getDeclaringClass() == Partner.class && field.getName().equals("partner_name"))
                ) {

            return true;
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Any field of type AssignedVillages is skipped, whichever class declares it.
        return  (clazz == AssignedVillages.class);
    }
}
