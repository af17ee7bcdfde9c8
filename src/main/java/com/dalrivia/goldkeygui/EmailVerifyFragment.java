/*
 * Shows an email verification screen that says where a code will be sent and offers other
 * verification routes. newInstance packs the email and two availability flags into the arguments,
 * onCreate reads them back, and onViewCreated fills in the text, hides unavailable links and wires
 * the three clicks. The host, held from onAttach until onDetach, receives each click through
 * OnFragmentInteractionListener.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class EmailVerifyFragment extends Fragment {
    private static final String ARG_EMAIL = "email";
    private static final String ARG_CAN_QUESTION = "canUseQuestion";
    private static final String ARG_CAN_PHONE = "canUsePhone";

    private String email;
    private Boolean canUsePhone;
    private Boolean canUseQuestion;
    private OnFragmentInteractionListener mListener;

    public EmailVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Values go in the arguments bundle so they survive the system recreating the fragment through
     * the empty constructor. putBoolean unboxes both flags, so a null flag throws a
     * NullPointerException here.
     */
    public static EmailVerifyFragment newInstance(String email, Boolean canUsePhone, Boolean canUseQuestion) {
        EmailVerifyFragment fragment = new EmailVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putBoolean(ARG_CAN_QUESTION, canUseQuestion);
        args.putBoolean(ARG_CAN_PHONE, canUsePhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null, and onViewCreated then fails when it unboxes the
        // flags, so instances must come from newInstance.
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
            canUsePhone = getArguments().getBoolean(ARG_CAN_PHONE);
            canUseQuestion = getArguments().getBoolean(ARG_CAN_QUESTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button buttonRequestEmailCode = (Button) view.findViewById(R.id.buttonRequestEmailCode);

        TextView linkUseQuestion = (TextView) view.findViewById(R.id.linkUseQuestion);
        TextView linkUsePhone = (TextView) view.findViewById(R.id.linkUsePhone);
        TextView verifyEmailDesc = (TextView) view.findViewById(R.id.verifyEmailDesc);
        verifyEmailDesc.setText("A verification code will be sent to: " + email + ".");
        // GONE removes the link from layout entirely; with canUseQuestion false and canUsePhone
        // true, only the request button and the phone link remain.
        if (!canUseQuestion) linkUseQuestion.setVisibility(View.GONE);
        if (!canUsePhone) linkUsePhone.setVisibility(View.GONE);

        buttonRequestEmailCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are forwarded only while a listener is set, so a click after onDetach
                // does nothing.
                if (mListener != null) mListener.onRequestEmailCode();
            }
        });
        linkUsePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onToPhoneVerify();
            }
        });
        linkUseQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onToQuestionVerify();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails attachment at once with a
        // RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference releases the detached host and makes the click handlers' null
        // checks skip.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRequestEmailCode();
        void onToQuestionVerify();
        void onToPhoneVerify();
    }
}
