/*
 * Shows one mediator's profile and, for each training in which the mediator has scores, the total,
 * the maximum and the tags of questions scored 0. The mediator is loaded by the id in the
 * arguments, and its scores give the distinct trainings. Each training is then queried again for
 * the scores other than -1. The per-training totals go into a list aligned with trainings, the
 * tags and maxima into maps keyed by Training, and all of it feeds a TrainingScoreAdapter whose
 * groups start expanded.
 */
package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;

public class MediatorDetailFragment extends Fragment {
    TextView nameView;
    TextView genderView;
    TextView phoneView;
    TextView partnerView;
    TextView districtView;
    /**
     * Stays 0 when the fragment has no arguments, and the query below then runs with id 0.
     */
    long mediatorId;
    List<Integer> roundScores;
    Map<Training, List<String>> questionTagsByTraining;
    Map<Training, Integer> maxScores;
    // Factory method
    public static MediatorDetailFragment newInstance(long id) {
        MediatorDetailFragment f = new MediatorDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mediator_detail, container, false);
        if (getArguments() != null) {
            this.mediatorId = getArguments().getLong("id");
        }
        Mediator mediator = new Select().from(Mediator.class).where("id = ?", mediatorId).executeSingle();
        nameView = (TextView) view.findViewById(R.id.name);
        genderView = (TextView) view.findViewById(R.id.gender);
        phoneView = (TextView) view.findViewById(R.id.phoneNumber);
        partnerView=(TextView) view.findViewById(R.id.partner);
        districtView=(TextView) view.findViewById(R.id.district);
        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.groupScoreList);
        questionTagsByTraining = new HashMap<>();
        maxScores = new HashMap<>();
        roundScores = new ArrayList<>();
        List<Training> trainings = new ArrayList<>();
        // These locals shadow the fields of the same names. The adapter gets the locals, while
        // maxScores is the field, so the fields cleared above for these two stay empty.
        List<Integer> roundScores = new ArrayList<>();
        Map<Training, List<String>> questionTagsByTraining = new HashMap<>();
        List<Score> scores = new Select().from(Score.class).where("participant = ?", mediator.getId()).execute();
        // List.contains compares with equals, so each training appears once, in the order its
        // first score was returned.
        for(Score s: scores) {
            if(!trainings.contains(s.training))
            {
                trainings.add(s.training);
            }
        }
        for(Training t: trainings)
        {
            List<Score> trainingScores = new Select().from(Score.class).where("training = ?", t.getId()).where("participant = ?", mediator.getId()).where("score != -1").execute();
            List<String> questionTags = new ArrayList<>();
            StringBuilder questionTag = new StringBuilder();
            int roundScore = 0;
            for (Score ts : trainingScores) {
                roundScore += ts.score;
                // Example: scores 1, 0, 1 give roundScore 2 of a maximum of 3 and add the tag of
                // the 0-scored question, followed by a newline.
                if (ts.score == 0) {
                    questionTag.append(ts.question.tag + "\n");
                }
            }
            roundScores.add(roundScore);
            // All of a training's 0-scored tags form one string, so its group has at most one
            // child. It has none when the total equals the count, as with all scores 1.
            if(roundScore != trainingScores.size())
            {
                questionTags.add(questionTag.toString());
            }
            questionTagsByTraining.put(t, questionTags);
            // The maximum is the number of counted scores, which the adapter uses as the
            // denominator of the fraction it compares with 0.7.
            maxScores.put(t, trainingScores.size());
        }
        TrainingScoreAdapter trainingScoreAdapter = new TrainingScoreAdapter(listView, view.getContext(), trainings, roundScores, questionTagsByTraining, maxScores);
        listView.setAdapter(trainingScoreAdapter);
        for(int i=0; i < trainingScoreAdapter.getGroupCount(); i++)
        {
            listView.expandGroup(i);
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        nameView.setText(mediator.name);
        genderView.setText(mediator.gender);
        String phoneNumber = "N/A";
        // Only a phone number of exactly 10 characters is shown. With 9 or 11 characters the view
        // reads N/A.
        if(mediator.phone_no.length()==10) phoneNumber = mediator.phone_no;
        phoneView.setText(phoneNumber);
        partnerView.setText(mediator.partner.partner_name);
        districtView.setText(mediator.district.district_name);



        return view;
    }
}
