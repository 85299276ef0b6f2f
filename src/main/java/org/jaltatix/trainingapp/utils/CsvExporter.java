/*
 * Dumps local database tables, read with ActiveAndroid Select queries, as CSV text appended to
 * files in the external storage root. Each export method builds a list of string rows and hands it
 * to writeCsvFile, which opens the file in append mode and passes the rows to writeRows. The six
 * table dumps start with a header row and end with a row of empty cells, and each writes to
 * final_data.csv, so calling several in turn stacks their tables in one file. exportTrainingReport
 * instead lays out one training as a score sheet, with questions down the side and participants
 * across, and writes it to a caller-chosen file.
 */
package org.jaltatix.trainingapp.utils;

import android.os.Environment;

import com.activeandroid.query.Select;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.TrainingParticipantsModel;
import org.jaltatix.trainingapp.models.TrainingTrainerModel;
import org.jaltatix.trainingapp.models.UploadQueue;

public class CsvExporter {
    /**
     * Writes one line per Mediator in query order. partner and district are read directly for
     * their online_id, so each mediator needs both set. The other fields go through
     * String.valueOf, so a null one appears as the text "null".
     */
    public static void exportMediators() throws Exception {
        List<Mediator> participants = new Select().from(Mediator.class).execute();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String[] header = {"local_id", "online_id", "old_coco_id", "gender", "mediator_label", "name", "phone_no", "father_name", "partner.online_id", "district.online_id", "istrained"};
        rows.add(new ArrayList<String>(Arrays.asList(header))); // add headers
        for (Mediator p : participants) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(String.valueOf(p.getId()));
            row.add(String.valueOf(p.online_id));
            row.add(String.valueOf(p.old_coco_id));
            row.add(String.valueOf(p.gender));
            row.add(String.valueOf(p.mediator_label));
            row.add(String.valueOf(p.name));
            row.add(String.valueOf(p.phone_no));
            row.add(String.valueOf(p.father_name));
            row.add(String.valueOf(p.partner.online_id));
            row.add(String.valueOf(p.district.online_id));
            row.add(String.valueOf(p.istrained));
            rows.add(row); // add row
        }
        // Eleven empty cells write ",,,,,,,,,," as the last line of this table, which sets it
        // apart from whatever a later export appends after it.
        String[] last = {"", "", "", "", "", "", "", "", "", "", ""};
        rows.add(new ArrayList<>(Arrays.asList(last)));

        writeCsvFile(rows, "final_data.csv");
    }

    /**
     * Joins each row's cells with commas and ends the row with "\n", giving one line per row in
     * list order. Cells are written exactly as given, so a cell that may hold a comma, quote or
     * line break must be escaped by the caller, as escapeCsv is used elsewhere here. Example:
     * ["3","x"] becomes "3,x\n" and an empty row becomes just "\n".
     */
    public static void writeRows(Writer w, ArrayList<ArrayList<String>> rows) throws IOException {
        for (ArrayList<String> row : rows) {
            StringBuilder sb = new StringBuilder();
            // The flag puts a comma before every cell except the first, so n cells get n-1 commas.
            boolean isFirstColumn = true;
            for (String col : row) {
                if(!isFirstColumn)
                    sb.append(',');
                sb.append(col);
                isFirstColumn = false;
            }
            sb.append("\n");
            w.append(sb.toString());
        }
    }

    public static void writeCsvFile(ArrayList<ArrayList<String>> rows,String fname) throws IOException {
        // The file sits directly under the external storage root, as the root path + "/" + fname.
        String path = Environment.getExternalStorageDirectory().getPath()+"/"+fname;
        // The second argument opens the file for appending, so each call adds after the file's
        // current contents instead of replacing them.
        FileWriter w = new FileWriter(path, true);
        writeRows(w, rows);
        // An IOException thrown by writeRows leaves the method before it reaches these lines.
        w.flush();
        w.close();
    }

    /**
     * Builds a title row, a serial-number row and a name row, then one row per active question,
     * then a total row and a remarks row. The title reads trainer.get(0), so the training needs at
     * least one trainer loaded.
     */
    public static void exportTrainingReport(Training trainingInstance,String outputFileName) throws Exception{
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        rows.add(new ArrayList<String>(Arrays.asList(new String[]{" ",StringEscapeUtils.escapeCsv("Trainer - "+ trainingInstance.trainer.get(0).name+", Video Dissemination Training : "+trainingInstance.date)})));
        ArrayList<String> snoRow = new ArrayList<>();
        ArrayList<String> nameRow = new ArrayList<>();
        List<Mediator> participantSelectList = new ArrayList<>();
        nameRow.add(" ");
        nameRow.add("Questions/Name of Mediator");
        // getParticipants runs before the sort and the loop read the participants list. The sort
        // needs Mediator to be Comparable, and it fixes the column order used by every row below.
        trainingInstance.getParticipants();
        Collections.sort(trainingInstance.participants);

        // participantSelectList keeps the sorted order, so the serial numbers, names, scores and
        // totals line up column by column.
        for (Mediator mediator : trainingInstance.participants) {
            participantSelectList.add(mediator);
            nameRow.add(mediator.name);
        }
        snoRow.add("S.No.");
        // Arrays.toString gives "[A, B]", and the substring drops the brackets to leave "A, B".
        // With no districts, "[]" becomes "". The text can hold commas, so it is escaped into a
        // single cell.
        String districts = Arrays.toString(trainingInstance.getDistricts().toArray());
        districts=districts.substring(1,districts.length()-1);
        snoRow.add(StringEscapeUtils.escapeCsv("Block -  ,District - "+districts));
        // Numbers the participant columns from 1: three participants give 1, 2, 3.
        for(int col=0;col<participantSelectList.size();col++){
            snoRow.add(""+(col+1));
        }
        rows.add(snoRow);
        rows.add(nameRow);
        Assessment assessment = trainingInstance.assessment; // a questionnaire
        Language language = trainingInstance.language;
        // Question text always comes from the language with online_id 2. Scores come from the
        // training's own language. The two sets are matched only by position, so they must have
        // the same size and order. A shorter reference set throws IndexOutOfBoundsException.
        // Both take the active questions only, the ones initOrLoadScores gives scores.
        Language referenceLanguage = new Select().from(Language.class).where("online_id = 2").executeSingle();
        List<Question> referenceLanguageQuestionSet = new Select().from(Question.class)
                .where("assessment = ?", assessment.getId()).
                        where("language = ?", referenceLanguage.getId()).where("active = ?", true).execute();
        List<Question> questionSet = new Select().from(Question.class)
                .where("assessment = ?", assessment.getId()).where("language = ?", language.getId())
                .where("active = ?", true).execute();
        // Each row holds a serial number, the reference-language text and then each participant's
        // score in column order.
        for (int ridx = 0; ridx < questionSet.size(); ridx++) {
            ArrayList<String> row = new ArrayList<>();
            row.add(""+(ridx+1));
            row.add(StringEscapeUtils.escapeCsv(referenceLanguageQuestionSet.get(ridx).text));
            for(Mediator p:participantSelectList) {
                // Runs one query per question and participant. initOrLoadScores has stored a score
                // for each participant and active question listed here.
                row.add(""+((Score)(new Select().from(Score.class).where("training = ?", trainingInstance.getId()).
                        where("participant = ?", p.getId()).where("question = ?", questionSet.get(ridx).getId()).executeSingle())).score);
            }
            rows.add(row);
        }
        ArrayList<String> totalScoreRow = new ArrayList<>();
        totalScoreRow.add(" ");
        totalScoreRow.add("Total");
        // Adds up every Score stored for this participant in this training, not only those for the
        // active questions listed above, and leaves out values of -1. Example: scores 3, -1 and 2
        // give a total of 5.
        for(Mediator p:participantSelectList) {
            int total = 0;
            for(Score s:(List<Score>) (new Select().from(Score.class).where("training = ?", trainingInstance.getId()).
                    where("participant = ?", p.getId()).execute())){
                if(s.score!=-1) {
                    total += s.score;
                }
            }
            totalScoreRow.add(""+total);
        }
        rows.add(totalScoreRow);
        // The remarks row holds only its label. No participant cells follow it.
        ArrayList<String> remarksRow = new ArrayList<>();
        remarksRow.add("");
        remarksRow.add("Remarks");
        rows.add(remarksRow);
        writeCsvFile(rows, outputFileName);
    }

    /**
     * Writes one line per stored Score. The training, participant and question are each read for
     * their online_id, so all three must be set.
     */
    public static void exportScores() throws Exception {
        List<Score> data = new Select().from(Score.class).execute();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String[] header = {"local_id", "online_id", "training.online_id", "participant.online_id", "question.online_id", "score"};
        rows.add(new ArrayList<String>(Arrays.asList(header))); // add headers
        for (Score t : data) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(String.valueOf(t.getId()));
            row.add(String.valueOf(t.online_id));
            row.add(String.valueOf(t.training.online_id));
            row.add(String.valueOf(t.participant.online_id));
            row.add(String.valueOf(t.question.online_id));
            row.add(String.valueOf(t.score));
            rows.add(row); // add row
        }
        // Six empty cells close this table, matching the six header columns.
        String[] last = {"", "", "", "", "", ""};
        rows.add(new ArrayList<>(Arrays.asList(last)));
        writeCsvFile(rows, "final_data.csv");
    }
    /**
     * Writes one line per Training. assessment and language are read for their online_id, so both
     * must be set.
     */
    public static void exportTrainings() throws Exception {
        List<Training> data = new Select().from(Training.class).execute();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String[] header = {"local_id","online_id","assessment.online_id","language.online_id","place","district.online_id","partner.online_id","training_Type","trainer.online_id"};
        rows.add(new ArrayList<String>(Arrays.asList(header))); // add headers
        for (Training t : data) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(String.valueOf(t.getId()));
            row.add(String.valueOf(t.online_id));
            row.add(String.valueOf(t.assessment.online_id));
            row.add(String.valueOf(t.language.online_id));
            row.add(String.valueOf(t.place));
            // All of the training's districts share one escaped cell, as in the report.
            ArrayList<Integer> districtIds = new ArrayList<>();
            for (District district : t.getDistricts()) {
                districtIds.add(district.online_id);
            }
            // A list of ids prints as "[12, 15]". The substring gives "12, 15", and escapeCsv
            // wraps it in quotes so the comma stays inside the cell.
            String districts = districtIds.toString();
            row.add(StringEscapeUtils.escapeCsv(districts.substring(1, districts.length() - 1)));
            // A missing partner is written as "None" rather than read.
            row.add(t.partner == null ? "None" : String.valueOf(t.partner.online_id));
            row.add(String.valueOf(t.trainingType));
            // getTrainers runs before t.trainer is read. Only the first trainer's id is written,
            // and a training with no trainers would fail on get(0).
            t.getTrainers();
            row.add(String.valueOf(t.trainer.get(0).online_id));
            rows.add(row); // add row
        }
        String[] last = {"", "", "", "", "", "", "","",""};
        rows.add(new ArrayList<>(Arrays.asList(last)));
        writeCsvFile(rows, "final_data.csv");
    }

    /**
     * Writes one line per participant link. groupNumber goes under the "training_round" header.
     */
    public static void exportTrainingParticipants() throws Exception {
        List<TrainingParticipantsModel> data = new Select().from(TrainingParticipantsModel.class).execute();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String[] header = {"local_id", "training.online_id", "participant.online_id", "training_round"};
        rows.add(new ArrayList<String>(Arrays.asList(header))); // add headers
        for (TrainingParticipantsModel t : data) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(String.valueOf(t.getId()));
            row.add(String.valueOf(t.training.online_id));
            row.add(String.valueOf(t.participant.online_id));
            row.add(String.valueOf(t.groupNumber));

            rows.add(row); // add row
        }
        String[] last = {"", "", "", ""};
        rows.add(new ArrayList<>(Arrays.asList(last)));
        writeCsvFile(rows, "final_data.csv");
    }

    /**
     * Writes one line per trainer link, with its own ids and the online ids of its training and
     * trainer.
     */
    public static void exportTrainingTrainers() throws Exception {
        List<TrainingTrainerModel> data = new Select().from(TrainingTrainerModel.class).execute();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String[] header = {"local_id", "online_id", "training.online_id", "trainer.online_id"};
        rows.add(new ArrayList<String>(Arrays.asList(header))); // add headers
        for (TrainingTrainerModel t : data) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(String.valueOf(t.getId()));
            row.add(String.valueOf(t.online_id));
            row.add(String.valueOf(t.training.online_id));
            row.add(String.valueOf(t.trainer.online_id));
            rows.add(row); // add row
        }
        String[] last = {"", "", "", ""};
        rows.add(new ArrayList<>(Arrays.asList(last)));
        writeCsvFile(rows, "final_data.csv");
    }

    /**
     * Writes the upload queue entries with their fields as stored, converted by String.valueOf.
     */
    public static void exportUploadQueue() throws Exception {
        List<UploadQueue> data = new Select().from(UploadQueue.class).execute();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        String[] header = {"local_id", "model_id", "model_name", "action", "request_sent"};
        rows.add(new ArrayList<String>(Arrays.asList(header))); // add headers
        for (UploadQueue t : data) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(String.valueOf(t.getId()));
            row.add(String.valueOf(t.model_id));
            row.add(String.valueOf(t.model_name));
            row.add(String.valueOf(t.action));
            row.add(String.valueOf(t.request_sent));
            rows.add(row); // add row
        }
        String[] last = {"", "", "", "", ""};
        rows.add(new ArrayList<>(Arrays.asList(last)));
        writeCsvFile(rows, "final_data.csv");
    }

}
