/*
 * Backs an ExpandableListView with one group per mediator and one child per question-tag string.
 * Each group shows the mediator's name and round score on a button, coloured as failed below 70%
 * of that mediator's maximum and as passed otherwise. The group count comes from the size of
 * questionTagsByMediator, while the group's name, score and maximum are read by position from
 * mediators and roundScores. Those lists must therefore hold at least that many entries, in the
 * same order.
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
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Training;

public class RoundScoreAdapter extends BaseExpandableListAdapter {

    Context context;
    private List<Mediator> participants;
    private List<Mediator> mediators;
    Map<Mediator, List<String>> questionTagsByMediator;
    List<Integer> roundScores;
    Map<Mediator, Integer> maxScores;
    Training training;
    ExpandableListView listView;
    /**
     * Holds the views found in a freshly inflated group row. It is stored as the row's tag and
     * read back when the list passes that row in again as convertView.
     */
    private class GroupViewHolder {
        private TextView mediatorName;
        private Button scoreButton;
    }
    private class ChildViewHolder {
        private TextView questionTag;
    }

    RoundScoreAdapter(ExpandableListView lv, Context context, Training tr, List<Mediator> participants, List<Integer> roundScores, Map<Mediator, List<String>> questionTagsByMediator, Map<Mediator, Integer> maxScores, List<Mediator> mediators) {
        this.participants = participants;
        this.roundScores = roundScores;
        this.context = context;
        this.training = tr;
        this.questionTagsByMediator = questionTagsByMediator;
        this.maxScores = maxScores;
        this.listView = lv;
        this.mediators=mediators;
    }

    /**
     * Looks up the mediator at the group position and then the tag at the child position. Each
     * mediator in mediators must be a key of questionTagsByMediator, or the first lookup returns
     * null and the second get fails.
     */
    public String getChildText(int groupPosition, final int childPosition)
    {
        return this.questionTagsByMediator.get(this.getMediator(groupPosition)).get(childPosition);
    }
    public Mediator getMediator(int groupPosition)
    {
        return this.mediators.get(groupPosition);
    }
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.getChildText(groupPosition, childPosition);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildViewHolder childViewHolder;
        if(convertView == null)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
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
        return this.questionTagsByMediator.get(this.getMediator(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.getMediator(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The count is the number of mediators in the tags map, not the size of mediators.
        return this.questionTagsByMediator.size();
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
            convertView = layoutInflater.inflate(R.layout.round_score_adapter, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.mediatorName = (TextView) convertView.findViewById(R.id.mediator_in_round);
            groupViewHolder.scoreButton = (Button) convertView.findViewById(R.id.mediator_round_score);
            convertView.setTag(groupViewHolder);

        }
        else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
            groupViewHolder.mediatorName.setText(this.mediators.get(groupPosition).name);
            // roundScores is indexed by group position, in step with mediators.
            groupViewHolder.scoreButton.setText(this.roundScores.get(groupPosition).toString());
            // The score is parsed back from the button text and divided as a float by the Integer
            // maximum, which must be present for this mediator. Example: 6 of 10 gives 0.6 and is
            // shown as failed, while 7 of 10 gives 0.7, which is not below the limit and is shown
            // as passed.
            float scoreFraction = Float.parseFloat(groupViewHolder.scoreButton.getText().toString())/this.maxScores.get(this.mediators.get(groupPosition));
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
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children only display tags, and none of them can be selected.
        return false;
    }
}
