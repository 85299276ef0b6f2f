/*
 * Expandable list adapter for scoring a training: each group is a question and each child is a
 * mediator with yes and no toggles for it. Group rows come from questions and child rows from
 * mediatorsByQuestion, keyed by that question. Each child view loads its Score row by training,
 * question and participant and shows it as yes (1), no (0) or neither. A toggle writes the new
 * value back, saves it, adds the record to UploadQueue and refreshes HomeActivity's sync badge.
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

public class RoundQuestionAdapter extends BaseExpandableListAdapter {

    Context context;
    List<Score> scores;
    Training training;
    private List<Mediator> mediators;
    private List<Question> questions;
    /**
     * Children of each question, indexed by childPosition. Every question in questions needs an
     * entry here, or getChildrenCount and getMediator fail on a null list.
     */
    Map<Question, List<Mediator>> mediatorsByQuestion;
    /*pass context, allQuestions and mediators grouped under each question*/
    RoundQuestionAdapter(Context context, Training training, List<Mediator> mediators, List<Score> scores, List<Question> questions, Map<Question, List<Mediator>> mediatorsByQuestion){
        this.mediators = mediators;
        this.scores = scores;
        this.context = context;
        this.training = training;
        this.questions = questions;
        this.mediatorsByQuestion = mediatorsByQuestion;
    }

    /**
     * Resolves a child through its question, so the same mediator can sit at different positions
     * under different questions.
     */
    public Mediator getMediator(int groupPosition, int childPosition) {
        Question question = getQuestion(groupPosition);
        List<Mediator> mediators = mediatorsByQuestion.get(question);
        return mediators.get(childPosition);
    }

    public Question getQuestion(int position){
        return this.questions.get(position);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getMediator(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }



    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Only the entry at childPosition is ever read or written, so the other entries' starting
        // value of 1 never matters. The list is rebuilt on every call and captured by this row's
        // listeners.
        final List<Integer> checked = new ArrayList<>();
        for(int i=0; i<getChildrenCount(groupPosition); i++)
            checked.add(i, 1);
        final QuestionViewHolder viewHolder;
        if(convertView == null){
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.question, parent, false);
            viewHolder = new QuestionViewHolder();
            viewHolder.questionText = (TextView)convertView.findViewById(R.id.question_text);
            viewHolder.yesToggle = (ToggleButton)convertView.findViewById(R.id.toggle_button_yes);
            viewHolder.noToggle = (ToggleButton)convertView.findViewById(R.id.toggle_button_no);
            viewHolder.lastView = (LinearLayout)convertView.findViewById(R.id.lastView);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (QuestionViewHolder)convertView.getTag();
        }
        viewHolder.questionText.setText(getMediator(groupPosition, childPosition).name);
        // The lastView layout is shown only under the last mediator of each question.
        if(isLastChild){
            viewHolder.lastView.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.lastView.setVisibility(View.GONE);
        }
        // Each call queries the database, and the score is read straight away, so a record must
        // exist for every training, question and participant shown. 1 is yes, 0 is no, and any
        // other value is shown as neither and treated as -1.
        final Score scoreRecord = new Select().from(Score.class).where("training = ?", this.training.getId()).where("question = ?", getQuestion(groupPosition).getId()).where("participant = ?", getMediator(groupPosition, childPosition).getId()).executeSingle();
        if(scoreRecord.score == 1)
            checked.set(childPosition, 1);
        else if(scoreRecord.score == 0)
            checked.set(childPosition, 0);
        else
            checked.set(childPosition, -1);
        // Listeners are replaced before the setChecked calls at the end, so a recycled row never
        // fires the previous row's listener.
        viewHolder.yesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (viewHolder.binding)
                    return;
                // The toggles exclude each other. Turning yes on while no is on turns no off,
                // which runs the no listener first; it saves and queues the record with its old
                // score, then this listener sets 1 and saves and queues it again.
                if(isChecked && viewHolder.noToggle.isChecked()){
                    checked.set(childPosition, 1);
                    viewHolder.noToggle.setChecked(false);
                }
                if(viewHolder.yesToggle.isChecked()){

                    scoreRecord.score = 1;
                }
                else if(!viewHolder.yesToggle.isChecked() && !viewHolder.noToggle.isChecked()){
                    scoreRecord.score = -1;
                    checked.set(childPosition, -1);
                }
                // The record is saved locally, then queued for upload, then the sync badge is
                // refreshed.
                scoreRecord.save();
                UploadQueue.addToUploadQueue(scoreRecord);
                HomeActivity.updateSyncBadge();

            }
        });

        viewHolder.noToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (viewHolder.binding)
                    return;
                // Here the score is set to 0 before yes is turned off, so the yes listener that
                // this fires already saves and queues 0, and the code below saves and queues it a
                // second time.
                if(isChecked && viewHolder.yesToggle.isChecked()){
                    scoreRecord.score = 0;
                    checked.set(childPosition, 0);
                    viewHolder.yesToggle.setChecked(false);
                }
                if(viewHolder.noToggle.isChecked()){
                    scoreRecord.score = 0;
                }
                else if(!viewHolder.noToggle.isChecked() && !viewHolder.yesToggle.isChecked()){
                    checked.set(childPosition, -1);
                    scoreRecord.score = -1;
                }
                scoreRecord.save();
                UploadQueue.addToUploadQueue(scoreRecord);
                HomeActivity.updateSyncBadge();
            }
        });
        // setChecked fires a listener only when the state actually changes; while binding the
        // listeners leave the record alone, so showing a row saves and queues nothing.
        viewHolder.binding = true;
        if(checked.get(childPosition) == 1){
            viewHolder.yesToggle.setChecked(true);
            viewHolder.noToggle.setChecked(false);
        }
        else if(checked.get(childPosition) == 0){
            viewHolder.yesToggle.setChecked(false);
            viewHolder.noToggle.setChecked(true);
        }
        else{
            viewHolder.yesToggle.setChecked(false);
            viewHolder.noToggle.setChecked(false);
        }
        viewHolder.binding = false;
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Question question = getQuestion(groupPosition);
        List<Mediator> mediators = mediatorsByQuestion.get(question);
        return mediators.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getQuestion(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Counts map entries, while getGroup and getGroupView index questions, so the two must
        // hold the same number of questions.
        return mediatorsByQuestion.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder groupViewHolder;
        if(convertView == null){
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.round_questions_adapter_copy, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.questionName = (TextView)convertView.findViewById(R.id.question_name);
            convertView.setTag(groupViewHolder);
        }
        else{
            groupViewHolder = (GroupViewHolder)convertView.getTag();
        }
        groupViewHolder.questionName.setText(this.questions.get(groupPosition).text);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows can't be selected; input goes only through the toggles inside the row.
        return false;
    }

    /**
     * Views of one child row, cached as the row's tag. binding is true only while getChildView
     * sets the toggles.
     */
    private class QuestionViewHolder{
        private TextView questionText;
        private ToggleButton yesToggle;
        private ToggleButton noToggle;
        private LinearLayout lastView;
        private boolean binding;
    }

    private class GroupViewHolder{
        private TextView questionName;
    }


}
