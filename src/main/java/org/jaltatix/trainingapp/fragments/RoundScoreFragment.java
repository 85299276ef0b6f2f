/*
 * Shows the scores for one part (section) of one participant group of a training, as an expandable
 * list with one group per question. newInstance packs the training id, round, round count, part
 * number and part count into the arguments, and onCreate restores them. onCreateView draws a tab
 * bar with the current part highlighted, collects the group's scores whose question is in this
 * part and the training's language, and hands them to RoundQuestionAdapter. Next steps through
 * parts 1 to maxTabs, then opens RoundScoreFragment2 for the same round.
 */
package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class RoundScoreFragment extends Fragment {

    public Training training;
    Map<Question, List<Mediator>> questionMediators;
    /**
     * Passed to getParticipantsInGroup to choose which participants are shown.
     */
    private int roundNum;
    /**
     * The current part, 1-based; it is also the question section that scores are filtered by.
     */
    private int tabNum;
    private int maxRounds;
    private int maxTabs;

    public static RoundScoreFragment newInstance(Training training, int round, int maxRounds, int tabNum,
                                                 int maxTabs) {
        RoundScoreFragment fragment = new RoundScoreFragment();
        // The training is kept in a field; the arguments carry its id and the four numbers.
        fragment.training = training;
        Bundle args = new Bundle();
        args.putLong("training_id", training.getId());
        args.putInt("roundnum", round);
        args.putInt("maxrounds", maxRounds);
        args.putInt("tabnum", tabNum);
        args.putInt("max", maxTabs);
        fragment.setArguments(args);
        return fragment;
    }

    public RoundScoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            roundNum = getArguments().getInt("roundnum");
            maxRounds = getArguments().getInt("maxrounds");
            tabNum = getArguments().getInt("tabnum");
            maxTabs = getArguments().getInt("max");
        }
        // After the system recreated this fragment, only the id in the arguments is left.
        if (training == null)
            training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_round_expandable_listview, container, false);
        LinearLayout tabs = (LinearLayout) rootView.findViewById(R.id.tabBar);
        // tabNum is 1-based, while the loop index and the tag are 0-based. With maxTabs 3 and
        // tabNum 2, only the middle tab, "Part 2", is highlighted.
        for (int i = 0; i < maxTabs; i++) {
            View tab = inflater.inflate(R.layout.tab_layout, tabs, false);
            tab.setTag(i);
            TextView text = (TextView) tab.findViewById(R.id.tabName);
            if (tabNum == i+1) {
                tab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                text.setTextColor(getResources().getColor(R.color.textColorWhite));
            }

            text.setText("Part " + Integer.toString(i+1));

            tabs.addView(tab);
        }
        ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.expandable_listView4);
        List<Score> cachedScores = new ArrayList<>();
        List<Question> cachedQuestions = new ArrayList<>();
        // getParticipants() is called before getParticipantsInGroup; its return value is not used.
        training.getParticipants();

        List<Mediator> participantsInGroup = training.getParticipantsInGroup(roundNum);

        questionMediators = new HashMap<>();
        List<Mediator> tempMediators = new ArrayList<>();
        // Keeps only scores whose question is in section tabNum and in the training's language.
        // Each question is listed once, in the order first seen.
        for (Mediator mediator : participantsInGroup) {
            for (Score s : training.getParticipantScore(mediator)) {
                if (s.question.section == tabNum && s.question.language.getId() == training.language.getId()) {
                    cachedScores.add(s);
                    if (!cachedQuestions.contains(s.question)){
                        cachedQuestions.add(s.question);
                    }
                }
            }
        }
        for (Mediator m : participantsInGroup) {
            tempMediators.add(m);
        }
        // Every question maps to the same list object, which holds all members of the group.
        for (Question q : cachedQuestions) {
            questionMediators.put(q, tempMediators);
        }
        RoundQuestionAdapter adapter = new RoundQuestionAdapter(rootView.getContext(), training, participantsInGroup, cachedScores,
                cachedQuestions, questionMediators);

        listView.setAdapter(adapter);

        // All groups start expanded, and the click listener returns true, which consumes group
        // clicks so the groups cannot be collapsed.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            listView.expandGroup(i);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
        Button nextButton = (Button) rootView.findViewById(R.id.nextScreen);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the last part, control moves to RoundScoreFragment2 for the same round.
                // Otherwise a new instance opens on the next part with the same training and
                // counts.
                if (RoundScoreFragment.this.tabNum == maxTabs) {

                    ((HomeActivity) getActivity()).replaceFragment(RoundScoreFragment2.newInstance(training, RoundScoreFragment.this.roundNum, RoundScoreFragment.this.maxRounds));
                } else {
                    ((HomeActivity) getActivity()).replaceFragment(RoundScoreFragment.newInstance(RoundScoreFragment.this.training, RoundScoreFragment.this.roundNum, RoundScoreFragment.this.maxRounds, RoundScoreFragment.this.tabNum + 1, maxTabs));
                }
            }
        });
        return rootView;
    }
}
