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
 * {@link Fragment} subclass where the code that was emailed to the user is entered.
 * Activities that contain this fragment must implement the
 * {@link EmailVerify2Fragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EmailVerify2Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EmailVerify2Fragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_EMAIL = "email";

    private String email;

    private OnFragmentInteractionListener mListener;
    private EditText editCode;

    public EmailVerify2Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param email Address the verification code was sent to
     * @return A new instance of fragment EmailVerify2Fragment.
     */
    public static EmailVerify2Fragment newInstance(String email) {
        EmailVerify2Fragment fragment = new EmailVerify2Fragment();
        Bundle args = new Bundle();
        // The email travels in the arguments Bundle so it is there again after the system
        // recreates the fragment.
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments, and email stays null.
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_verify2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonCheckCode = view.findViewById(R.id.buttonCheckCode);
        TextView verifyEmailDesc2 = (TextView) view.findViewById(R.id.verifyEmailDesc2);
        editCode = (EditText) view.findViewById(R.id.editCode);

        // Safe to read email here because onCreate, which fills it from the arguments, runs before
        // onViewCreated.
        verifyEmailDesc2.setText("A verification code was sent to: " + email + ". Please enter the code below.");

        buttonCheckCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheckCode();
            }
        });
        editCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_NULL:
                        // IME_NULL comes for a hardware Enter on both key down and key up, and
                        // keyEvent may be null; checking ACTION_UP submits the code once per
                        // press.
                        if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP))
                            doCheckCode();
                        break;
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doCheckCode();
                        break;
                }
                // Every editor action is consumed, even unmatched ones.
                return true;
            }
        });
    }

    /**
     * Sends the code as typed; whitespace, length and format are left for the activity to judge.
     */
    private void doCheckCode() {
        // A null listener means the fragment is detached; the request is dropped.
        if (mListener != null) {
            String code = editCode.getText().toString();
            // Only an empty code is held back, and the field takes the focus instead.
            if (code.isEmpty()) {
                editCode.requestFocus();
            } else {
                mListener.onCheckEmailCode(code);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching throws.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onCheckEmailCode(String code);
    }
}
