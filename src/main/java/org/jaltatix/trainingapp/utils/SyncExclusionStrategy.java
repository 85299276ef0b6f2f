/*
 * Gson exclusion rules that UploadQueue.upload applies to every model kind other than Mediator and
 * Training. They work on top of excludeFieldsWithoutExposeAnnotation and can only remove more
 * fields. Named fields of Training, Question and Mediator are dropped by declaring class and field
 * name, and any value of type District, Partner, Assessment or Language is dropped entirely.
 */
package org.jaltatix.trainingapp.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Training;

// Exclude fields from sync which we do not need
public class SyncExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Matching is on the declaring class, so a field inherited from a superclass is not caught
        // by these names. A Training nested in a Score, for instance, is serialised without date,
        // place or trainer.
        if((field.getDeclaringClass() == Training.class && (field.getName().equals("trainingType") || field.getName().equals("participants") || field.getName().equals("date") || field.getName().equals("place") || field.getName().equals("trainer")))||
                (field.getDeclaringClass() == Question.class && (field.getName().equals("section") || field.getName().equals("serial") || field.getName().equals("text"))) ||
                (field.getDeclaringClass() == Mediator.class && (field.getName().equals("assigned_villages") || field.getName().equals("old_coco_id") || field.getName().equals("istrained") || field.getName().equals("name") || field.getName().equals("gender") || field.getName().equals("mediator_label") || field.getName().equals("phone_no")))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Skipping a class makes Gson leave out any field of that type wherever it appears in the
        // object graph.
        return  (clazz == District.class ||
                clazz == Partner.class || clazz == Assessment.class || clazz == Language.class);
    }
}
