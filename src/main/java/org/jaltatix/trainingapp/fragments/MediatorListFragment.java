/*
 * Lists the participants with their scores for one assessment, chosen in a spinner, and filters
 * them by name. All assessments fill the spinner, and AssessmentScoreCalculator.calculateScores
 * returns a three-part list for the selected one, which is unpacked by position and given to a
 * MediatorScoresAdapter. Choosing another assessment recomputes the list and pushes it to the
 * adapter through updateData, and each change to the search text calls filterByName.
 * updateVisibility swaps the headers and list for an empty-state text when there are no
 * participants.
 */
package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.TrainingParticipantsModel;
import org.jaltatix.trainingapp.utils.AssessmentScoreCalculator;

public class MediatorListFragment extends Fragment {
    TextView mediatorNamesView;
    TextView newTrainingScoreView;
    TextView refresherScoreView;
    private MediatorScoresAdapter listAdapter;
    TextView emptyView;
    EditText searchBox;
    private Spinner assessmentSpinner;
    ListView mediatorListView;
    /**
     * Placeholder values. onCreateView replaces participants and the score maps with the
     * calculator's results.
     */
    List<TrainingParticipantsModel> participants =  new ArrayList<TrainingParticipantsModel>();
    Map<Mediator, Integer> newTrainingScores;
    Map<Mediator, List<Integer>> scoresByMediator;
    List<Object> dataLists = new ArrayList<Object>();

    public static MediatorListFragment newInstance() {
        return new MediatorListFragment();
    }

    /**
     * Example: size 0 hides the three headers and the list and centres the empty text, and any
     * larger size shows them again. searchBox is only set visible in the second branch and is left
     * unchanged by the first.
     */
    private void updateVisibility(int size) {
        if (size == 0) {
            mediatorNamesView.setVisibility(View.GONE);
            newTrainingScoreView.setVisibility(View.GONE);
            refresherScoreView.setVisibility(View.GONE);
            mediatorListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setGravity(Gravity.CENTER);
        } else {
            mediatorNamesView.setVisibility(View.VISIBLE);
            newTrainingScoreView.setVisibility(View.VISIBLE);
            refresherScoreView.setVisibility(View.VISIBLE);
            mediatorListView.setVisibility(View.VISIBLE);
            searchBox.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mediator_list, container, false);
        newTrainingScores = new HashMap<>();
        scoresByMediator = new HashMap<>();
        ((HomeActivity)getActivity()).setActionBarTitle("Participant List");
        assessmentSpinner = (Spinner) v.findViewById(R.id.assessmentSpinner);
        List<Assessment> assessments = new Select().from(Assessment.class).execute();
        ArrayAdapter<Assessment> spinnerArrayAdapter = new ArrayAdapter<Assessment>(v.getContext(), android.R.layout.simple_dropdown_item_1line, assessments);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        assessmentSpinner.setAdapter(spinnerArrayAdapter);
        // With no assessments the spinner has no selection, so getSelectedItem gives null, and
        // that null is what calculateScores receives.
        assessmentSpinner.setSelection(0, false);
        // Positions 0, 1 and 2 of the result hold the participants, the new-training scores and
        // the score lists per mediator. The casts below rely on that order.
        dataLists = AssessmentScoreCalculator.calculateScores((Assessment) assessmentSpinner.getSelectedItem());
        participants = (List<TrainingParticipantsModel>) dataLists.get(0);
        newTrainingScores = (Map<Mediator, Integer>) dataLists.get(1);
        scoresByMediator = (Map<Mediator, List<Integer>>) dataLists.get(2);
        searchBox = (EditText) v.findViewById(R.id.searchText);
        mediatorNamesView = (TextView) v.findViewById(R.id.mediatorNames);
        newTrainingScoreView = (TextView) v.findViewById(R.id.newTrainingScore);
        refresherScoreView = (TextView) v.findViewById(R.id.refresherScore);
        mediatorListView = (ListView) v.findViewById(R.id.mediatorList);
        emptyView = (TextView) v.findViewById(R.id.emptyText);
        // Called only after every view it touches has been looked up on the lines above.
        updateVisibility(participants.size());
        // The adapter starts with the first assessment's objects. Later selections reach it only
        // through updateData.
        listAdapter = new MediatorScoresAdapter(v.getContext(), getActivity(), participants, newTrainingScores, scoresByMediator);
        mediatorListView.setAdapter(listAdapter);
        assessmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // dataLists is cleared and refilled in place rather than replaced, so the list
                // first returned by calculateScores must accept clear and addAll. The fields
                // participants, newTrainingScores and scoresByMediator keep the first assessment's
                // objects.
                dataLists.clear();
                Assessment assessment = (Assessment) parent.getItemAtPosition(i);
                dataLists.addAll(AssessmentScoreCalculator.calculateScores(assessment));
                // The size is read from the freshly computed participant list, not from the
                // participants field.
                updateVisibility(((List<TrainingParticipantsModel>) dataLists.get(0)).size());
                // The whole result list, in the same position order, is handed to the adapter.
                listAdapter.updateData(dataLists);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read from searchBox rather than from s and is lowercased in the
                // default locale. The filter runs on every change.
                String text = searchBox.getText().toString().toLowerCase(Locale.getDefault());
                listAdapter.filterByName(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return v;
    }
}
