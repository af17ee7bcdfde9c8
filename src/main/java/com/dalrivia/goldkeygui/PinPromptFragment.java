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
 * {@link Fragment} subclass that asks for the PIN of the current token.
 * Activities that contain this fragment must implement the
 * {@link PinPromptFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PinPromptFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PinPromptFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SOFT_TOKEN = "isSoftToken";

    private boolean isSoftToken;

    private OnFragmentInteractionListener mListener;
    private EditText editPIN;

    public PinPromptFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isSoftToken Whether a soft token (not a hardware token) is signing in;
     *                    the "Forgot PIN?" link is shown for a soft token only
     * @return A new instance of fragment PinPromptFragment.
     */
    public static PinPromptFragment newInstance(boolean isSoftToken) {
        PinPromptFragment fragment = new PinPromptFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SOFT_TOKEN, isSoftToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments isSoftToken stays false, which hides the Forgot PIN link.
            isSoftToken = getArguments().getBoolean(ARG_SOFT_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_prompt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonSignIn = view.findViewById(R.id.buttonSignIn);
        TextView linkForgotPin = view.findViewById(R.id.linkForgotPin);
        editPIN = (EditText) view.findViewById(R.id.editPIN);

        // With the link GONE it cannot be tapped, so onForgotPin can come only from a soft-token
        // prompt.
        if (!isSoftToken) {
            linkForgotPin.setVisibility(View.GONE);
        }

        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignIn();
            }
        });
        editPIN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_NULL:
                        // IME_NULL comes for a hardware Enter on key down and key up, and keyEvent
                        // may be null; only ACTION_UP signs in, so one press makes one attempt.
                        if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP))
                            doSignIn();
                        break;
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doSignIn();
                        break;
                }
                // Every editor action is consumed, even ones not matched above.
                return true;
            }
        });
        linkForgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap after onDetach finds a null listener and is ignored.
                if (mListener != null) {
                    mListener.onForgotPin();
                }
            }
        });
    }

    /**
     * Sends the PIN as typed, with no length or format check.
     */
    private void doSignIn() {
        if (mListener != null) {
            // an empty PIN is passed on too: the activity turns it into the fingerprint prompt
            mListener.onSignIn(editPIN.getText().toString());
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
        void onSignIn(String pin);
        void onForgotPin();
    }
}
