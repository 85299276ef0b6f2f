/*
 * Shows the scoring sheet for one participant of a training, chosen by index, and moves through
 * the participants one screen at a time. The index and the training's id travel in the arguments;
 * the training object sits in a field and is reloaded from the database only when that field is
 * empty. On view creation, the participant's scores are filtered to the training's language and
 * assessment and passed to a QuestionExpandableAdapter as one group that always stays expanded.
 * The next button loads or creates scores for the following participant and opens a new instance
 * for them; after the last participant it opens the final scores screen.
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
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;

public class IndividualDataEntryFragment extends Fragment{
    public Training training;
    /**
     * Set in onCreateView from the size of the participant list and read by the next button's
     * click handler.
     */
    private int participantCount;
    /**
     * Zero-based position in training.participants; it must stay below participantCount.
     */
    private int participantIndex;
    /**
     * Maps the one participant shown to its question list, because QuestionExpandableAdapter looks
     * up each group's children in this map.
     */
    Map<Mediator, List<Question>> mediatorQuestions;

    /**
     * The training is kept in a field; the arguments carry its id and the participant index.
     */
    public static IndividualDataEntryFragment newInstance(Training training, int participantindex){
        IndividualDataEntryFragment fragment = new IndividualDataEntryFragment();
        fragment.training = training;
        fragment.training.getParticipants();
        Bundle args = new Bundle();
        args.putInt("PersonNumber", participantindex);
        args.putLong("training_id", training.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            participantIndex = getArguments().getInt("PersonNumber");
        }
        // After the system recreated this fragment, only the id in the arguments is left.
        if (training == null)
            training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_individual_data_entry, container, false);
        training.getParticipants();
        participantCount = training.participants.size();
        Button nextButton = (Button) view.findViewById(R.id.next);
        ArrayList<Mediator> mediators = new ArrayList<>();
        mediators.add(training.participants.get(participantIndex));
        ExpandableListView questionListView = (ExpandableListView) view.findViewById(R.id.questionList);
        List<Score> scores = new ArrayList<>();

        mediatorQuestions = new HashMap<>();
        List<Question> questions = new ArrayList<>();

        for(Mediator mediator : mediators) {
            List<Score> mediatorScores = training.getParticipantScore(mediator);
            // Keeps only scores whose question matches the training's language id and assessment.
            // A question shared by several scores is listed once, in the order it was first seen.
            for(Score mediatorScore : mediatorScores) {
                if(mediatorScore.question.language.getId() == training.language.getId() &&
                        mediatorScore.question.assessment == training.assessment) {
                    scores.add(mediatorScore);
                    if(!questions.contains(mediatorScore.question)) {
                        questions.add(mediatorScore.question);
                    }
                }
            }
        }

        for (Mediator mediator: mediators) {
            mediatorQuestions.put(mediator, questions);
        }

        QuestionExpandableAdapter questionExpandableAdapter =
                new QuestionExpandableAdapter(training, view.getContext(), mediators, scores, mediatorQuestions);
        questionListView.setAdapter(questionExpandableAdapter);
        // Every group starts expanded, and the group click listener below consumes the click, so
        // the user can never collapse a group.
        for (int i = 0; i < questionExpandableAdapter.getGroupCount(); i++)
            questionListView.expandGroup(i);

        questionListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 participants, indexes 0 and 1 move on to the next participant, and index
                // 2 opens the final scores.
                if (participantIndex < participantCount-1) {
                    List<Mediator> nextMediator = new ArrayList<>();
                    nextMediator.add(training.participants.get(participantIndex+1));
                    // initOrLoadScores runs for the next participant before that participant's
                    // fragment is created; the new fragment reads those scores through
                    // getParticipantScore in onCreateView.
                    training.initOrLoadScores(nextMediator);
                    ((HomeActivity) getActivity()).replaceFragment(IndividualDataEntryFragment.newInstance(training, participantIndex+1));
                }
                else {
                    ((HomeActivity) getActivity()).replaceFragment(FinalScoresFragment.newInstance(training));
                }

            }
        });

        return view;
    }
}
