/*
 * Collects an email address and a PIN typed twice, checks them, and hands the email and PIN to the
 * hosting activity through OnFragmentInteractionListener.onAddUser. The host must implement that
 * interface; onAttach stores it and onDetach clears it. The button and the editor action on the
 * second PIN field both call doAddUser. doAddUser stops at the first failing check, focusing or
 * clearing the offending field, so the listener only receives input that passed every check.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * {@link Fragment} subclass that allows to add another user.
 * Use the {@link AddUserFragment#newInstance} method to
 * create an instance of this fragment.
 */
public class AddUserFragment extends Fragment {
    /**
     * The three input fields are bound in onViewCreated and stay null until then; doAddUser reads
     * all three.
     */
    private EditText editEmail;
    private EditText editPIN1;
    private EditText editPIN2;
    /**
     * The host activity, set in onAttach and cleared in onDetach; while it is null doAddUser does
     * nothing.
     */
    private OnFragmentInteractionListener mListener;

    public AddUserFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AddUserFragment.
     */
    public static AddUserFragment newInstance() {
        // Attaches an empty argument bundle, because this fragment reads no arguments.
        AddUserFragment fragment = new AddUserFragment();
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
        return inflater.inflate(R.layout.fragment_add_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonAddUser = view.findViewById(R.id.buttonAddUser);
        editEmail = (EditText) view.findViewById(R.id.editEmail);
        editPIN1 = (EditText) view.findViewById(R.id.editPIN1);
        editPIN2 = (EditText) view.findViewById(R.id.editPIN2);
        buttonAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("AddUserFragment", "onClick");
                doAddUser();
            }
        });
        // Lets the keyboard submit from the last field, so the user need not tap the button.
        editPIN2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                switch (i) {
                    case EditorInfo.IME_NULL:
                        // A hardware Enter arrives as IME_NULL once for key down and again for key
                        // up; acting only on ACTION_UP submits once per press.
                        if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP))
                            doAddUser();
                        break;
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doAddUser();
                        break;
                }
                // Returns true for every action code, including ones it ignores, so the field
                // consumes all editor actions.
                return true;
            }
        });
    }

    /**
     * Checks run in a fixed order (empty email, email without '@', empty first PIN, empty second
     * PIN, differing PINs), and only the first failure is reported. For example, "a@b" with PINs
     * "1234" and "1235" fails the last check, and both PIN fields are cleared.
     */
    private void doAddUser() {
        if (mListener != null) {
            String email = editEmail.getText().toString();
            String pin1 = editPIN1.getText().toString();
            String pin2 = editPIN2.getText().toString();
            if (email.length() == 0) {
                editEmail.requestFocus();
            } else if (!email.contains("@")) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Invalid Email")
                        .setMessage("Please enter a valid email address.")
                        .show();
                editEmail.setText("");
                editEmail.requestFocus();
            } else if (pin1.length() == 0) {
                editPIN1.requestFocus();
            } else if (pin2.length() == 0) {
                editPIN2.requestFocus();
            } else if (!pin1.equals(pin2)) {
                new AlertDialog.Builder(getContext())
                        .setTitle("PIN Mismatch")
                        .setMessage("The PINs you entered are not the same. Please try again.")
                        .show();
                editPIN1.setText("");
                editPIN2.setText("");
                editPIN1.requestFocus();
            } else {
                // Only pin1 is passed, since it equals pin2 at this point.
                mListener.onAddUser(email, pin1);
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
        void onAddUser(String email, String pin);
    }
}
