/*
 * List adapter showing one row per mediator: a name and a score button colored by pass or fail.
 * Rows index into mediators; roundScores must hold that mediator's score at the same index, and
 * maxScores gives the mediator's maximum.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;

public class RoundScoreAdapter2 extends BaseAdapter {
    private Context context;
    List<Integer> roundScores = new ArrayList<>();
    List<Mediator> mediators;
    /**
     * Highest possible score per mediator; score divided by this decides the button color.
     */
    Map<Mediator, Integer> maxScores;

    public RoundScoreAdapter2(Context context, List<Integer> roundScores, List<Mediator> mediators, Map<Mediator, Integer> maxScores){
        this.context = context;
        this.roundScores = roundScores;
        this.mediators = mediators;
        this.maxScores = maxScores;

    }

    public Mediator getMediator(int position){
        return mediators.get(position);
    }

    @Override
    public int getCount() {
        return mediators.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        /**
         * Sets values in inflated views
         */
        MediatorViewHolder viewHolder;
        if(convertView == null){
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.round_score_adapter, parent, false);
            viewHolder = new MediatorViewHolder();
            viewHolder.mediatorName = (TextView)convertView.findViewById(R.id.mediator_in_round);
            viewHolder.scoreButton = (Button)convertView.findViewById(R.id.mediator_round_score);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (MediatorViewHolder)convertView.getTag();
        }
        viewHolder.mediatorName.setText(getMediator(position).name);
        // The score is set as text and parsed back, so the float equals the Integer shown.
        viewHolder.scoreButton.setText(roundScores.get(position).toString());
        float roundScore = Float.parseFloat(viewHolder.scoreButton.getText().toString());
        float maxScore = maxScores.get(this.mediators.get(position));
        // Below 70% fails: 6 of 10 gives 0.6 and shows red, while 7 of 10 gives 0.7 and shows
        // green. A maximum of 0 gives Infinity or NaN, and neither is below 0.7, so the button
        // shows green.
        float scoreFraction = roundScore / maxScore;
        if(scoreFraction < 0.7f){
            viewHolder.scoreButton.setBackgroundColor(context.getResources().getColor(R.color.round_fail));
        }
        else{
            viewHolder.scoreButton.setBackgroundColor(context.getResources().getColor(R.color.greenbuttoncolor));
        }
        return convertView;
    }

    private static class MediatorViewHolder{
        TextView mediatorName;
        Button scoreButton;
    }
}
