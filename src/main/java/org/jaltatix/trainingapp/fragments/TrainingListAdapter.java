/*
 * List adapter for the trainings list: each row shows a training's place, date, assessment name,
 * participant count, and a status icon chosen by its completed flag. Rows map one to one onto the
 * list passed in, so the position of a tapped row is the index getTraining uses.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Training;

public class TrainingListAdapter extends BaseAdapter {

    private Context context;
    private List<Training> trainings = new ArrayList<>();

    public TrainingListAdapter(Context context, List<Training> trainings){
        this.context = context;
        this.trainings = trainings;
    }

    /**
     * Reloads participants through getParticipants, then counts the field it fills. getView calls
     * this up to twice per row, and each call runs getParticipants again.
     */
    private int countParticipants(Training training){
        training.getParticipants();
        return training.participants.size();
    }

    public Training getTraining(int position){
        return trainings.get(position);
    }

    @Override
    public int getCount() {
        return trainings.size();
    }

    @Override
    public Object getItem(int i) {
        return getTraining(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        TrainingViewHolder viewHolder;
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.tr_list_row, viewGroup, false);
            viewHolder = new TrainingViewHolder();
            viewHolder.place = (TextView) convertView.findViewById(R.id.training_place);
            viewHolder.date = (TextView) convertView.findViewById(R.id.training_date);
            viewHolder.vrpCount = (TextView)convertView.findViewById(R.id.training_vrp_count);
            viewHolder.assessment = (TextView)convertView.findViewById(R.id.training_assessment);
            viewHolder.statusIcon = (ImageView)convertView.findViewById(R.id.training_status);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (TrainingViewHolder)convertView.getTag();
        }
        viewHolder.place.setText(getTraining(i).place);
        viewHolder.date.setText(getTraining(i).date);
        viewHolder.assessment.setText(getTraining(i).assessment.name);
        // Counts below 10 get a leading zero to keep two digits: 7 shows as "07", 12 as "12".
        if(countParticipants(getTraining(i)) < 10){
            viewHolder.vrpCount.setText("0" + countParticipants(getTraining(i)));
        }
        else{
            viewHolder.vrpCount.setText(countParticipants(getTraining(i)) + "");
        }

        // Every row sets one of the two icons, so a recycled row never keeps the previous
        // training's status.
        if(trainings.get(i).completed){
            viewHolder.statusIcon.setBackgroundResource(R.drawable.statusicon);
        }
        else{
            viewHolder.statusIcon.setBackgroundResource(R.drawable.statusiconred);
        }
        return convertView;
    }

    private static class TrainingViewHolder{
        private TextView place;
        private TextView date;
        private TextView vrpCount;
        private TextView assessment;
        private ImageView statusIcon;
    }

}
