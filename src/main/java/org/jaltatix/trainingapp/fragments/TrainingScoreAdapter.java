/*
 * Backs the ExpandableListView in MediatorDetailFragment with one group per training and one child
 * per question-tag string. A group shows the training type and the mediator's total for it on a
 * button, coloured as failed below 70% of that training's maximum and as passed otherwise. The
 * group count is the size of questionTagsByTraining, while the training and its score are read by
 * position from trainings and roundScores. Both lists must therefore be in the same order and at
 * least as long as the map.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Training;

class TrainingScoreAdapter extends BaseExpandableListAdapter {

    Context context;
    private List<Training> trainings;
    private Map<Training, List<String>> questionTagsByTraining;
    List<Integer> roundScores;
    private Map<Training, Integer> maxScoresByTraining;

    /**
     * Caches the label and score button of an inflated group row through setTag, so a recycled row
     * skips the view lookups.
     */
    private class GroupViewHolder {
        private TextView trainingType;
        private Button scoreButton;
    }
    private class ChildViewHolder {
        private TextView questionTag;
    }

    TrainingScoreAdapter(ExpandableListView lv, Context context, List<Training> trainings, List<Integer> roundScores, Map<Training, List<String>> questionTagsByTraining, Map<Training, Integer> maxScoresByTraining) {
        this.trainings = trainings;
        this.roundScores = roundScores;
        this.context = context;
        this.questionTagsByTraining = questionTagsByTraining;
        this.maxScoresByTraining = maxScoresByTraining;
    }

    /**
     * Resolves the training at the group position, then its tag list. Every training in trainings
     * needs an entry in questionTagsByTraining, or the second get is made on null.
     */
    public String getChildText(int groupPosition, final int childPosition)
    {
        return this.questionTagsByTraining.get(this.getTraining(groupPosition)).get(childPosition);
    }
    public Training getTraining(int groupPosition)
    {
        return this.trainings.get(groupPosition);
    }
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.getChildText(groupPosition, childPosition);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildViewHolder childViewHolder;
        if(convertView == null)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            // Child rows reuse the layout of the round-score screen, with the tag shown in
            // question_tag.
            convertView = layoutInflater.inflate(R.layout.round_score_adapter_child_layout, parent, false);
            childViewHolder = new ChildViewHolder();
            childViewHolder.questionTag = (TextView) convertView.findViewById(R.id.question_tag);
            convertView.setTag(childViewHolder);
        }
        else
        {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }
        childViewHolder.questionTag.setText(getChildText(groupPosition, childPosition));
        return convertView;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.questionTagsByTraining.get(this.getTraining(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.getTraining(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Counts the trainings in the tags map. MediatorDetailFragment puts every listed training
        // in it, so the counts match there.
        return this.questionTagsByTraining.size();
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupViewHolder groupViewHolder;
        if(convertView == null)
        {

            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            // Group rows reuse the round-score layout, and its mediator_in_round text shows the
            // training type here.
            convertView = layoutInflater.inflate(R.layout.round_score_adapter, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.trainingType = (TextView) convertView.findViewById(R.id.mediator_in_round);
            groupViewHolder.scoreButton = (Button) convertView.findViewById(R.id.mediator_round_score);
            convertView.setTag(groupViewHolder);
        }
        else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        groupViewHolder.trainingType.setText(this.trainings.get(groupPosition).getTrainingType());
        groupViewHolder.scoreButton.setText(this.roundScores.get(groupPosition).toString());
        // The total is parsed back from the button text and divided as a float by the training's
        // maximum. Example: 3 of 5 gives 0.6 and the failed colour, while 4 of 5 gives 0.8 and the
        // passed colour.
        float scoreFraction = Float.parseFloat(groupViewHolder.scoreButton.getText().toString())/this.maxScoresByTraining.get(this.trainings.get(groupPosition));
        // Scores below 70% of the maximum are shown as failed
        if(scoreFraction < 0.7f)
        {
            groupViewHolder.scoreButton.setBackgroundColor(this.context.getResources().getColor(R.color.round_fail));
        }
        else
        {
            groupViewHolder.scoreButton.setBackgroundColor(this.context.getResources().getColor(R.color.greenbuttoncolor));
        }
        return convertView;
    }
    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
