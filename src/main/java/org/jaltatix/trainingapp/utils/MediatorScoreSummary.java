/*
 * Builds a per-mediator score summary for one training as a four-element list: failed-question
 * tags per mediator, marks, number of scored questions per mediator, and the mediators reordered
 * so that those under 70% come first. Scores of -1 are not counted. The marks list and the
 * reordered mediator list line up index by index.
 */
package org.jaltatix.trainingapp.utils;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;

public class MediatorScoreSummary {

    public static List<Object> summarizeScores(Training training, List<Mediator> participant_list) {
        List<Object> summary = new ArrayList<>();
        List<Mediator> filtered_participants = new ArrayList<>();
        List<Integer> participant_mark = new ArrayList<>();
        List<String> failed_questions_temp;
        Map<Mediator, List<String>> failed_questions_map_initial = new HashMap<>();
        Map<Mediator, Integer> total_questions_map = new HashMap<>();

        Map<Mediator, List<String>> failed_questions_map = new HashMap<>();
        List<Integer> participant_mark_ordered = new ArrayList<>();
        Map<Mediator, Integer> total_questions_map_ordered = new HashMap<>();

        for(Mediator p: participant_list){
            int total_marks = 0;
            // A score of 0 marks a failed question, and its question tag is collected. The joined
            // tags are stored only when the marks differ from the number of scored questions,
            // which for scores of 0 or 1 means at least one 0.
            List<Score> scoreList = new Select().from(Score.class).where("training = ?", training.getId()).where("participant = ?",p.getId()).where("score != -1").execute();
            failed_questions_temp = new ArrayList<>();
            StringBuilder fail_reasons = new StringBuilder();
            for(Score s: scoreList){
                total_marks = total_marks+s.score;
                if(s.score == 0){
                    fail_reasons.append(s.question.tag+"\n");
                }
            }
            // participant_mark follows participant_list order, and the second loop relies on that
            // through index i.
            participant_mark.add(total_marks);

            if(total_marks!=scoreList.size())
                failed_questions_temp.add(fail_reasons.toString());

            failed_questions_map_initial.put(p,failed_questions_temp);
            total_questions_map.put(p,scoreList.size());

        }

        for(int i=0;i<participant_list.size();i++){
            Mediator p= participant_list.get(i);
            failed_questions_map.put(p,failed_questions_map_initial.get(p));
            total_questions_map_ordered.put(p,total_questions_map.get(p));

            // For example, 5 of 7 gives 0.714 and is appended, while 4 of 7 gives 0.571 and moves
            // to the front. A mediator with no scores gives 0/0, which is NaN; NaN is not below
            // 0.7, so that mediator is appended at the end.
            float percent_score = (float)participant_mark.get(i)/total_questions_map.get(p);
            if(percent_score< 0.7f){
                // Both lists get the insert at index 0 together so marks stay aligned with
                // mediators; among those under 70%, a later mediator ends up ahead of an earlier
                // one.
                participant_mark_ordered.add(0,participant_mark.get(i));
                filtered_participants.add(0,p);
            }
            else {
                participant_mark_ordered.add(participant_mark.get(i));
                filtered_participants.add(p);
            }
        }
        summary.add(failed_questions_map);
        summary.add(participant_mark_ordered);
        summary.add(total_questions_map_ordered);
        summary.add(filtered_participants);
        return summary;
    }
}
