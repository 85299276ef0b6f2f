/*
 * Lists a training's participants with one checkbox each, so the user can choose who takes part in
 * a round. The checked flags live in a list shared with the caller, which reads it back once the
 * user is done; tapping a row flips both its flag and its checkbox. A participant already placed
 * in a different round gets a disabled checkbox, and taps on that row are ignored.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;

class MediatorAdapter extends BaseAdapter {

    static class MediatorViewHolder {
        private TextView mediatorName;
        private CheckBox checkBox;
    }

    /**
     * The round being chosen for; each participant's statusChecked is compared with it to decide
     * which rows can still be changed.
     */
    private int round;

    private List<Mediator> mediators = new ArrayList<>();
    /**
     * Indexed like mediators. This is the same list object the caller passed in, so every toggle
     * is visible to the caller.
     */
    List<Boolean> checkedStates = new ArrayList<>();

    Context context;
    Training training;

    MediatorAdapter(Context context, List<Mediator> mediators, Training training,
                    List<Boolean> checkedStates, int round) {
        super();

        this.context = context;
        this.mediators = mediators;
        this.training = training;
        this.round = round;
        this.checkedStates = checkedStates;
    }

    public Mediator getMediator(int index) {
        return mediators.get(index);
    }

    public int getCount() {
        return mediators.size();
    }

    public Object getItem(int i) {
        return getMediator(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final MediatorViewHolder viewHolder;
        LayoutInflater inflater;

        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.choose_mediator_view, parent, false);

            viewHolder = new MediatorViewHolder();
            viewHolder.mediatorName = (TextView) convertView.findViewById(R.id.mediator_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MediatorViewHolder) convertView.getTag();
        }
        viewHolder.checkBox.setTag(mediators.get(position));
        viewHolder.mediatorName.setText(mediators.get(position).name);
        final int myPosition = position;
        // The whole row takes the click. It flips the flag only while the checkbox is enabled, so
        // rows that belong to another round keep their state.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (viewHolder.checkBox.isEnabled()) {
                    if (checkedStates.get(myPosition)) {
                        checkedStates.set(myPosition, false);
                    } else {
                        checkedStates.set(myPosition, true);
                    }
                    viewHolder.checkBox.setChecked(checkedStates.get(myPosition));
                }
            }
        });
        viewHolder.checkBox.setChecked(checkedStates.get(position));
        // RoundMediatorsFragment sets statusChecked to 0 for participants without a round. With
        // round 2, statusChecked 0 or 2 leaves the checkbox enabled, and statusChecked 1 disables
        // it.
        if (mediators.get(position).statusChecked != 0
                && mediators.get(position).statusChecked != round) {
            viewHolder.checkBox.setEnabled(false);
        } else {
            viewHolder.checkBox.setEnabled(true);
        }
        return convertView;
    }
}
