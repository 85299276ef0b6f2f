/*
 * Sums the scores of every participant across the completed trainings of one assessment and
 * returns a three-element list: the participant-training join rows, a per-mediator total for
 * trainings whose kind_of_training is true, and a per-mediator [sum, training count] pair for the
 * other kind. Scores of -1 are left out of every sum. Callers read the result by position, so the
 * element order matters.
 */
package org.jaltatix.trainingapp.utils;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.TrainingParticipantsModel;

public class AssessmentScoreCalculator {

	/**
	 * Wrapper order: [0] join rows, [1] Map of Mediator to total, [2] Map of Mediator to List of
	 * (score sum, number of trainings).
	 */
	public static List<Object> calculateScores (Assessment assessment) {
		Map<Mediator, Integer> score_map = new HashMap<>();
		Map<Mediator,List<Integer>> training_map = new HashMap<>();
		Map<Mediator,List<Training>> trainings_per_mediator = new HashMap<>();
		List<Object> wrapper = new ArrayList<>();
		List<Score> scoreList;

		// Only join rows whose Training is completed and belongs to this assessment are kept; a
		// mediator in two trainings yields two rows.
		List<TrainingParticipantsModel> trainings_participants = new Select().from(TrainingParticipantsModel.class).join(Training.class).on("trainingParticipants.training = Training.Id").where("Training.completed = 1").where("Training.assessment = ?", assessment.getId()).execute();

		// First pass gives each participant an empty training list, so the second pass can call
		// size() and contains() without null checks.
		for (TrainingParticipantsModel eachEntry: trainings_participants) {
			if (trainings_per_mediator.get(eachEntry.participant) == null) {
				List<Training>training_list = new ArrayList<>();
				trainings_per_mediator.put(eachEntry.participant,training_list);
			}
		}
		for (TrainingParticipantsModel each_participant: trainings_participants) {
			scoreList = new Select().from(Score.class).where("participant = ?", each_participant.participant.getId()).where("training = ?", each_participant.training.getId()).where("score != -1").execute();

			for (Score eachScore: scoreList) {
				if(each_participant.training.kind_of_training){
					if (score_map.get(each_participant.participant) != null) {
						score_map.put(each_participant.participant, score_map.get(each_participant.participant) + eachScore.score);
					} else {
						score_map.put(each_participant.participant, eachScore.score);
					}
				}
				else {
					// The training is recorded the first time a score for it is seen. When the
					// list grows, a fresh pair replaces the old one, carrying the sum over with
					// the new count. Example: training A scores 1 and 1, then training B scores 1,
					// giving [1,1], then [2,1], then [2,2] and finally [3,2].
					int training_count_before = trainings_per_mediator.get(each_participant.participant).size();
					if (!trainings_per_mediator.get(each_participant.participant).contains(each_participant.training)) {
						trainings_per_mediator.get(each_participant.participant).add(each_participant.training);
					}
					int training_count_after = trainings_per_mediator.get(each_participant.participant).size();
					if (training_count_before != training_count_after) {
						List<Integer> scoreListForTraining = new ArrayList<>();
						scoreListForTraining.add(training_map.get(each_participant.participant) == null ? 0 : training_map.get(each_participant.participant).get(0)); // At [0] the total score values are added.
						scoreListForTraining.add(training_count_after);// At [1] the total no. of training for each mediator are added.
						training_map.put(each_participant.participant, scoreListForTraining);
					}
					training_map.get(each_participant.participant).set(0, eachScore.score + training_map.get(each_participant.participant).get(0));
				}
			}
		}
		wrapper.add(trainings_participants);
		wrapper.add(score_map);
		wrapper.add(training_map);
		return wrapper;
	}
}
