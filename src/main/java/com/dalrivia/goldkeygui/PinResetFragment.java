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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * {@link Fragment} subclass where a forgotten PIN is reset: the new PIN is
 * entered twice.
 * Activities that contain this fragment must implement the
 * {@link PinResetFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PinResetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PinResetFragment extends Fragment {
    private EditText editPIN1;
    private EditText editPIN2;
    private OnFragmentInteractionListener mListener;

    public PinResetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PinResetFragment.
     */
    public static PinResetFragment newInstance() {
        PinResetFragment fragment = new PinResetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_reset, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonResetPin = view.findViewById(R.id.buttonResetPin);
        editPIN1 = (EditText) view.findViewById(R.id.editPIN1);
        editPIN2 = (EditText) view.findViewById(R.id.editPIN2);
        buttonResetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPinReset();
            }
        });
        // Only the second field submits from the keyboard; Enter in the first is left to the
        // default editor handling.
        editPIN2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_NULL:
                        // IME_NULL comes for a hardware Enter on key down and key up, and keyEvent
                        // may be null; only ACTION_UP submits, once per press.
                        if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP))
                            doPinReset();
                        break;
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doPinReset();
                        break;
                }
                // Every editor action is consumed, even ones not matched above.
                return true;
            }
        });
    }

    /**
     * The first empty field gets the focus; only two equal, non-empty PINs reach the listener,
     * with no length or format check.
     */
    private void doPinReset() {
        // A null listener means the fragment is detached; the request is dropped.
        if (mListener != null) {
            String pin1 = editPIN1.getText().toString();
            String pin2 = editPIN2.getText().toString();
            if (pin1.length() == 0) {
                editPIN1.requestFocus();
            } else if (pin2.length() == 0) {
                editPIN2.requestFocus();
            } else if (!pin1.equals(pin2)) {
                new AlertDialog.Builder(getContext())
                        .setTitle("PIN Mismatch")
                        .setMessage("The PINs you entered are not the same. Please try again.")
                        .show();
                // Both fields are cleared on a mismatch, since there is no telling which entry was
                // mistyped.
                editPIN1.setText("");
                editPIN2.setText("");
                editPIN1.requestFocus();
            } else {
                mListener.onPinReset(pin1);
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
        void onPinReset(String pin);
    }
}
