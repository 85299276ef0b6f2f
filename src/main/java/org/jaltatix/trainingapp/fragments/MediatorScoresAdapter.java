/*
 * Builds one list row per distinct mediator found in a list of training participant records,
 * showing each mediator's new-training score and two refresher values looked up by mediator in the
 * two maps. The constructor and updateData both derive the row list from the participant records,
 * and filterByName rebuilds it from the same records, so every row operation reads the mediators
 * list. The lists and maps passed in are held by reference, so updateData clears and refills the
 * caller's own objects. Tapping a row asks the hosting HomeActivity to open the detail screen for
 * that mediator's id.
 */
package org.jaltatix.trainingapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.TrainingParticipantsModel;

public class MediatorScoresAdapter extends BaseAdapter {
    private Activity activity;
    private Context context;
    private List<TrainingParticipantsModel> participants;
    /**
     * Holds one new-training value per mediator; a mediator with no entry shows 0.
     */
    private Map<Mediator, Integer> newTrainingScores;
    /**
     * For each mediator, element 0 is shown as the refresher score and element 1 as the refresher
     * count.
     */
    private Map<Mediator, List<Integer>> refresherTotals;
    /**
     * The rows, in order of first appearance among the participant records, with each mediator at
     * most once.
     */
    private ArrayList<Mediator> mediators;

    public MediatorScoresAdapter(Context context, Activity activity, List<TrainingParticipantsModel> participants, Map<Mediator, Integer> newTrainingScores, Map<Mediator, List<Integer>> refresherTotals) {
        this.activity = activity;
        this.participants = participants;
        this.context = context;
        mediators = new ArrayList<>();
        // A mediator can appear in several participant records; the contains check, which relies
        // on Mediator equality, keeps only its first occurrence.
        for (TrainingParticipantsModel model : participants) {
            if (!mediators.contains(model.participant)) {
                mediators.add(model.participant);
            }
        }
        this.newTrainingScores = newTrainingScores;
        this.refresherTotals = refresherTotals;
    }

    /**
     * Rebuilds the rows from all participant records, so narrowing and widening a search both
     * work. An empty query restores every mediator; otherwise a case-insensitive substring match
     * on the name is kept, for example "ram" matches a mediator named "Ramesh".
     */
    void filterByName(String query) {
        String newTxt = query.toLowerCase(Locale.getDefault());
        if (newTxt.length() == 0) {
            mediators.clear();
            for (TrainingParticipantsModel model : participants) {
                if (!mediators.contains(model.participant)) {
                    mediators.add(model.participant);
                }

            }
        } else {
            mediators.clear();
            for (TrainingParticipantsModel model : participants) {
                if (model.participant.name.toLowerCase(Locale.getDefault()).contains(newTxt)) {
                    if (!mediators.contains(model.participant)) {
                        mediators.add(model.participant);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Expects data to hold the participant list at index 0, the new-training map at index 1 and
     * the refresher map at index 2; any other order fails at the casts or later in getView.
     */
    public void updateData(List<Object> data) {
        participants.clear();
        newTrainingScores.clear();
        refresherTotals.clear();
        // The rows are cleared here and rebuilt from the new records below, so any active name
        // filter is dropped.
        mediators.clear();
        participants.addAll((List<TrainingParticipantsModel>) data.get(0));
        for (TrainingParticipantsModel model : participants) {
            if (!mediators.contains(model.participant)) {
                mediators.add(model.participant);
            }
        }
        newTrainingScores.putAll((Map<Mediator, Integer>) data.get(1));
        refresherTotals.putAll((Map<Mediator, List<Integer>>) data.get(2));

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mediators.size();
    }

    @Override
    public Object getItem(int i) {
        return mediators.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        MediatorScoresViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.mediator_scores_layout, null);
            holder = new MediatorScoresViewHolder();
            holder.picture = (ImageView) view.findViewById(R.id.mediatorImage);
            holder.picture.setImageResource(R.drawable.ic_user_icon);
            holder.name = (TextView) view.findViewById(R.id.mediatorName);
            holder.newTraining = (TextView) view.findViewById(R.id.new_training);
            holder.refresherTraining = (TextView) view.findViewById(R.id.refresher_training);
            holder.refresherCount = (TextView) view.findViewById(R.id.refresher_count);
            view.setTag(holder);
        } else {
            holder = (MediatorScoresViewHolder) view.getTag();
        }
        holder.name.setText(mediators.get(position).name);
        // A missing map entry and an empty map both show 0, so rows stay filled before scores are
        // loaded.
        if (newTrainingScores.size() != 0 && newTrainingScores.get(mediators.get(position)) != null) {
            holder.newTraining.setText("" + String.valueOf(newTrainingScores.get(mediators.get(position))));
        } else {
            holder.newTraining.setText("0");
        }
        // The empty-list check makes a mediator with no refresher data show 0 for both values
        // instead of reading element 0.
        if (refresherTotals.size() != 0 && refresherTotals.get(mediators.get(position)) != null && refresherTotals.get(mediators.get(position)).size() != 0) {
            holder.refresherTraining.setText("" + String.valueOf(refresherTotals.get(mediators.get(position)).get(0)));
            holder.refresherCount.setText("" + String.valueOf(refresherTotals.get(mediators.get(position)).get(1)));
        } else {
            holder.refresherTraining.setText("0");
            holder.refresherCount.setText("0");
        }
        // The listener is set on every bind, so a recycled row opens the mediator now at its
        // position and not the one it first showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) activity).replaceFragment(MediatorDetailFragment.newInstance(mediators.get(position).getId()));
            }
        });
        return view;
    }

    private static class MediatorScoresViewHolder {
        ImageView picture;
        TextView name, newTraining, refresherTraining, refresherCount;
    }
}
