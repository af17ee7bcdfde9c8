package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link QuestionVerifyFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link QuestionVerifyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuestionVerifyFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_QUESTION = "question";
    private static final String ARG_CAN_PHONE = "canUsePhone";
    private static final String ARG_CAN_EMAIL = "canUseEmail";

    private String question;
    private Boolean canUsePhone;
    private Boolean canUseEmail;

    private OnFragmentInteractionListener mListener;
    private EditText editAnswer;

    public QuestionVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param question Question from server
     * @param canUsePhone Whether the phone verification link is shown
     * @param canUseEmail Whether the email verification link is shown
     * @return A new instance of fragment QuestionVerifyFragment.
     */
    public static QuestionVerifyFragment newInstance(String question, Boolean canUsePhone, Boolean canUseEmail) {
        // putBoolean unboxes both flags, so passing null throws NullPointerException.
        QuestionVerifyFragment fragment = new QuestionVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUESTION, question);
        args.putBoolean(ARG_CAN_PHONE, canUsePhone);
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
            question = getArguments().getString(ARG_QUESTION);
            canUsePhone = getArguments().getBoolean(ARG_CAN_PHONE);
            canUseEmail = getArguments().getBoolean(ARG_CAN_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonSendAnswer = view.findViewById(R.id.buttonSendAnswer);

        TextView linkUsePhone = view.findViewById(R.id.linkUsePhone);
        TextView linkUseEmail = view.findViewById(R.id.linkUseEmail);
        TextView viewQuestion = view.findViewById(R.id.viewQuestion);
        editAnswer = view.findViewById(R.id.editAnswer);

        // A null question shows as empty text.
        viewQuestion.setText(question);

        if (!canUsePhone) {
            linkUsePhone.setVisibility(View.GONE);
        }
        if (!canUseEmail) {
            linkUseEmail.setVisibility(View.GONE);
        }

        buttonSendAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAnswerQuestion();
            }
        });

        editAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // A hardware Enter arrives as IME_NULL with both a down and an up event.
                    // Acting only on the up event submits once.
                    case EditorInfo.IME_NULL:
                        // capture the enter-key on up-action
                        if  (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            doAnswerQuestion();
                        }
                        break;
                    // Falls through, so Go and Done both submit.
                    case EditorInfo.IME_ACTION_GO:
                        // capture the Go button
                    case EditorInfo.IME_ACTION_DONE:
                        // capture the Done/Enter button
                        doAnswerQuestion();
                        break;
                    default:
                        break;
                }
                // Returning true consumes every editor action, including ones not handled here.
                return true;
            }
        });

        linkUsePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onToPhoneVerify();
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


    /**
     * Does nothing while detached. An empty answer only refocuses the field, with no message. Any
     * other answer is passed on untrimmed.
     */
    private void doAnswerQuestion() {
        if (mListener != null) {
            String answer = editAnswer.getText().toString();
            if (answer.isEmpty()) {
                editAnswer.requestFocus();
            }
            else {
                mListener.onAnswerQuestion(answer);
            }
        }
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
        // Cleared so that later callbacks are dropped.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onAnswerQuestion(String answer);
        void onToPhoneVerify();
        void onToEmailVerify();
    }
}
