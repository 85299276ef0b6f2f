/*
 * Confirms which participants were added to a training and moves on to choosing an assessment.
 * onCreate resolves the training, from the field set by newInstance or else from the database by
 * the id in the arguments, and caches its participant list and count. onCreateView shows the count
 * in a sentence, lists the names through MediatorListAdapter and wires the Next button. When no
 * training row matches the id, the screen is replaced by the new-training form instead.
 */
package org.jaltatix.trainingapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;

public class MediatorAddedFragment extends Fragment {
    public Training training;
    /**
     * Starts empty so the adapter in onCreateView gets a list even when onCreate loads nothing, as
     * when there are no arguments or no training.
     */
    private List<Mediator> participants = new ArrayList<>();
    /**
     * Stays 0 unless onCreate loads participants. The sentence on screen uses this value, not the
     * list size at view time.
     */
    private int participantCount;

    public static MediatorAddedFragment newInstance(Training training) {
        MediatorAddedFragment fragment = new MediatorAddedFragment();
        Bundle args = new Bundle();
        fragment.training = training;
        // The training is carried in the field, and its id in the arguments for a recreated
        // fragment.
        args.putLong("training_id", training.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // After the system recreated this fragment, only the id in the arguments is left.
            if (training == null)
                training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
            // Returning here leaves participants empty and participantCount at 0.
            if (training == null) {
                HomeActivity homeActivity = ((HomeActivity) getActivity());
                homeActivity.replaceFragment(NewTrainingFragment.newInstance());
                return;
            }
            training.getParticipants();
            // This holds the same list object as training.participants, not a copy.
            participants= training.participants;
            participantCount = participants.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mediator_added_list, container, false);

        TextView text = ((TextView) view.findViewById(R.id.medSelectedText));
        text.setText("Awesome! You have added " + participantCount + " participant(s) to your training");

        Button nextScreen = (Button) view.findViewById(R.id.nextScreen);
        ListView mediatorNameList = (ListView) view.findViewById(R.id.mediatorslistview);

        MediatorListAdapter adapter = new MediatorListAdapter(view.getContext(), participants );
        mediatorNameList.setAdapter(adapter);

        nextScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity homeActivity = ((HomeActivity) getActivity());
                // The loaded Training object itself is passed on to the next screen.
                homeActivity.replaceFragment(ChooseAssessmentFragment.newInstance(training));
            }
        });

        return view;
    }
}
