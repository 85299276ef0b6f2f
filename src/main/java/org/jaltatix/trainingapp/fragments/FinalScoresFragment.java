/*
 * Shows the final per-mediator scores of one training and lets the user close the training.
 * newInstance keeps the Training in a field and its id in the arguments, and onCreate reloads it
 * by that id when the field is empty. onCreateView gets a four-part summary from
 * MediatorScoreSummary.summarizeScores, unpacks it by position into the fields, and hands those to
 * a RoundScoreAdapter. The finish button marks the training finished, empties the back stack and
 * shows the training list.
 */
package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.utils.FragmentStackUtils;
import org.jaltatix.trainingapp.utils.MediatorScoreSummary;

public class FinalScoresFragment extends Fragment {
    /**
     * Set directly by newInstance. After the system recreates the fragment it is null until
     * onCreate reloads it.
     */
    public Training training;
    Map<Mediator, Integer> maxScores;
    List<Integer> roundScores;
    Map<Mediator, List<String>> questionTagsByMediator;
    List<Object> data;
    List<Mediator> mediators;

    public static FinalScoresFragment newInstance(Training t) {
        FinalScoresFragment f = new FinalScoresFragment();
        f.training = t;
        Bundle args = new Bundle();
        args.putLong("training_id", t.getId());
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system recreated this fragment, only the id in the arguments is left.
        if (training == null)
            training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_individual_scores_copy, container, false);
        String actionBarTitle = training.place + " - " + training.date;
        ((HomeActivity)getActivity()).setActionBarTitle(actionBarTitle);
        ExpandableListView listView = (ExpandableListView) v.findViewById(R.id.finalList);

        //get list of mediators in training
        training.getParticipants();
        questionTagsByMediator = new HashMap<>();
        maxScores = new HashMap<>();
        roundScores = new ArrayList<>();
        mediators = new ArrayList<>();
        // The summary list holds, at positions 0 to 3, the tags map, the round scores, the max
        // scores map and the mediator list. The unchecked casts below depend on that order.
        data = MediatorScoreSummary.summarizeScores(training, training.participants);
        questionTagsByMediator = (Map<Mediator, List<String>>) data.get(0);
        roundScores = (List<Integer>) data.get(1);
        maxScores = (Map<Mediator, Integer>) data.get(2);
        mediators = (List<Mediator>) data.get(3);

        // The adapter reads roundScores and mediators by the same group position, so those two
        // lists must be in the same order.
        RoundScoreAdapter roundScoreAdapter =  new RoundScoreAdapter(listView, v.getContext(), this.training, this.training.participants, roundScores, questionTagsByMediator, maxScores, mediators);
        listView.setAdapter(roundScoreAdapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        Button nextScreen = (Button) v.findViewById(R.id.finishTraining);
        nextScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The training is finished first. The back stack is then emptied through
                // popAllBackStack before the training list replaces this screen.
                training.finish_Training();
                FragmentStackUtils.popAllBackStack(getFragmentManager());
                ((HomeActivity)getActivity()).replaceFragment(TrainingListFragment.newInstance());
            }
        });

        return v;
    }
}
