/*
 * Shows each participant as a group whose children are their questions, each with a yes and a no
 * toggle, and saves every toggle change to that participant's score for the question. Groups are
 * the participants in the mediators list, and children come from the question list mapped to each
 * participant. Each child bind loads the matching Score row from the database by training,
 * question and participant. The two toggles act as a pair with at most one on: yes stores 1, no
 * stores 0 and neither stores -1. Each change is saved, queued for upload and reflected in the
 * sync badge.
 */
package org.jaltatix.trainingapp.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;

public class QuestionExpandableAdapter extends BaseExpandableListAdapter {
    public List<Mediator> mediators;
    public List<Score> scores;
    public Context context;
    /**
     * Needs a key for every participant in mediators. getGroupCount counts this map's entries, so
     * the map and the list must be the same size.
     */
    public Map<Mediator, List<Question>> questionsByMediator;
    public Training training;

    private class GroupViewHolder {
        private TextView mediatorName;
    }

    private class QuestionViewHolder {
        private TextView questionText;
        private ToggleButton yesToggle;
        private ToggleButton noToggle;
        private LinearLayout lastView;
        /**
         * True while getChildView sets the toggles from the stored score.
         */
        private boolean binding;
    }

    QuestionExpandableAdapter(Training training,Context context, List<Mediator> mediators,
                              List<Score> scores, Map<Mediator, List<Question>> questionsByMediator) {
        this.mediators = mediators;
        this.scores = scores;
        this.context = context;
        this.training = training;
        this.questionsByMediator = questionsByMediator;
    }

    public Mediator getMediator(int groupPosition) {
        return mediators.get(groupPosition);
    }

    public Question getQuestion(int groupPosition, int childPosition) {
        return questionsByMediator.get(getMediator(groupPosition)).get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getQuestion(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final QuestionViewHolder viewHolder;
        // Starts with one placeholder value of 1 per child. It is a fresh list for each bind,
        // captured only by this row's listeners.
        final List<Integer> states = new ArrayList<>();
        for(int i=0; i< getChildrenCount(groupPosition); i++) {
            states.add(i, 1);
        }

        if (convertView == null) {
            LayoutInflater inflater =
                    LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.question, parent, false);
            viewHolder = new QuestionViewHolder();
            viewHolder.questionText = (TextView) convertView.findViewById(R.id.question_text);
            viewHolder.yesToggle = (ToggleButton) convertView.findViewById(R.id.toggle_button_yes);
            viewHolder.noToggle = (ToggleButton) convertView.findViewById(R.id.toggle_button_no);
            viewHolder.lastView = (LinearLayout) convertView.findViewById(R.id.lastView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (QuestionViewHolder) convertView.getTag();
        }

        viewHolder.questionText.setText(getQuestion(groupPosition, childPosition).text);
        if (isLastChild) {
            viewHolder.lastView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.lastView.setVisibility(View.GONE);
        }
        // Queried again on every bind, so a recycled row shows the saved value for its new
        // question rather than the state left over from its previous one.
        final Score score = new Select()
                .from(Score.class)
                .where("training = ?", training.getId())
                .where("question = ?", getQuestion(groupPosition, childPosition).getId())
                .where("participant = ?", getMediator(groupPosition).getId())
                .executeSingle();
        // Maps the stored score to 1, 0 or -1, with any other value becoming -1. The value is
        // inserted at childPosition, so that index holds this row's state and the placeholders
        // after it shift up by one.
        states.add(childPosition, (score.score == 1 ? 1 : score.score == 0? 0:-1));
        // The listeners are set before the setChecked calls below, which show the stored score;
        // while binding they leave the score alone.
        viewHolder.yesToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean toggled) {
                if (viewHolder.binding)
                    return;
                // Switching to yes while no is on clears no first. That fires no's listener, which
                // saves the score still unchanged; this listener then sets 1 and saves again.
                if (toggled && viewHolder.noToggle.isChecked()) {
                    states.set(childPosition, 1);
                    viewHolder.noToggle.setChecked(false);
                }
                if (viewHolder.yesToggle.isChecked()) {
                    score.score = 1;
                } else if (!viewHolder.yesToggle.isChecked() && !viewHolder.noToggle.isChecked()) {
                    score.score = -1;
                    states.set(childPosition, -1);
                }
                score.save();
                UploadQueue.addToUploadQueue(score);
                HomeActivity.updateSyncBadge();
            }
        });
        viewHolder.noToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean toggled) {
                if (viewHolder.binding)
                    return;
                // Mirrors the yes handler, but sets 0 before clearing yes, so yes's listener
                // already saves the new 0.
                if (toggled && viewHolder.yesToggle.isChecked()) {
                    score.score = 0;
                    states.set(childPosition, 0);
                    viewHolder.yesToggle.setChecked(false);
                }
                if (viewHolder.noToggle.isChecked()) {
                    score.score = 0;
                } else if (!viewHolder.noToggle.isChecked() && !viewHolder.yesToggle.isChecked()) {
                    states.set(childPosition, -1);
                    score.score = -1;
                }
                score.save();
                UploadQueue.addToUploadQueue(score);
                HomeActivity.updateSyncBadge();
            }
        });
        viewHolder.binding = true;
        // State 1 turns yes on and no off, 0 turns no on and yes off, and -1 turns both off. The 0
        // case returns early so that the shared noToggle.setChecked(false) at the end does not
        // undo it.
        if (states.get(childPosition)== 1) {
            viewHolder.yesToggle.setChecked(true);
        } else if (states.get(childPosition) == 0){
            viewHolder.yesToggle.setChecked(false);
            viewHolder.noToggle.setChecked(true);
            viewHolder.binding = false;
            return convertView;
        } else {
            viewHolder.yesToggle.setChecked(false);
        }
        viewHolder.noToggle.setChecked(false);
        viewHolder.binding = false;
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return questionsByMediator.get(getMediator(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getMediator(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Counts the map's keys, not the mediators list.
        return questionsByMediator.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final GroupViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.round_questions_adapter_copy, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.mediatorName = (TextView) convertView.findViewById(R.id.question_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        viewHolder.mediatorName.setText(mediators.get(groupPosition).name);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they do not stay stable when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows cannot be selected; input comes only through the toggles.
        return false;
    }
}
