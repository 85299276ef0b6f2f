/*
 * Backs the attendance list, with a checkbox and name per mediator, and a name filter over the
 * full list. Ticking or clearing a box adds the mediator to or removes it from the training's
 * participants and updates the shared attendance map. Clearing a box also removes that mediator's
 * stored scores for this training from the upload queue. A box is locked when the mediator's round
 * is above zero and below the training's group count.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;

public class MediatorsSelectedAdapter extends BaseAdapter {
    /**
     * Shared with the creating fragment; getView reads it for every visible row, so it must hold
     * an entry for every mediator in the list.
     */
    Map<Mediator, Boolean> attendance;
    /**
     * Full list, held by reference; filterByName always rebuilds from it.
     */
    private List<Mediator> allMediators;
    /**
     * The rows actually shown; all positions passed to this adapter index into this list.
     */
    private ArrayList<Mediator> filteredMediators;
    private Context context;
    private Training training;

    public MediatorsSelectedAdapter(Context context, List<Mediator> mediators, Training training, List<Boolean> selectedFlags, Map<Mediator, Boolean> attendance) {
        this.allMediators = mediators;
        this.context = context;
        filteredMediators = new ArrayList<>();
        filteredMediators.addAll(mediators);
        this.training = training;
        this.training.getParticipants();
        this.attendance = attendance;
    }

    public Mediator getMediator(int i) {
        return filteredMediators.get(i);
    }

    /**
     * An empty query shows all mediators, otherwise those whose name contains the query ignoring
     * case, for example "an" keeps "Anita" and "Sandeep".
     */
    public void filterByName(String query) {
        String newTxt = query.toLowerCase(Locale.getDefault());
        filteredMediators.clear();
        if (newTxt.length() == 0) {
            filteredMediators.addAll(allMediators);
        } else {
            for (Mediator mediator : allMediators) {
                if (mediator.name.toLowerCase(Locale.getDefault()).contains(newTxt)) {
                    filteredMediators.add(mediator);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredMediators.size();
    }

    @Override
    public Object getItem(int position) {
        return getMediator(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        MediatorSelectedViewHolder holder;
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.mediators_selected_layout, viewGroup, false);


            holder = new MediatorSelectedViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.mediatorName);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            view.setTag(holder);
        } else {
            holder = (MediatorSelectedViewHolder) view.getTag();
        }
        // The label is added in brackets only when the mediator has villages; the next check
        // overwrites the text with the bare name when villages are null or empty.
        holder.nameView.setText(filteredMediators.get(position).name + " (" + filteredMediators.get(position).mediator_label + ")");
        if (filteredMediators.get(position).getVillages() == null || filteredMediators.get(position).getVillages().isEmpty()) {
            holder.nameView.setText(filteredMediators.get(position).name);

        }
        // The tag ties the checkbox to this row's mediator, so the listener acts on the right
        // mediator even after the view is recycled.
        holder.checkBox.setTag(filteredMediators.get(position));
        // Attached before setChecked below, so when a recycled box's state differs, that call runs
        // this listener with the current mediator and applies the change that matches its stored
        // attendance.
        holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    training.addParticipant((Mediator) (buttonView.getTag()));
                    ((Mediator) buttonView.getTag()).statusMarked = true;
                    attendance.put((Mediator) buttonView.getTag(), true);
                } else {
                    attendance.put((Mediator) buttonView.getTag(), false);
                    training.deleteParticipant((Mediator) (buttonView.getTag()));
                    Mediator mediator = (Mediator) buttonView.getTag();
                    mediator.statusMarked = false;
                    try {
                        // Finds this mediator's scores in this training so each can be taken off
                        // the upload queue; a failed lookup is only printed and the box stays
                        // cleared.
                        List<Score> scores = new Select().from(Score.class).where("participant = ?", mediator.getId()).where("training = ?", training.getId()).execute();
                        if (!scores.isEmpty()) {
                            for (Score s : scores) {
                                UploadQueue.deleteFromUploadQueue(s);
                                HomeActivity.updateSyncBadge();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        // Restores the box from the attendance map, so filtering or scrolling keeps each
        // mediator's choice.
        holder.checkBox.setChecked(attendance.get(getMediator(position)));
        int participantRound = training.getParticipantRoundNumber(getMediator(position));
        // With 3 groups, a mediator in round 1 or 2 cannot be changed, while round 0 or round 3
        // stays editable.
        if (participantRound > 0 && participantRound < training.numGroups) {
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }
        return view;
    }

    private static class MediatorSelectedViewHolder {
        TextView nameView;
        CheckBox checkBox;
    }

}
