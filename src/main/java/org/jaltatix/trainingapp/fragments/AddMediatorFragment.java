/*
 * Shows a form for adding one mediator to a training, saves it locally and queues it for upload.
 * The training comes in through newInstance and is reloaded by its id in onCreate. onCreateView
 * builds the form and hides the district chooser when the training has exactly one district. Both
 * buttons share the gender, districtCount and hasError fields and run the same steps: a non-blank
 * name, a phone rule unless the no-phone box is ticked, and a duplicate check on phone number. One
 * button then returns to the mediator list; the other clears the form for another entry.
 */
package org.jaltatix.trainingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import java.sql.Timestamp;
import java.util.Date;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadQueue;

public class AddMediatorFragment extends Fragment {

    /**
     * Set directly by newInstance, then replaced in onCreate by a fresh database load; if that
     * load finds no row it becomes null, and both save handlers then skip saving.
     */
    private Training training;
    private Spinner districtSpinner;
    /**
     * Holds "M" or "F"; it starts as "F" in onCreateView, is switched by the radio group listener
     * and is passed to the Mediator constructor.
     */
    private String gender;
    /**
     * Read once in onCreateView; the value 1 decides both whether the spinner is hidden and, on
     * save, whether the district comes from the training's list or from the spinner.
     */
    private int districtCount;

    // UI validation: boolean variable to determine if validation error occurred
    private boolean hasError = false;


    /**
     * The framework needs this no-argument constructor to recreate the fragment; the training then
     * comes back only through the arguments bundle.
     */
    public AddMediatorFragment() {
    }

    /**
     * The training is stored both in the field and as its id in the arguments, so a recreated
     * fragment can reload it in onCreate.
     */
    public static AddMediatorFragment newInstance(Training training) {
        AddMediatorFragment fragment = new AddMediatorFragment();
        Bundle args = new Bundle();
        fragment.training = training;
        args.putLong("training_id", training.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // If the query throws, the stack trace is printed and any training already set by
                // newInstance is kept.
                training = new Select().from(Training.class).where("id = ?", getArguments().getLong("training_id")).executeSingle();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_new_mediator, container, false);
        final EditText name = (EditText) v.findViewById(R.id.mediatorName);
        final EditText phone = (EditText) v.findViewById(R.id.phoneNumber);
        final RadioButton male = (RadioButton) v.findViewById(R.id.male);
        final RadioButton female = (RadioButton) v.findViewById(R.id.female);
        final CheckBox noPhoneCheckbox = (CheckBox) v.findViewById(R.id.phone_checkbox);

        districtSpinner = (Spinner) v.findViewById(R.id.mediatorDistrict);
        TextView districtTextView = (TextView) v.findViewById(R.id.mediatorDistrictText);
        // Training must be non-null here. With one district no choice is shown; otherwise the
        // spinner lists every district, and with zero districts it is empty, so getSelectedItem
        // later returns null.
        districtCount = training.getDistricts().size();
        if (districtCount == 1) {
            districtSpinner.setVisibility(View.GONE);
            districtTextView.setVisibility(View.GONE);
        } else {
            final ArrayAdapter<District> districtSpinnerAdapter = new ArrayAdapter<District>(v.getContext(),
                    android.R.layout.simple_dropdown_item_1line, training.getDistricts());
            districtSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            districtSpinner.setAdapter(districtSpinnerAdapter);
        }
        // Highlight and gender both start on female, because the listener below only runs when the
        // checked button changes.
        female.setBackgroundColor(getResources().getColor(R.color.colorRadioSelect));
        gender = "F";
        final Button saveAndReturn = (Button) v.findViewById(R.id.save_and_return);
        final Button saveAndAddMore = (Button) v.findViewById(R.id.save_and_add_more);

        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.genderGroup);
        // Keeps gender and both backgrounds in step with the checked button; any other id leaves
        // them unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.male) {
                    gender = "M";
                    male.setBackgroundColor(getResources().getColor(R.color.colorRadioSelect));
                    female.setBackgroundColor(getResources().getColor(R.color.background_material_light));
                } else if (checkedId == R.id.female) {
                    gender = "F";

                    male.setBackgroundColor(getResources().getColor(R.color.background_material_light));
                    female.setBackgroundColor(getResources().getColor(R.color.colorRadioSelect));
                }
            }
        });

        noPhoneCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While ticked, the phone field is disabled and both save handlers skip phone
                // validation and build a time-based number instead.
                phone.setEnabled(!isChecked);
            }
        });

        saveAndReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reset on every click, because the field is shared with the other handler and
                // would otherwise keep an earlier failure.
                hasError = false;
                // validate name input box
                if (name.getText().toString().trim().equalsIgnoreCase(""))
                {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getActivity().getResources().getString(R.string.add_new_mediator_incomplete_details),
                            Toast.LENGTH_LONG).show();
                    name.requestFocus();
                    hasError = true;
                }
                // validate phone number unless the no-phone checkbox is ticked
                else if (!noPhoneCheckbox.isChecked() && !((phone.getText().toString().trim().startsWith("7") ||
                        phone.getText().toString().trim().startsWith("8") ||
                        phone.getText().toString().trim().startsWith("9")) &&
                        phone.getText().toString().trim().matches("[0-9]+") &&
                        phone.getText().toString().trim().length() == 10 &&
                        Long.parseLong(phone.getText().toString().trim()) % 11 != 0)
                        )
                {
                    // Reached when the trimmed phone fails any of these: first digit 7, 8 or 9;
                    // digits only; exactly ten characters; not a multiple of 11. For example,
                    // 9876543210 passes with remainder 6, while 9999999999 is rejected as 11 ×
                    // 909090909. parseLong runs only after the digit and length tests succeed, so
                    // it cannot throw and the value fits in a long.
                    Toast.makeText(getActivity().getApplicationContext(),
                            getActivity().getResources().getString(R.string.invalid_phone_no),
                            Toast.LENGTH_SHORT).show();
                    phone.requestFocus();
                    hasError = true;
                }

                // A null training skips the save without any message.
                if (!hasError) {
                    if (training != null) {

                        String newPhoneNumber;
                        Mediator newMediator;
                        Toast toast;

                        Partner mediatorPartner = training.partner;
                        String mediatorName = name.getText().toString().trim();
                        if(noPhoneCheckbox.isChecked()) {
                            // With no phone, the current time formatted by java.sql.Timestamp is
                            // saved as phone_no, so the duplicate check and the column still
                            // receive a value.
                            newPhoneNumber = (new Timestamp(new Date().getTime())).toString();
                        }else{
                            newPhoneNumber = phone.getText().toString().trim();
                        }
                        District mediatorDistrict;
                        // The spinner was hidden and never given an adapter in this case, so the
                        // only district is taken from the list.
                        if (districtCount == 1) {
                            mediatorDistrict = training.getDistricts().get(0);
                        } else {
                            mediatorDistrict = (District) districtSpinner.getSelectedItem();
                        }
                                // Stored mediators from every training are searched, so a phone
                                // number already saved anywhere blocks the save.
                                Mediator m = new Select().from(Mediator.class).where("phone_no = ?", newPhoneNumber).executeSingle();
                                if (m == null) {
                                    // The last constructor argument is 2 when the assessment's
                                    // online_id is 2 and 0 otherwise; the partner comes from the
                                    // training, and the second argument is an empty string.
                                    if (training.assessment.online_id == 2) {
                                        newMediator = new Mediator(mediatorName, "", gender, newPhoneNumber, mediatorDistrict, mediatorPartner, false, 2);
                                    } else {
                                        newMediator = new Mediator(mediatorName, "", gender, newPhoneNumber, mediatorDistrict, mediatorPartner, false, 0);
                                    }
                                    // The mediator is saved, then added as a participant, then
                                    // queued for upload, and the sync badge is refreshed only
                                    // after the queue step.
                                    newMediator.saveToDB();

                                    training.addParticipant(newMediator);
                                    UploadQueue.addToUploadQueue(newMediator);
                                    HomeActivity.updateSyncBadge();
                                    toast = Toast.makeText(getActivity().getApplicationContext(),
                                            getActivity().getResources().getString(R.string.mediator_successfully_added),
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                    // The back stack is popped, a new MediatorsPresentFragment for
                                    // the same training is shown, and the stack is popped again;
                                    // the cast requires the host activity to be a HomeActivity.
                                    getFragmentManager().popBackStack();
                                    ((HomeActivity) getActivity()).replaceFragment(MediatorsPresentFragment.newInstance(training));
                                    getFragmentManager().popBackStack();
                                } else {
                                    // On a duplicate the form stays open with its input kept, so
                                    // the number can be corrected.
                                    toast = Toast.makeText(getActivity().getApplicationContext(),
                                            getActivity().getResources().getString(R.string.duplicate_mediator),
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }

                    }
                }
            }

        });

        // Validation, district choice and duplicate check match the save-and-return handler, but
        // the fragment stays open. Gender, district and the no-phone box keep their values for the
        // next entry.
        saveAndAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hasError = false;
                Toast toast;

                if (name.getText().toString().trim().equalsIgnoreCase(""))
                {
                    toast=Toast.makeText(getActivity().getApplicationContext(),
                            getActivity().getResources().getString(R.string.add_new_mediator_incomplete_details),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    name.requestFocus();
                    hasError = true;
                }
                else if (!noPhoneCheckbox.isChecked() && !((phone.getText().toString().trim().startsWith("7") ||
                        phone.getText().toString().trim().startsWith("8") ||
                        phone.getText().toString().trim().startsWith("9")) &&
                        phone.getText().toString().trim().matches("[0-9]+") &&
                        phone.getText().toString().trim().length() == 10 &&
                        Long.parseLong(phone.getText().toString().trim()) % 11 != 0)
                        )
                {
                    toast=Toast.makeText(getActivity().getApplicationContext(),
                            getActivity().getResources().getString(R.string.invalid_phone_no),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    phone.requestFocus();
                    hasError = true;
                }

                if (!hasError) {

                    if (training != null) {

                        String newPhoneNumber;
                        Mediator newMediator;

                        Partner mediatorPartner = training.partner;
                        String mediatorName = name.getText().toString().trim();
                        if(noPhoneCheckbox.isChecked()){
                            // Here a missing phone becomes the epoch milliseconds as a decimal
                            // string, a different format from the Timestamp text used by the other
                            // handler.
                            newPhoneNumber = System.currentTimeMillis() + "";
                        }else {
                            newPhoneNumber = phone.getText().toString().trim();
                        }
                        District mediatorDistrict;
                        if (districtCount == 1) {
                            mediatorDistrict = training.getDistricts().get(0);
                        } else {
                            mediatorDistrict = (District) districtSpinner.getSelectedItem();
                        }
                                Mediator m = new Select().from(Mediator.class).where("phone_no = ?", newPhoneNumber).executeSingle();
                                if (m == null) {
                                    if (training.assessment.online_id == 2) {
                                        newMediator = new Mediator(mediatorName, "", gender, newPhoneNumber, mediatorDistrict, mediatorPartner, false, 2);
                                    } else {
                                        newMediator = new Mediator(mediatorName, "", gender, newPhoneNumber, mediatorDistrict, mediatorPartner, false, 0);
                                    }
                                    newMediator.saveToDB();
                                    System.out.println(newMediator.name + " " + newMediator.partner + " " + newMediator.district + " " + newMediator.phone_no);
                                    training.addParticipant(newMediator);
                                    UploadQueue.addToUploadQueue(newMediator);
                                    HomeActivity.updateSyncBadge();
                                    toast = Toast.makeText(getActivity().getApplicationContext(),
                                            getActivity().getResources().getString(R.string.mediator_successfully_added),
                                            Toast.LENGTH_SHORT);
                                } else {
                                    toast = Toast.makeText(getActivity().getApplicationContext(),
                                            getActivity().getResources().getString(R.string.duplicate_mediator),
                                            Toast.LENGTH_LONG);
                                }
                        // The toast is shown for either outcome, and the fields are cleared even
                        // after a duplicate, so a rejected entry must be typed again.
                        toast.show();
                        name.setText("");
                        phone.setText("");
                    }
                }

            }
        });
        return v;
    }
}
