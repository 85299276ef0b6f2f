/*
 * Home list of trainings. onCreateView loads every Training from the local database, sorted
 * descending on the date column, and hands them to TrainingListAdapter. With none, it hides the
 * list and its column headers and shows a centered no-trainings message instead. The floating
 * button opens NewTrainingFragment without a training. Tapping a row reopens the selected training
 * in NewTrainingFragment or in CompletedTrainingFragment, depending on its completed flag.
 */
package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.github.clans.fab.FloatingActionButton;

import java.util.List;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Training;

public class TrainingListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Kept so onItemClick can map a tapped position back to its Training.
     */
    TrainingListAdapter trainingListAdapter;

    public static TrainingListFragment newInstance() {
        TrainingListFragment fragment = new TrainingListFragment();
        return fragment;
    }

    public TrainingListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_training_list, container, false);
        ((HomeActivity)getActivity()).setActionBarTitle("Your Trainings");
        //Getting all trainings conducted from sqlite
        List<Training> trainings = new Select().from(Training.class).orderBy("date DESC").execute();
        ListView listView = (ListView)view.findViewById(R.id.training_listView);
        TextView placeColumn = (TextView)view.findViewById(R.id.textView17);
        TextView assessColumn = (TextView)view.findViewById(R.id.textView2);
        TextView dateColumn = (TextView)view.findViewById(R.id.textView4);
        TextView assessmentColumn = (TextView)view.findViewById(R.id.textViewAssessmentName);
        TextView vrpColumn = (TextView)view.findViewById(R.id.textView5);
        TextView noTrainingsText = (TextView)view.findViewById(R.id.textView11);
        noTrainingsText.setText(getActivity().getResources().getString(R.string.no_trainings_message));
        // An empty result hides the list and every header column, leaving only the message,
        // centered.
        if(trainings.size() == 0){
            listView.setVisibility(View.GONE);
            placeColumn.setVisibility(View.GONE);
            assessColumn.setVisibility(View.GONE);
            dateColumn.setVisibility(View.GONE);
            vrpColumn.setVisibility(View.GONE);
            assessmentColumn.setVisibility(View.GONE);
            noTrainingsText.setGravity(Gravity.CENTER);
        }
        else{
            // With trainings present, only the message is hidden and the headers stay.
            noTrainingsText.setVisibility(View.GONE);
        }
        FloatingActionButton createNewTraining = (FloatingActionButton)view.findViewById(R.id.fab);
        createNewTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity homeActivity = (HomeActivity)getActivity();
                // Called without a training, unlike the row click, which passes the selected one.
                homeActivity.replaceFragment(NewTrainingFragment.newInstance());
            }
        });
        trainingListAdapter = new TrainingListAdapter(getActivity(), trainings);
        listView.setAdapter(trainingListAdapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        /**
         * Depending on whether the training is finished or not, a different fragment is launched
         */
        HomeActivity homeActivity = (HomeActivity)getActivity();
        // Position i indexes the adapter's list directly, since no header rows are added to this
        // ListView.
        Training selectedTraining = trainingListAdapter.getTraining(i);
        Fragment fragment = selectedTraining.completed == false ? NewTrainingFragment.newInstance(selectedTraining) : CompletedTrainingFragment.newInstance(selectedTraining);
        homeActivity.replaceFragment(fragment);

    }
}
