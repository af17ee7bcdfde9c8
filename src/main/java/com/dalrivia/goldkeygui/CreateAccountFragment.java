/*
 * Shows an account-creation form prefilled with an email and a list of security questions passed
 * as arguments. It validates the form and hands the collected values to the host activity through
 * OnFragmentInteractionListener.onCreateAccount. The country spinner fills the country-code field,
 * and the question spinner shows the answer field only when a question other than the first entry
 * is chosen. The host must implement the listener interface; onAttach stores it and onDetach
 * clears it.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * {@link Fragment} subclass that allows to create an account with DalriViaID server.
 * Use the {@link CreateAccountFragment#newInstance} method to
 * create an instance of this fragment.
 */
public class CreateAccountFragment extends Fragment {
    private static final String ARG_EMAIL = "email";
    private static final String ARG_QUESTIONS = "questions";
    /**
     * Copied from the arguments in onCreate. Both stay null when the fragment was built without
     * newInstance.
     */
    private String email;
    private String[] questions;
    private EditText editFullName;
    private EditText editEmail;
    private Spinner spinnerCountryList;
    private EditText editCountryCode;
    private EditText editPhoneNumber;
    private Spinner spinnerQuestionList;
    private EditText editAnswer;
    private TextView eulaLink;

    private OnFragmentInteractionListener mListener;

    public CreateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param email   User email to provide for the new account.
     * @param questions List of security questions for account creation.
     * @return A new instance of fragment CreateAccountFragment.
     */
    public static CreateAccountFragment newInstance(String email, String[] questions) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putStringArray(ARG_QUESTIONS, questions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
            questions = getArguments().getStringArray(ARG_QUESTIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonCreateAccount = view.findViewById(R.id.buttonCreateAccount);
        editFullName = (EditText) view.findViewById(R.id.editFullName);
        editEmail = (EditText) view.findViewById(R.id.editEmail);
        spinnerCountryList = view.findViewById(R.id.spinnerCountryList);
        editCountryCode = view.findViewById(R.id.editCountryCode);
        editPhoneNumber = (EditText) view.findViewById(R.id.editPhoneNumber);
        spinnerQuestionList = view.findViewById(R.id.spinnerQuestionList);
        editAnswer = view.findViewById(R.id.editAnswer);
        eulaLink = view.findViewById(R.id.eula_text);
        editEmail.setText(email);
        // "+1" is the default code whenever no country is chosen; doCreateAccount also substitutes
        // it for an empty field.
        editCountryCode.setText("+1");
        // Each "=code," entry in the comma separated list is shown as "   +code".
        String[] countries = getResources().getString(R.string.country_list).replaceAll("=(\\d*),", "   +$1,").split(",");
        // For an entry such as "X=44," the item becomes "X   +44". The split drops any trailing
        // empty strings left after the final comma.
        spinnerCountryList.setAdapter(new ArrayAdapter(this.getContext(), R.layout.spinner_item_multiline, countries));
        // Without questions the spinner has no adapter, so its selected position is -1 and
        // doCreateAccount sends an empty question.
        if (questions != null) {
            spinnerQuestionList.setAdapter(new ArrayAdapter(this.getContext(), R.layout.spinner_item_multiline, questions));
        }

        spinnerCountryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 resets the field to the default code rather than reading a "+" from
                // the item.
                if (i == 0) {
                    editCountryCode.setText("+1");
                } else {
                    String selectedCountry = adapterView.getItemAtPosition(i).toString();
                    // The code is the text after the first '+', so "X   +44" gives "+44".
                    String countryCode = "+" + selectedCountry.split("\\+")[1];
                    editCountryCode.setText(countryCode);
                    editPhoneNumber.requestFocus();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                editCountryCode.setText("+1");
            }
        });

        spinnerQuestionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first entry hides the answer field. doCreateAccount checks isShown, so a
                // hidden answer is never required.
                if (i == 0) {
                    editAnswer.setVisibility(View.GONE);
                } else {
                    editAnswer.setVisibility(View.VISIBLE);
                    editAnswer.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        eulaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's button only dismisses it; viewing the terms does not change the
                // form.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("DalriVia Terms of Use")
                        .setMessage(R.string.eula)
                        .setPositiveButton("Continue", null)
                        .show();
            }
        });

        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCreateAccount();
            }
        });
        editAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_NULL:
                        // Acting only on the Enter key-up event submits once per press, not twice.
                        if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP))
                            doCreateAccount();
                        break;
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doCreateAccount();
                        break;
                }
                // Returns true for every action code, so the field consumes them all.
                return true;
            }
        });
    }

    /**
     * Stops at the first failing check: empty name, empty email, phone shorter than 10 characters,
     * then a visible but empty answer. For example, phone "555123" fails with a dialog and focus
     * moves to the phone field.
     */
    private void doCreateAccount() {
        if (mListener != null) {
            String fullName = editFullName.getText().toString();
            String email = editEmail.getText().toString();
            String countryCode = editCountryCode.getText().toString();
            String phoneNumber = editPhoneNumber.getText().toString();
            String securityQuestion = String.valueOf(spinnerQuestionList.getSelectedItem());
            String securityAnswer = editAnswer.getText().toString();
            // Position 0 or -1 means no real question was chosen, so an empty question string is
            // sent.
            if (spinnerQuestionList.getSelectedItemPosition() <= 0) {
                securityQuestion = "";
            }
            if (fullName.length() == 0) {
                editFullName.requestFocus();
            } else if (email.length() == 0) {
                editEmail.requestFocus();
            } else {
                if (countryCode.length() == 0) {
                    countryCode = "+1";
                }
                // Only the length is checked, so any 10 characters pass.
                if (phoneNumber.length() < 10) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Invalid Phone Number")
                            .setMessage("Please provide a valid phone number. It will be used for verification.")
                            .show();
                    editPhoneNumber.requestFocus();
                } else if (editAnswer.isShown() && (securityAnswer.length() == 0)) {
                    editAnswer.requestFocus();
                } else {
                    // Sends the values as typed apart from the defaulted country code and the
                    // blanked question.
                    mListener.onCreateAccount(fullName, email, countryCode, phoneNumber, securityQuestion, securityAnswer);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive the result.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onCreateAccount(String name, String email, String countryCode, String phone, String question, String answer);
    }
}
