package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;

/**
 * Shows a list of the mediators for a training. The list is filtered based on the role and
 * district. There is a checkbox and a name for each mediator.
 */
public class MediatorsPresentFragment extends Fragment {

    public Training training;
    public List<Mediator> mediators;
    CharSequence title;
    // Declare Variables
    List<Boolean> selectedFlags;
    Map<Mediator, Boolean> attendanceMap;
    private MediatorsSelectedAdapter adapter;

    public static MediatorsPresentFragment newInstance(Training training) {
        MediatorsPresentFragment f = new MediatorsPresentFragment();
        f.training = training;
        Bundle args = new Bundle();
        args.putLong("training_id", training.getId());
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

        // Create a View object
        final View view = inflater.inflate(R.layout.fragment_mediators_present, container, false);

        // Obtain the UI Components
        final EditText editText = (EditText) view.findViewById(R.id.searchMediators);
        final TextView emptyText = (TextView) view.findViewById(R.id.textView26);

        // Setting focus on searchbox
        editText.requestFocus();

        Button addButton = (Button) view.findViewById(R.id.adduser);
        final Button btnNext = (Button) view.findViewById(R.id.nextScreen);

        ListView lv = (ListView) view.findViewById(R.id.mediatorslist);

        // Reloads the training by id so that participants match the database before the list is
        // built.
        try {
            training = new Select().from(Training.class).where("id = ?", training.getId()).executeSingle();
            training.getParticipants();
            // These trainings list only existing participants, so with none there is nothing to
            // mark and a message replaces the list.
            if (training.kind_of_training && training.participants.size() == 0) {
                editText.setVisibility(View.GONE);
                lv.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getActivity().getResources().getString(R.string.no_mediators));
                emptyText.setGravity(Gravity.CENTER);
            }
            title = training.place + " - " + training.date;
            ((HomeActivity) (getActivity())).setActionBarTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get the information from the training object as to which district is this
        // training is conducted in.
        // The attendance of only mediators from that district will be recorded
        List<District> trainingDistrict = training.getDistricts();

        // Get the list of all mediators from the set of districts
        mediators = new ArrayList<>();

        // Builds the district ids and the same number of '?' placeholders for the IN clause. For
        // example, districts 3 and 7 give params {"3","7"} and placeholders "?,?".
        StringBuilder sb = new StringBuilder();
        StringBuilder sbParams = new StringBuilder();
        for (District d : trainingDistrict) {
            sb.append(d.getId() + ",");
            sbParams.append("?,");
        }
        String tempString = sb.toString();
        // Strips the trailing comma. With no district both stay empty, and the query below fails
        // and is caught, so only a new training's participants are listed.
        tempString = tempString.substring(0, Math.max(0, tempString.lastIndexOf(",")));
        String tempParams = sbParams.toString();
        tempParams = tempParams.substring(0, Math.max(0, tempParams.lastIndexOf(",")));

        String[] params = tempString.split(",");

        try {
            // Populate the mediators list from the query
            if (training.kind_of_training) {
                mediators.addAll(training.participants);
            } else {
                mediators = (training.assessment.online_id == 1) ?
                        SQLiteUtils.rawQuery(Mediator.class,
                                "select * from Mediator where role in (0,1) AND district in (" + tempParams + ")",
                                params)
                        :
                        SQLiteUtils.rawQuery(Mediator.class,
                                "select * from Mediator where role=2 AND district in (" + tempParams + ")",
                                params);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
        //Sort the mediators by name
        Collections.sort(mediators);

        selectedFlags = new ArrayList<>();
        // Create a map between the mediators and the attendance
        attendanceMap = new HashMap<>();

        // selectedFlags and attendanceMap start with one false entry per queried mediator. A
        // participant the query left out adds its flag below, so selectedFlags stays index-aligned
        // with mediators.
        for (int i = 0; i < mediators.size(); ++i) {
            // For each mediator , initialise an attendance of false
            attendanceMap.put(mediators.get(i), false);
            // Create a list of all false attendances , one for each user.
            selectedFlags.add(i, false);
        }

        // Moves recorded participants to the top. Each one is marked, and removed from the query
        // result where it is found, then all participants are sorted by name and inserted at
        // index 0.
        if (training.participants != null) {
            for (int p = 0; p < training.participants.size(); p++) {
                Mediator mediator = training.participants.get(p);
                training.participants.get(p).statusMarked = true;
                if (mediators.contains(mediator)) {
                    mediators.remove(mediator);
                } else {
                    selectedFlags.add(false);
                }
            }
            Collections.sort(training.participants);
            mediators.addAll(0, training.participants);
            // After the insert, participant j is at row j of mediators, so its flag goes at index
            // j. Each participant marked above is set as attending.
            for (int j = 0; j < training.participants.size(); j++) {
                if (training.participants.get(j).statusMarked) {
                    attendanceMap.put(training.participants.get(j), true);
                    selectedFlags.set(j, true);
                }
            }
        }

        // Create a new adapter and set it to the UI component
        // The adpater populates one element in the list for every mediator,
        // and handles any click event to record the attendance specific to that user
        adapter = new MediatorsSelectedAdapter(view.getContext(), mediators, training, selectedFlags, attendanceMap);

        // Links the adapter to the ListView to populate one element per user
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);

        // Add interaction with the text box
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole box rather than the changed span, so the filter always matches
                // the full current text.
                String text = editText.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filterByName(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (training != null)
                    ((HomeActivity) getActivity()).replaceFragment(AddMediatorFragment.newInstance(training));

            }
        });

        // Participants are read again because checkbox toggles add and delete them. At least one
        // is required before the training is saved and queued for upload.
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                training.getParticipants();
                if (training.participants.size() > 0) {
                    training.save();
                    UploadQueue.addToUploadQueue(training);
                    HomeActivity.updateSyncBadge();

                    // Go to the next screen
                    if (training.numGroups >= 1) {
                        training.checkDeletedParticipants();
                        ((HomeActivity) getActivity()).replaceFragment(RoundMediatorsFragment.newInstance(training, training.numGroups));
                    } else if (training.numGroups == -9999) {
                        // Scores of the participant it opens are created or loaded first, so that
                        // screen finds a stored score for every question.
                        List<Mediator> firstMediator = new ArrayList<>();
                        firstMediator.add(training.participants.get(0));
                        training.initOrLoadScores(firstMediator);
                        ((HomeActivity) getActivity()).replaceFragment(IndividualDataEntryFragment.newInstance(training, 0));
                    } else {
                        ((HomeActivity) getActivity()).replaceFragment(MediatorAddedFragment.newInstance(training));
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.select_atleast_one_participant), Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }
}
