/*
 * Lets the user pick which participants of a training take part in the current round, then either
 * start scoring that round or finish the training. The view lists the sorted participants through
 * a MediatorAdapter whose checked flags are the initialChecked list, with a copy kept in
 * originalChecked for later comparison. Next records unchecked participants and assigns newly
 * picked ones to this round. Once at least one participant is in the round, it loads their scores
 * in the background and opens the round's score screen. Finish works from round 2 on: it removes
 * participants never placed in a round and ends the training, first asking for confirmation with a
 * list of them when some are unassigned.
 */
package org.jaltatix.trainingapp.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.jaltatix.trainingapp.utils.FragmentStackUtils;

public class RoundMediatorsFragment extends Fragment {
    /**
     * Filled from training.participants and sorted in place; its indexes match the adapter's
     * checked flags.
     */
    List<Mediator> mediators = new ArrayList<Mediator>();
    /**
     * Overwritten by handleParticipants(true) with the scores of each participant it removes.
     */
    List<Score> scores = new ArrayList<Score>();
    Training training;
    View rootView;
    /**
     * The same list object as adapter.checkedStates, so it always holds the user's current picks.
     */
    List<Boolean> initialChecked;
    /**
     * Snapshot of the picks taken when the view was built; handleParticipants(false) compares
     * against it.
     */
    List<Boolean> originalChecked;
    MediatorAdapter adapter;
    int round;
    private ProgressDialog progressDialog;

    /**
     * Ends the training, clears the back stack and returns to the training list. Both finish paths
     * reach it after handleParticipants(true).
     */
    public void finishRound() {
        training.finish_Training();
        FragmentStackUtils.popAllBackStack(getFragmentManager());
        ((HomeActivity) getActivity()).replaceFragment(TrainingListFragment.newInstance());
    }

    /**
     * With true, removes from the training every participant who is unchecked or has no round
     * number of 1 or more, taking their scores off the upload queue first. With false, takes every
     * participant unchecked since the view was built, sets all their scores to 1 and queues those
     * scores for upload.
     */
    public void handleParticipants(boolean toDelete) {
        if (toDelete) {
            for (int i = 0; i < adapter.checkedStates.size(); i++) {
                if (!adapter.checkedStates.get(i)
                        || training.getParticipantRoundNumber(mediators.get(i)) < 1) {
                    scores = new Select().from(Score.class)
                            .where("training = ?", training.getId())
                            .where("participant = ?", mediators.get(i).getId())
                            .execute();
                    for (Score score : scores) {
                        UploadQueue.deleteFromUploadQueue(score);
                        HomeActivity.updateSyncBadge();
                    }
                    // statusMarked is cleared only on the in-memory object; nothing here saves it.
                    training.deleteParticipant(mediators.get(i));
                    mediators.get(i).statusMarked = false;
                }
            }
        } else {
            for(int i =0; i<adapter.checkedStates.size(); i++) {
                // Only rows changed since the view was built are handled; newly checked rows are
                // left to the next button's round assignment.
                if (originalChecked.get(i) != adapter.checkedStates.get(i)) {
                    if (!adapter.checkedStates.get(i)) {
                        List<Score> scores = new Select().from(Score.class)
                                .where("training = ?", training.getId())
                                .where("participant = ?", mediators.get(i).getId())
                                .execute();
                        // All the saves run in one transaction that is committed only if every
                        // save succeeds; endTransaction in finally closes it even when a save
                        // throws.
                        ActiveAndroid.beginTransaction();
                        try {
                            for (Score score : scores) {
                                score.score = 1;
                                score.save();
                                UploadQueue.addToUploadQueue(score);
                                HomeActivity.updateSyncBadge();
                            }
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                }
            }
        }
    }

    /**
     * Training and round live in fields; the arguments keep the training's id and the round for a
     * recreated fragment.
     */
    public static RoundMediatorsFragment newInstance(Training training, int round) {
        Bundle args = new Bundle();
        args.putLong("training_id", training.getId());
        args.putInt("round", round);
        RoundMediatorsFragment fragment = new RoundMediatorsFragment();
        fragment.setArguments(args);
        fragment.training = training;
        fragment.round = round;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read back from the arguments, and the training is loaded fresh from the
        // database, replacing what newInstance put in the fields. If the query throws, training
        // keeps the value it had before.
        round = getArguments().getInt("round");
        try {
            training = new Select().from(Training.class)
                    .where("id = ?", getArguments().getLong("training_id"))
                    .executeSingle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh start or in a recreated fragment; otherwise the existing
        // rootView field is returned as is.
        if (savedInstanceState == null || rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_choose_mediators_for_round, container,
                    false);

            //initialize the subviews in the layout
            TextView roundText = (TextView) rootView.findViewById(R.id.textView18);
            ListView participantListView = (ListView) rootView.findViewById(R.id.choose_mediator_listview);
            //set ActionBar title
            String title = training.place + " - " + training.date;
            ((HomeActivity) getActivity()).setActionBarTitle(title);

            //load participants
            try {
                training.getParticipants();
                mediators = training.participants;
                // mediators is the same list object as training.participants, so sorting by
                // Mediator's natural order also reorders the training's list.
                Collections.sort(mediators);

            } catch (Exception e) {
                e.printStackTrace();
            }


            //initialize the checkedStates for the adapter
            initialChecked = new ArrayList<>();
            originalChecked = new ArrayList<>();
            for (int i = 0; i < mediators.size(); i++) {
                // A round number above 0 means the participant is already placed. statusChecked
                // then holds that round, which MediatorAdapter uses to lock the rows of other
                // rounds.
                int participantRoundNumber = training.getParticipantRoundNumber(mediators.get(i));
                //if the participant has already been assigned to a group
                if (participantRoundNumber > 0) {
                    mediators.get(i).statusChecked = participantRoundNumber;
                    initialChecked.add(i, true);
                } else {
                    mediators.get(i).statusChecked = 0;
                    initialChecked.add(i, false);
                }
            }
            // A separate list with the same values, so later toggles change initialChecked but
            // leave this copy as it was.
            originalChecked.addAll(initialChecked);

            //load the adapter for participant list
            adapter = new MediatorAdapter(getActivity(), mediators, training, initialChecked, round);

            roundText.setText("ROUND " + round);
            participantListView.setAdapter(adapter);
            Button nextButton = (Button) rootView.findViewById(R.id.buttonNext);
            Button finishButton = (Button) rootView.findViewById(R.id.buttonFinish);

            // Finishing is allowed only from round 2 on.
            final boolean started = (round == 1 ? false : true);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deals with unchecked participants before round numbers are reassigned below.
                    handleParticipants(false);
                    for (int i=0; i < adapter.checkedStates.size(); i++) {
                        // Checked participants with no round join this round, and checked ones
                        // already in a round keep it. Unchecked participants are assigned round
                        // -9999.
                        if (adapter.checkedStates.get(i)) {
                            if (training.getParticipantRoundNumber(mediators.get(i)) > 0) {
                                continue;
                            } else {
                                training.assignParticipantToRound(mediators.get(i), round);
                            }
                        } else {
                            training.assignParticipantToRound(mediators.get(i), -9999);
                        }
                    }
                    // At least one participant must end up in this round. If none does, a toast is
                    // shown and nothing loads.
                    boolean isanyMediatorselected = false;
                    for (int i = 0; i < mediators.size(); i++) {
                        if (training.getParticipantRoundNumber(mediators.get(i)) == round) {
                            isanyMediatorselected = true;
                            break;
                        }
                    }
                    if (!isanyMediatorselected) {
                        Toast.makeText(getActivity(), "You need to select at least one participant for a round",
                                Toast.LENGTH_LONG).show();
                    } else {
                        new LoadRoundTask().execute();
                    }
                }
            });
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (started) {
                        if (!training.allParticipantsAssigned()) {
                            // Lists exactly the participants that handleParticipants(true) will
                            // remove: those unchecked, or checked with no round of 1 or more.
                            final List<String> unEvaluatedMediators = new ArrayList<String>();
                            for (int i = 0; i < initialChecked.size(); i++) {
                                if (!adapter.checkedStates.get(i) || training.getParticipantRoundNumber(mediators.get(i))<1)
                                    unEvaluatedMediators.add(mediators.get(i).name);
                            }
                            String[] unDoneMediators = unEvaluatedMediators.toArray(new String[unEvaluatedMediators.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyCustomDialogStyle);
                            ListView unEvaluatedMediatorsList = new ListView(getActivity());
                            unEvaluatedMediatorsList.setDivider(null);
                            unEvaluatedMediatorsList.setAdapter(new ArrayAdapter(getActivity(),
                                    android.R.layout.simple_list_item_1, unDoneMediators));
                            LinearLayout linearLayout = new LinearLayout(getActivity());
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            TextView textView = new TextView(getActivity());
                            textView.setText("You have not evaluated the following participants, are you sure you want to finish the training?");
                            textView.setTextSize(18);
                            textView.setTextColor(getActivity().getResources().getColor(R.color.dialog_title));
                            textView.setPadding(40, 15, 40, 15);
                            linearLayout.addView(textView);
                            linearLayout.addView(unEvaluatedMediatorsList);
                            builder.setView(linearLayout);
                            // YES removes those participants and finishes the training; NO only
                            // closes the dialog.
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    handleParticipants(true);
                                    finishRound();
                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert11 = builder.create();
                            alert11.show();

                        } else {
                            // Every participant is assigned, so the training finishes without
                            // asking.
                            handleParticipants(true);
                            finishRound();
                        }
                    } else {
                        Toast.makeText(getActivity(), "The training has not yet started, " +
                                "assess the chosen mediators before finishing it", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * Loads the round's scores off the main thread behind a spinner that cannot be cancelled, then
     * opens the score screen back on the main thread.
     */
    private class LoadRoundTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading Round " + round);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object[] params) {
            // Scores are created or loaded only for participants in this round's group.
            List<Mediator> mediatorsToLoad = training.getParticipantsInGroup(round);
            training.initOrLoadScores(mediatorsToLoad);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // dismiss the progress dialog once the scores are loaded
            progressDialog.dismiss();
            HomeActivity.updateSyncBadge();

            // find the highest section number of the assessment's questions
            int section = 1;
            // The count starts at 1, so with no matching questions the section passed on is 1;
            // questions in sections 1, 2 and 3 give 3.
            List<Question> questionsToCheck = new Select()
                    .from(Question.class)
                    .where("assessment = ?", training.assessment.getId())
                    .where("language = ?", training.language.getId())
                    .execute();
            for (Question question : questionsToCheck) {
                if (question.section > section) {
                    section = question.section;
                }
            }
            ((HomeActivity) getActivity()).replaceFragment(
                    RoundScoreFragment.newInstance(training, round, 0, 1, section));
        }
    }
}
