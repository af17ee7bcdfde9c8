package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PhoneVerifyFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PhoneVerifyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PhoneVerifyFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_COUNTRY_CODE = "countryCode";
    private static final String ARG_PHONE_NUMBER = "phoneNumber";
    private static final String ARG_CAN_QUESTION = "canUseQuestion";
    private static final String ARG_CAN_EMAIL = "canUseEmail";

    private String countryCode;
    private String phoneNumber;
    private Boolean canUseQuestion;
    private Boolean canUseEmail;

    private OnFragmentInteractionListener mListener;
    private EditText editCountryCode;
    private EditText editPhoneNumber;
    private RadioGroup radioGroupMethod;

    public PhoneVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param countryCode Country code
     * @param phoneNumber Phone number
     * @param canUseQuestion Whether the question verification link is shown
     * @param canUseEmail Whether the email verification link is shown
     * @return A new instance of fragment PhoneVerifyFragment.
     */
    public static PhoneVerifyFragment newInstance(String countryCode, String phoneNumber, Boolean canUseQuestion, Boolean canUseEmail) {
        // putBoolean unboxes both flags, so passing null throws NullPointerException.
        PhoneVerifyFragment fragment = new PhoneVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COUNTRY_CODE, countryCode);
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putBoolean(ARG_CAN_QUESTION, canUseQuestion);
        args.putBoolean(ARG_CAN_EMAIL, canUseEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flags stay null and onViewCreated's unboxing throws, so create
        // this fragment through newInstance.
        if (getArguments() != null) {
            countryCode = getArguments().getString(ARG_COUNTRY_CODE);
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            canUseQuestion = getArguments().getBoolean(ARG_CAN_QUESTION);
            canUseEmail = getArguments().getBoolean(ARG_CAN_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonRequestPhoneCode = view.findViewById(R.id.phoneVerify_button);
        TextView linkUseQuestion = view.findViewById(R.id.linkUseQuestion);
        TextView linkUseEmail = view.findViewById(R.id.linkUseEmail);

        editCountryCode = view.findViewById(R.id.editCountryCode);
        editPhoneNumber = view.findViewById(R.id.editPhoneNumber);
        radioGroupMethod = view.findViewById(R.id.radioGroupMethod);

        // GONE hides the links without leaving a gap.
        if (!canUseQuestion) {
            linkUseQuestion.setVisibility(View.GONE);
        }
        if (!canUseEmail) {
            linkUseEmail.setVisibility(View.GONE);
        }

        editCountryCode.setText(countryCode);
        editPhoneNumber.setText(phoneNumber);

        buttonRequestPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the fragment is detached.
                if (mListener != null) {
                    // The fields are refreshed from the edits so they keep the last entered
                    // values.
                    countryCode = editCountryCode.getText().toString();
                    phoneNumber = editPhoneNumber.getText().toString();
                    // Only an empty number is rejected: whitespace passes. On rejection nothing is
                    // sent and focus returns to the field.
                    if (phoneNumber.isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("No Phone Number")
                                .setMessage("Please provide a valid phone number.").show();
                        editPhoneNumber.requestFocus();
                    }
                    else {
                        // A blank country code defaults to "+1".
                        if (countryCode.isEmpty())
                            countryCode = "+1";
                        // An unchecked group returns -1, so useText is false unless the text
                        // option is chosen.
                        mListener.onRequestPhoneCode(countryCode, phoneNumber, (radioGroupMethod.getCheckedRadioButtonId() == R.id.radioMethodText));
                    }
                }
            }
        });

        linkUseQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onToQuestionVerify();
                }
            }
        });

        linkUseEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onToEmailVerify();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws.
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
        // Cleared so that clicks arriving after detach are dropped.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onRequestPhoneCode(String countryCode, String phoneNumber, Boolean useText);
        void onToQuestionVerify();
        void onToEmailVerify();
    }
}
