/*
 * Shows the summary of a finished training: its date, type, place, assessment, districts, partner,
 * trainer, facilitator and language, plus a list of each participant's score. The training comes
 * from newInstance or, after the system recreated the fragment, is reloaded by id in onCreateView
 * before anything reads it. Participants are sorted and passed to
 * MediatorScoreSummary.summarizeScores, whose positional result feeds RoundScoreAdapter2, and
 * tapping a row opens MediatorDetailFragment for the mediator at that row. The CSV button needs
 * storage permission; it has CsvExporter write the report, then offers it through an ACTION_SEND
 * chooser.
 */
package org.jaltatix.trainingapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.TrainingDistrictsModel;
import org.jaltatix.trainingapp.utils.CsvExporter;
import org.jaltatix.trainingapp.utils.MediatorScoreSummary;

public class CompletedTrainingFragment extends DialogFragment {

    /**
     * Set by newInstance, or loaded from the database by the id in the arguments when onCreateView
     * finds it null.
     */
    Training training;

    /**
     * Per-participant scores from summarizeScores, in the same order as the mediators list built
     * in onCreateView; every onCreateView resets it.
     */
    List<Integer> roundScores;
    private int permissionRequestCode;

    /**
     * training is set directly on the field; the arguments keep its id for a recreated fragment.
     */
    public static CompletedTrainingFragment newInstance(Training training) {
        CompletedTrainingFragment fragment = new CompletedTrainingFragment();
        Bundle args = new Bundle();
        fragment.training = training;
        args.putLong("training_id", training.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when write access to external storage is already granted. Otherwise it
     * requests the permission and returns false, so the click that caused the request exports
     * nothing.
     */
    @TargetApi(23)
    public boolean checkStoragePermission(){
        if(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // After the system recreated this fragment, only the id in the arguments is left.
        if (training == null)
            training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();

        View view = inflater.inflate(R.layout.fragment_completed_training, container, false);
        roundScores = new ArrayList<>();

        /*sorting the participants of the training by alphabetically sorted names*/
        try {
            // The return value is ignored; the sort below works on the participants field, which
            // this call is relied on to fill. Any failure here, such as elements that can't be
            // compared, is only printed and the list keeps its order.
            this.training.getParticipants();
            Collections.sort(this.training.participants);
        } catch (Exception e) {
            e.printStackTrace();
        }


        TextView dateBox = (TextView)view.findViewById(R.id.textView15);
        Button generateCsv = (Button)view.findViewById(R.id.generate_csv);
        TextView trainingPlace = (TextView)view.findViewById(R.id.textView22);
        TextView trainingDistrict = (TextView)view.findViewById(R.id.textViewDistrict);
        TextView trainingAssessment = (TextView)view.findViewById(R.id.textViewAssessmentName);
        TextView trainingPartner = (TextView)view.findViewById(R.id.textView24);
        TextView trainerName = (TextView)view.findViewById(R.id.textView27);
        TextView facilitatorName = (TextView)view.findViewById(R.id.facilitatorName);
        TextView trainingLanguage = (TextView)view.findViewById(R.id.textView29);
        TextView trainingKind = (TextView) view.findViewById(R.id.textView39);
        TextView trainingCategory = (TextView)view.findViewById(R.id.textView_category);

        dateBox.setText(this.training.date);
        // trainingType reads inverted: false shows With Video and true shows Without video.
        // kind_of_training true means a new training, false a refresher.
        trainingCategory.setText(!this.training.trainingType ? ": With Video" : ": Without video");
        trainingKind.setText(this.training.kind_of_training ? ": New Training" : ": Refresher Training");
        trainingPlace.setText(": " + this.training.place);
        trainingAssessment.setText(this.training.assessment.name);

        // Districts are linked through TrainingDistrictsModel rows, one per district, so they are
        // looked up by training id and not read from the training itself.
        List<TrainingDistrictsModel> allTrainingDistricts = new Select().from(TrainingDistrictsModel.class).where("training = ?", this.training.getId()).execute();
        List<District> allDistrict = new ArrayList<>();
        for(TrainingDistrictsModel trainingDistrictsModel : allTrainingDistricts){
            allDistrict.add(trainingDistrictsModel.district);
        }
        StringBuilder districtsCommaSeparated = new StringBuilder();
        for(District district : allDistrict){
            districtsCommaSeparated.append(district.district_name + ", ");
        }
        // Cuts the trailing separator, e.g. "North, South, " becomes "North, South".
        trainingDistrict.setText(": " + districtsCommaSeparated.substring(0, districtsCommaSeparated.length() - 2));
        // Called before the first trainer is read, both here and in the CSV click handler; its
        // return value is ignored.
        this.training.getTrainers();
        trainingPartner.setText(this.training.partner == null ? ": None" : ": " + this.training.partner.partner_name);
        trainerName.setText(": " + this.training.trainer.get(0).name);
        facilitatorName.setText(this.training.facilitator == null ?  ": None" : ": " + this.training.facilitator.name);
        trainingLanguage.setText(": " + this.training.language.language_name);
        generateCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if(checkStoragePermission()){
                        // The report is named trainer_date.csv. An existing file at this path is
                        // deleted first, and the same File object is later turned into a content
                        // URI through the FileProvider authority, which is the package name plus
                        // ".provider".
                        String path = Environment.getExternalStorageDirectory().getPath() + "/" + training.trainer.get(0).name + "_" + training.date + ".csv";
                        File file = new File(path);
                        if(file.exists()){
                            file.delete();
                        }
                        CsvExporter.exportTrainingReport(training, training.trainer.get(0).name + "_" + training.date + ".csv");
                        //Creating intent to send csv file via email
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
                        // The stream extra carries the content URI rather than a file path, and
                        // the chooser lets the user pick the app that sends it.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("application/csv");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Training Data Report");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    }
                }catch(Exception e){
                    // Any failure while writing or sharing is only printed; the user sees no
                    // message.
                    e.printStackTrace();
                }
            }
        });
        /*show a list of mediators and scores in the training*/
        ListView scoreList = (ListView)view.findViewById(R.id.scoreList);
        List<Object> groupData = new ArrayList<>();
        Map<Mediator, Integer> maxScores;
        /*participation is finished so direct summarizing of scores*/
        groupData = MediatorScoreSummary.summarizeScores(this.training, this.training.participants);
        // Positional result of summarizeScores: 1 is round scores, 2 is the question totals,
        // 3 is the mediators in row order. Index 0 is not used here.
        roundScores = (List<Integer>)groupData.get(1);
        maxScores = (Map<Mediator, Integer>)groupData.get(2);
        final List<Mediator> mediators = (List<Mediator>)groupData.get(3);
        // The adapter and the click listener share the mediators list, so row i always maps to
        // mediators.get(i).
        RoundScoreAdapter2 scoreAdapter = new RoundScoreAdapter2(getActivity(), roundScores, mediators, maxScores);
        scoreList.setAdapter(scoreAdapter);
        scoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Mediator mediator = mediators.get(i);
                HomeActivity homeActivity = (HomeActivity)getActivity();
                // Opens the detail screen by the mediator's id, replacing this fragment through
                // HomeActivity.
                homeActivity.replaceFragment(MediatorDetailFragment.newInstance(mediator.getId()));
            }
        });
        return view;
    }
}
