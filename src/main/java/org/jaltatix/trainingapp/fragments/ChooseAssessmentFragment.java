package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ChooseAssessmentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChooseAssessmentFragment extends Fragment {
    /**
     * Replaced in onCreate by a copy loaded with the id from the arguments.
     */
    private Training training;
    private TextView assessmentText;
    List<Mediator> mediators;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChooseAssessmentFragment.
     */
    public static ChooseAssessmentFragment newInstance(Training training) {
        ChooseAssessmentFragment fragment = new ChooseAssessmentFragment();
        fragment.training = training;
        Bundle args = new Bundle();
        args.putLong("training_id", training.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public ChooseAssessmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // If this fails, training stays as newInstance set it, or null after the system
                // recreated the fragment.
                training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_choose_assessment, container, false);

        final Button skipToDataEntryButton = (Button)v.findViewById(R.id.skip_to_data_entry);
        assessmentText = (TextView) v.findViewById(R.id.assessmentText);
        assessmentText.setText(training.assessment.name + " Assessment");
        mediators = new ArrayList<>();
        Button conductSessionButton = (Button) v.findViewById(R.id.conduct_session);
        boolean conductSession, skipToDataEntry;
        // Choosing a mode writes numGroups, either to -9999 or to at least 1. The next time this
        // screen is built, the other button is refused.
        if (training.numGroups >= 1) {
            // Training session mode
            conductSession = true;
            skipToDataEntry = false;
        } else if (training.numGroups == -9999) {
            // Data entry phase has started
            skipToDataEntry = true;
            conductSession = false;
        } else {
            // No training has started
            // Allow both session modes
            skipToDataEntry = true;
            conductSession = true;
        }

        // Both flags are captured when the view is built. They do not change while this screen
        // stays open, even after a click writes numGroups.
        final boolean dataEntryAllowed = skipToDataEntry;
        skipToDataEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataEntryAllowed) {
                    // Saved before scores are loaded, so later visits refuse conduct session.
                    training.numGroups = -9999;
                    training.save();
                    training.checkDeletedParticipants();
                    // We are giving only one mediator for skip to data entry
                    mediators.add(training.participants.get(0));
                    training.initOrLoadScores(mediators);
                    ((HomeActivity) getActivity()).replaceFragment(IndividualDataEntryFragment.newInstance(training, 0));
                }else{
                    Toast.makeText(getActivity(), "Data entry not allowed as you have already started the session", Toast.LENGTH_SHORT).show();
                }
            }
        });
        final boolean allowConductSession = conductSession;
        conductSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowConductSession) {
                    if (training.numGroups < 1) {
                        // set down as single group if it is not already converted to multiple group
                        training.numGroups = 1;
                    }
                    // Persists numGroups of 1 or more, so data entry is refused on later visits.
                    training.save();
                    training.checkDeletedParticipants();
                    ((HomeActivity) getActivity()).replaceFragment(RoundMediatorsFragment.newInstance(training, training.numGroups));
                }else{
                    Toast.makeText(getActivity(), "Conduct Session not allowed as you have already started the data entry", Toast.LENGTH_SHORT).show();
                }
            }
        });


        return v;
    }
}
