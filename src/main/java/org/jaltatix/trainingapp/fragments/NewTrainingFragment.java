/*
 * Builds a form for recording a new training session, and shows a stored training read-only when
 * opened with that training's id. onCreate loads the training by id. onCreateView fills the
 * spinners from the database, wires a district picker dialog and a date picker, and prefills and
 * locks every field when a training is present. The district dialog and the save step share the
 * districtChecked map, which is keyed by the sorted districts list. Pressing Next checks the date
 * and place, then builds a Training from the choices. It rejects a facilitator equal to the
 * trainer, a missing district or a second training for the same date and trainer, and asks for
 * confirmation before saving and opening MediatorsPresentFragment. A stored or already saved
 * training goes straight to that fragment.
 */
package org.jaltatix.trainingapp.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.SessionPrefs;
import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;

public class NewTrainingFragment extends Fragment {

    /**
     * Inflated once and kept, so the form's widgets and their listeners survive while this field
     * is set.
     */
    private View rootView;
    /**
     * Start date for the picker, set to today in onCreateView. Picking a date only changes the
     * text field, not these three values, so the picker opens on today each time.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * Null or without an id for a new training until the Yes handler saves it. It has an id when a
     * stored training is being viewed.
     */
    private Training training;
    private LinearLayout categoryLayout;
    /**
     * Sorted once in onCreateView. Its order sets the order of names in the district label and in
     * training.districts, and its elements are the keys of districtChecked.
     */
    public List<District> districts;
    public List<Partner> partners;
    /**
     * Holds whichever of the district dialog or the confirmation dialog was opened last. Each OK,
     * No and Yes handler dismisses the dialog through this field.
     */
    Dialog dialog;
    TextView dialogTitle;
    TextView confirmTitle;
    TextView confirmDate;
    TextView confirmPlace;
    TextView confirmDistrict;
    TextView confirmPartner;
    TextView confirmTrainer;
    TextView confirmFacilitator;
    TextView confirmLanguage;
    TextView confirmType;
    TextView confirmAssessment;
    TextView confirmMessage;
    ListView districtListView;
    Button districtOkButton;
    Button confirmNoButton;
    Button confirmYesButton;
    /**
     * Tick state per district, all false at first. The same map is passed to DistrictAdapter, read
     * by the OK handler to build the label, and read by the Yes handler to fill
     * training.districts.
     */
    Map<District, Boolean> districtChecked;
    SessionPrefs userSession;
    private EditText dateInput;
    private EditText placeInput;
    private EditText facilitatorInput;
    private Spinner cofacilitatorSpinner;
    /**
     * Text for the facilitator row in the confirmation dialog. It is set to "None" or to the
     * chosen trainer's name, and left unchanged when trainer and facilitator match.
     */
    public String selectedFacilitatorName = "";
    private List<Language> languages = new ArrayList<Language>();
    private List<String> trainingTypeLabels = new ArrayList<String>();
    private List<String> categoryLabels = new ArrayList<String>();
    private List<Assessment> assessments = new ArrayList<Assessment>();
    /**
     * Set by the Yes handler after saving. Once it is true, Next skips building a training and
     * only moves on to the next screen.
     */
    private boolean trainingSaved = false;
    /**
     * Recomputed on each Next that builds a training. When it is true, the save path stops with a
     * toast.
     */
    private boolean sameTrainerAndFacilitator = false;



    /**
     * The arguments are an empty Bundle, not null, so onCreate still runs its lookup; getLong then
     * returns its default of 0.
     */
    public static NewTrainingFragment newInstance() {
        NewTrainingFragment fragment = new NewTrainingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the id travels in the arguments, under "training_id", and onCreate reloads the training
     * from the database with it.
     */
    public static NewTrainingFragment newInstance(Training train) {
        NewTrainingFragment fragment = new NewTrainingFragment();
        Bundle b = new Bundle();
        b.putLong("training_id", train.getId());
        fragment.setArguments(b);
        return fragment;
    }


    /**
     * Formats the date as year-month-day with month and day zero-padded to two digits; each branch
     * covers one padded/unpadded pair. For example, day 5 and month 11 give "Y-11-05" for year Y.
     * The month must already be 1-based. The duplicate check in Next matches stored dates by exact
     * text, so this format must not change.
     */
    private void setDateText(int d, int m, int y) {
        if (m >= 10 && d >= 10)
            dateInput.setText(Integer.toString(y) + "-" + Integer.toString(m) + "-" + Integer.toString(d));
        else if (m < 10 && d >= 10)
            dateInput.setText(Integer.toString(y) + "-0" + Integer.toString(m) + "-" + Integer.toString(d));
        else if (d < 10 && m >= 10)
            dateInput.setText(Integer.toString(y) + "-" + Integer.toString(m) + "-0" + Integer.toString(d));
        else
            dateInput.setText(Integer.toString(y) + "-0" + Integer.toString(m) + "-0" + Integer.toString(d));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is true for both factory methods, so a lookup always runs. Without a stored id, the
        // Bundle default of 0 is used.
        if (getArguments() != null) {
            Long tid = getArguments().getLong("training_id");
            training = new Select().from(Training.class).where("id = ?", tid).executeSingle();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilt on each view creation; the Next handler uses it for the session trainer id.
        userSession = new SessionPrefs(getActivity());
        // The form is built on a fresh creation or in a recreated fragment. Otherwise the rootView
        // field is returned as it stands.
        if (savedInstanceState == null || rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_new_training, container, false);

            // loading master data
            categoryLayout = (LinearLayout) rootView.findViewById(R.id.layoutCategory);
            categoryLayout.setVisibility(View.INVISIBLE);
            partners = new Select().all().from(Partner.class).execute();
            final TextView districtText = (TextView) rootView.findViewById(R.id.district_spinner);
            final Spinner partnerSpinner = (Spinner) rootView.findViewById(R.id.partnerSpinner);

            ArrayAdapter<Partner> partnerArrayAdapter = new ArrayAdapter<Partner>(rootView.getContext(),
                    android.R.layout.simple_dropdown_item_1line, partners);
            partnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(partnerArrayAdapter);

            // The order matters. Position 0 maps to trainingType false and position 1 to true,
            // both when saving (index != 0) and when showing a stored training.
            categoryLabels.add(getResources().getString(R.string.with_video));
            categoryLabels.add(getResources().getString(R.string.without_video));

            // Position 0 maps to kind_of_training true and position 1 to false, for both saving
            // and display.
            trainingTypeLabels.add(getResources().getString(R.string.new_training));
            trainingTypeLabels.add(getResources().getString(R.string.refresher_training));

            final Spinner trainingCategorySpinner = (Spinner) rootView.findViewById(R.id.training_category_spinner);
            ArrayAdapter<String> categoryArrayAdapter = new ArrayAdapter<String>(rootView.getContext(),
                    android.R.layout.simple_dropdown_item_1line, categoryLabels);
            categoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            trainingCategorySpinner.setAdapter(categoryArrayAdapter);

            final Spinner trainingTypeSpinner = (Spinner) rootView.findViewById(R.id.training_type_spinner);
            ArrayAdapter<String> typeArrayAdapter = new ArrayAdapter<String>(rootView.getContext(),
                    android.R.layout.simple_dropdown_item_1line, trainingTypeLabels);
            typeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            trainingTypeSpinner.setAdapter(typeArrayAdapter);
            dateInput = (EditText) rootView.findViewById(R.id.trainingDate);
            placeInput = (EditText) rootView.findViewById(R.id.trainingPlace);
            facilitatorInput = (EditText) rootView.findViewById(R.id.facilitatorName);
            cofacilitatorSpinner = (Spinner) rootView.findViewById(R.id.cofacilitatorName);
            final Spinner languageSpinner = (Spinner) rootView.findViewById(R.id.language);
            // Only active trainers are loaded. They are sorted before the unsaved "None" entry is
            // inserted, so "None" stays at index 0 and is the default facilitator choice. It gets
            // online_id -1 and the first language row.
            List<Trainer> trainers = new Select().all().from(Trainer.class).where("active = ?", true).execute();
            Trainer noneTrainer = new Trainer();
            noneTrainer.name = "None";
            noneTrainer.online_id = -1;
            noneTrainer.language = new Select().from(Language.class).executeSingle();
            Collections.sort(trainers);
            trainers.add(0, noneTrainer);
            // If no assessment is active, the spinner has no selection, getSelectedItem returns
            // null, and Next falls back to the first assessment row.
            List<Assessment> activeAssessments = new Select().all().from(Assessment.class).where("active = ?", true).execute();
            final Spinner assessmentSpinner = (Spinner) rootView.findViewById(R.id.assessment);
            ArrayAdapter<Assessment> assessmentArrayAdapter = new ArrayAdapter<Assessment>(rootView.getContext(),
                    android.R.layout.simple_dropdown_item_1line, activeAssessments);
            assessmentArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            assessmentSpinner.setAdapter(assessmentArrayAdapter);
            districts = new Select().from(District.class).execute();
            Collections.sort(districts);
            // Every district starts unticked, so the Yes handler saves only the districts ticked
            // afterwards.
            districtChecked = new HashMap<>();
            for (final District district : districts) {
                districtChecked.put(district, false);
            }

            // Builds a new dialog on every tap. The adapter gets the shared districtChecked map,
            // the same map the OK handler reads, so ticks are kept between openings.
            districtText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_district_dialogue);
                    dialogTitle = (TextView) dialog.findViewById(R.id.districtDialogueTitle);
                    districtListView = (ListView) dialog.findViewById(R.id.listViewDistrict);
                    districtOkButton = (Button) dialog.findViewById(R.id.district_ok);
                    dialogTitle.setText(getResources().getString(R.string.district_dialogue));
                    DistrictAdapter districtAdapter = new DistrictAdapter(training, getActivity(), districts, districtChecked);
                    districtListView.setAdapter(districtAdapter);
                    districtOkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Joins the ticked names in list order with ", ", then cuts at the
                            // last comma, so "A, B, " becomes "A, B". With nothing ticked the
                            // label goes back to "Select District(s)", which the Next handler
                            // reads as no district chosen.
                            StringBuilder districtNames = new StringBuilder();
                            for (District district : districts) {
                                if (districtChecked.get(district)) {
                                    districtNames.append(district.district_name + ", ");
                                }
                            }
                            if (districtNames.toString().equals("")){
                                districtText.setText("Select District(s)");
                            }
                            else{
                                String dnames = districtNames.toString().substring(0, districtNames.lastIndexOf(","));
                                districtText.setText(dnames);
                            }
                        }
                    });
                    dialog.show();
                }
            });

            try {
                // Only the Hindi and English rows are loaded. If the query throws, the list stays
                // empty as it was initialised.
                languages = new Select().all().from(Language.class).where("language_name = ?", "Hindi").or("language_name = ?", "English").execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayAdapter<Trainer> cofacilitatorAdapter =
                    new ArrayAdapter<Trainer>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, trainers);
            ArrayAdapter<Language> languageArrayAdapter = new ArrayAdapter<Language>(rootView.getContext(),
                    android.R.layout.simple_dropdown_item_1line, languages);
            languageArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(languageArrayAdapter);
            // The facilitator box shows the logged-in trainer's name in upper case and cannot be
            // edited. The saved trainer is looked up by session id in Next, not read from this
            // box.
            facilitatorInput.setText(new SessionPrefs(getActivity()).getTrainerName().toUpperCase());
            facilitatorInput.setEnabled(false);
            cofacilitatorSpinner.setAdapter(cofacilitatorAdapter);
            // When training is null, getId() throws and the catch leaves it null, so the
            // new-training branch below runs. Otherwise the training is reloaded by its id.
            try {
                Long id = training.getId();
                training = new Select().from(Training.class).where("id = ?", id).executeSingle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For a stored training every field is prefilled and disabled, so the form is
            // read-only. Because training has an id, Next only navigates.
            if (training != null) {
                final String title = training.place + " - " + training.date;
                ((HomeActivity) getActivity()).setActionBarTitle(title);
                // The return value is not used here.
                training.getTrainers();
                dateInput.setText(training.date);
                placeInput.setText(training.place);
                dateInput.setEnabled(false);
                placeInput.setEnabled(false);
                // getPosition looks up the stored value in the same list the spinner shows.
                assessmentSpinner.setSelection(assessmentArrayAdapter.getPosition(training.assessment));
                assessmentSpinner.setEnabled(false);
                cofacilitatorSpinner.setSelection(cofacilitatorAdapter.getPosition(training.facilitator));
                cofacilitatorSpinner.setEnabled(false);
                languageSpinner.setSelection(languageArrayAdapter.getPosition(training.language));
                languageSpinner.setEnabled(false);
                StringBuilder districtNames = new StringBuilder();
                for (District district : training.getDistricts()) {
                    districtNames.append(district.district_name + ", ");
                }
                // Math.max keeps substring valid when the training has no districts: lastIndexOf
                // gives -1, and the label becomes empty instead of throwing.
                String dnames = districtNames.toString().substring(0, Math.max(0, districtNames.lastIndexOf(",")));
                districtText.setText(dnames);
                districtText.setEnabled(false);
                partnerSpinner.setSelection(partnerArrayAdapter.getPosition(training.partner));
                partnerSpinner.setEnabled(false);
                // These reverse the save mapping: kind_of_training true selects position 0 (new),
                // and trainingType true selects position 1 (without video).
                trainingTypeSpinner.setSelection(training.kind_of_training ? 0 : 1);
                trainingTypeSpinner.setEnabled(false);
                trainingCategorySpinner.setSelection(training.trainingType ? 1 : 0);
                trainingCategorySpinner.setEnabled(false);
            }
            else {
                ((HomeActivity) getActivity()).setActionBarTitle("New Training");
            }
            // Enable when new training else disable partner and training category dropdowns when editing the training

            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, which matches what DatePickerDialog expects, so no
            // adjustment is needed here.
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH);
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            Button nextButton = (Button) rootView.findViewById(R.id.nextScreen);
            dateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(),

                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                    // DatePicker reports 0-based months, so 1 is added before
                                    // formatting.
                                    setDateText(day, month + 1, year);
                                }
                            }, selectedYear, selectedMonth, selectedDay);
                    // Dates after the current moment cannot be picked.
                    datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                    datePicker.show();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order and stop at the first failure. Each failure sets
                    // focusView, which gets focus at the end of the handler.
                    String trainingDate = dateInput.getText().toString().trim();
                    String trainingPlace = placeInput.getText().toString().trim();
                    boolean cancel = false;
                    View focusView = null;
                    if (trainingDate.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(), "You need to put in the date of training before you move forward", Toast.LENGTH_SHORT).show();
                        cancel = true;
                        focusView = dateInput;
                    } else if (trainingPlace.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(), "You need to put in the place of training before you move forward", Toast.LENGTH_SHORT).show();
                        cancel = true;
                        focusView = placeInput;
                    } else if (trainingPlace.length() < 3) {
                        Toast.makeText(getActivity().getApplicationContext(), "Please enter the full name of the place of training", Toast.LENGTH_SHORT).show();
                        cancel = true;
                        focusView = placeInput;
                    } else {
                        // A training is built only when none is stored and none has been saved
                        // here. One built on an earlier Next but not confirmed still has a null
                        // id, so it is replaced by a fresh one.
                        if ((training == null || training.getId() == null) && !trainingSaved) {
                            training = new Training();
                            training.date = trainingDate;
                            sameTrainerAndFacilitator = false;
                            training.place = trainingPlace;
                            training.assessment = (Assessment) assessmentSpinner.getSelectedItem();
                            List<Trainer> trainerList = new ArrayList<Trainer>();
                            // The main trainer comes from the session trainer id and is the only
                            // entry in the trainer list.
                            Trainer mainTrainer = new Select().from(Trainer.class).where("online_id = ?", userSession.getTrainerId()).executeSingle();
                            trainerList.add(mainTrainer);
                            training.trainer = trainerList;
                            Trainer facilitator = (Trainer) cofacilitatorSpinner.getSelectedItem();
                            // Trainer and facilitator are compared by name, ignoring case. When
                            // they match, facilitator stays unset and the save path below stops
                            // with a toast.
                            if(facilitator.name.equalsIgnoreCase(training.trainer.get(0).name))
                            {
                                sameTrainerAndFacilitator = true;
                            }
                            else {
                                // The "None" entry maps to a null facilitator.
                                if (facilitator.name.equalsIgnoreCase("None")) {
                                    training.facilitator = null;
                                    selectedFacilitatorName = "None";
                                } else {
                                    training.facilitator = (Trainer) cofacilitatorSpinner.getSelectedItem();
                                    selectedFacilitatorName = training.facilitator.name;
                                }
                            }
                            training.language = (Language) languageSpinner.getSelectedItem();
                            // Queried on every build but used only when the assessment spinner
                            // gave no item.
                            Assessment fallbackAssessment = new Select().from(Assessment.class).executeSingle();
                            training.partner = (Partner) partnerSpinner.getSelectedItem();
                            // Spinner positions become booleans through the label orders set in
                            // onCreateView.
                            int typePosition = trainingTypeSpinner.getSelectedItemPosition();
                            training.kind_of_training = typePosition == 0 ;
                            int index = trainingCategorySpinner.getSelectedItemPosition();
                            training.trainingType = index != 0 ;
                            if (training.assessment == null) {
                                training.assessment = fallbackAssessment;
                            }
                            training.participants_count = 0;
                            training.completed = false;
                            // Any exception from here to the end of the dialog setup is printed,
                            // and Next then does nothing further.
                            try {
                                boolean trainingExist = false;
                                // A duplicate is a stored training with the same date text and a
                                // trainer whose name matches the main trainer's, ignoring case.
                                // Names differing only in case therefore count as the same
                                // trainer.
                                List<Training> trainings = new Select().from(Training.class).where("date = ?", training.date).execute();
                                for (Training t : trainings) {
                                    // getTrainers() is called before t.trainer is read.
                                    t.getTrainers();
                                    for (final Trainer tr : t.trainer) {
                                        if (tr.name.equalsIgnoreCase(training.trainer.get(0).name))
                                            trainingExist = true;
                                    }
                                }
                                // Rejections come in a fixed order: same trainer and facilitator,
                                // then no district, then a duplicate date and trainer.
                                if (sameTrainerAndFacilitator){
                                    Toast.makeText(getActivity().getApplicationContext(), "Trainer and Facilitator cannot be the same person", Toast.LENGTH_SHORT).show();
                                }
                                else if (!districtText.getText().toString().equalsIgnoreCase("Select District(s)")){
                                    if (!trainings.isEmpty() && trainingExist ) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage("Training entry for same date and trainer is not allowed. Kindly try again or get in touch with the admin.");
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                        else {
                                            // Shows the values about to be saved; nothing is
                                            // written until Yes is pressed.
                                            final String selectedDistricts = districtText.getText().toString();
                                            dialog = new Dialog(getActivity());
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.dialog_confirm_training);
                                            confirmTitle = (TextView) dialog.findViewById(R.id.titleText);
                                            confirmDate = (TextView) dialog.findViewById(R.id.training_date);
                                            confirmPlace = (TextView) dialog.findViewById(R.id.training_place);
                                            confirmDistrict = (TextView) dialog.findViewById(R.id.training_district);
                                            confirmTrainer = (TextView) dialog.findViewById(R.id.training_trainer);
                                            confirmFacilitator = (TextView) dialog.findViewById(R.id.training_facilitator);
                                            confirmPartner = (TextView) dialog.findViewById(R.id.training_partner);
                                            confirmLanguage = (TextView) dialog.findViewById(R.id.training_language);
                                            confirmType = (TextView) dialog.findViewById(R.id.training_type);
                                            confirmAssessment = (TextView) dialog.findViewById(R.id.training_assessment);
                                            confirmMessage = (TextView) dialog.findViewById(R.id.message);
                                            confirmNoButton = (Button) dialog.findViewById(R.id.confirm_no);
                                            confirmYesButton = (Button) dialog.findViewById(R.id.confirm_yes);
                                            confirmTitle.setText(getResources().getString(R.string.confirm_training_title));
                                            confirmDate.setText(training.date);
                                            confirmPlace.setText(training.place);
                                            confirmDistrict.setText(selectedDistricts);
                                            confirmPartner.setText(training.partner.partner_name);
                                            confirmTrainer.setText(training.trainer.get(0).name);
                                            confirmFacilitator.setText(selectedFacilitatorName);
                                            confirmLanguage.setText(training.language.language_name);
                                            confirmType.setText(trainingTypeSpinner.getSelectedItem().toString());
                                            confirmAssessment.setText(training.assessment.toString());
                                            confirmMessage.setText(getResources().getString(R.string.training_message));
                                            confirmNoButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            confirmYesButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // The ticked districts are copied in list order at
                                                    // confirmation time. save() runs first so the
                                                    // training row exists before saveTrainers and
                                                    // saveDistricts write the linked rows. trainingSaved
                                                    // then stops later Next presses from building
                                                    // another training.
                                                    training.districts = new ArrayList<>();
                                                    for (District district : districts) {
                                                        if (districtChecked.get(district)) {
                                                            training.districts.add(district);
                                                        }
                                                    }
                                                    training.save();
                                                    training.saveTrainers();
                                                    training.saveDistricts();
                                                    trainingSaved = true;
                                                    dialog.dismiss();
                                                    ((HomeActivity) getActivity()).replaceFragment(MediatorsPresentFragment.newInstance(training));
                                                }
                                            });
                                            dialog.show();

                                        }
                                }
                                else{
                                    Toast.makeText(getActivity().getApplicationContext(), "You need to select atleast one district to continue", Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            ((HomeActivity) getActivity()).replaceFragment(MediatorsPresentFragment.newInstance(training));

                        }

                    }
                    if (cancel) {
                        // There was an error; focus the form field with the error.
                        focusView.requestFocus();
                    }
                }
            });
        }
        return rootView;
    }
}
