/*
 * ActiveAndroid join table linking a training to a district; Training.saveDistricts writes these
 * rows and getDistricts reads them.
 */
package org.jaltatix.trainingapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "trainingDistricts")
public class TrainingDistrictsModel extends Model {

    @Column(name = "training")
    public Training training;

    @Column(name = "district")
    public District district;
}
