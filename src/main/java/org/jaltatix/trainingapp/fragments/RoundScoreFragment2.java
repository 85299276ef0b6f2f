package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RoundScoreFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RoundScoreFragment2 extends Fragment {

    public Training training;
    List<Object> groupData;
    Map<Mediator, List<String>> questionTagsByMediator;
    List<Integer> roundScores;
    Map<Mediator, Integer> maxScores;
    List<Mediator> orderedMediators;

    private int roundNum;
    private int maxRounds;

    /**
     * roundNum, maxRounds and the training's id go into the arguments; training is set directly
     * on the field.
     */
    public static RoundScoreFragment2 newInstance(Training training, int roundNum, int maxRounds) {
        RoundScoreFragment2 fragment = new RoundScoreFragment2();
        fragment.training = training;
        Bundle args = new Bundle();
        args.putInt("roundnum", roundNum);
        args.putInt("maxrounds", maxRounds);
        args.putLong("training_id", training.getId());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            roundNum = getArguments().getInt("roundnum");
            maxRounds = getArguments().getInt("maxrounds");
        }
        // After the system recreated this fragment, only the id in the arguments is left.
        if (training == null)
            training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_round_score_copy, container, false);
        Button next = (Button)view.findViewById(R.id.nextScreen);
        TextView roundTitle = (TextView)view.findViewById(R.id.textView13);
        roundTitle.setText("END OF ROUND " + Integer.toString(roundNum));
        ExpandableListView expandableListView = (ExpandableListView)view.findViewById(R.id.groupScoreList);
        //Group data tells us how to display label and scores for each group
        groupData = new ArrayList<Object>();
        // Only the participants placed in the group for this round are summarized.
        List<Mediator> participants = training.getParticipantsInGroup(roundNum);
        questionTagsByMediator = new HashMap<>();
        maxScores = new HashMap<>();
        roundScores = new ArrayList<>();
        orderedMediators = new ArrayList<>();
        // summarizeScores returns a positional list. The casts below depend on its order: 0
        // labels, 1 round scores, 2 question totals, 3 mediators in row order.
        groupData = MediatorScoreSummary.summarizeScores(training, participants);
        questionTagsByMediator = (Map<Mediator, List<String>>)groupData.get(0);
        roundScores = (List<Integer>)groupData.get(1);
        maxScores = (Map<Mediator, Integer>)groupData.get(2);
        orderedMediators = (List<Mediator>)groupData.get(3);
        /*create mediator labels to be displayed when each round group expands*/
        RoundScoreAdapter adapter = new RoundScoreAdapter(expandableListView, view.getContext(), training, participants, roundScores, questionTagsByMediator, maxScores, orderedMediators);
        expandableListView.setAdapter(adapter);
        // Every group starts expanded.
        for(int i=0; i < adapter.getGroupCount(); i++){
            expandableListView.expandGroup(i);
        }
        // Returning true consumes group clicks, so groups can never be collapsed.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*pop all elements of fragment stack*/
                FragmentStackUtils.popAllBackStack(getFragmentManager());
                // When allParticipantsAssigned is false, another round is started; otherwise
                // the final scores are shown.
                if(!training.allParticipantsAssigned()){
                    HomeActivity activity = (HomeActivity)getActivity();
                    // numGroups is incremented and saved before it is used as the new round
                    // number, so the round count persists.
                    training.numGroups += 1;
                    training.save();
                    activity.replaceFragment(RoundMediatorsFragment.newInstance(training, training.numGroups));
                }
                else{
                    HomeActivity activity = (HomeActivity)getActivity();
                    activity.replaceFragment(FinalScoresFragment.newInstance(training));
                }
            }
        });
        return view;
    }

}
