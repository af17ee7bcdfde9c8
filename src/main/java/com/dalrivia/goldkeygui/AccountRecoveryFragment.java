package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * {@link Fragment} subclass telling the user that the account can only be
 * recovered on the recovery page, with a button that opens it.
 * Activities that contain this fragment must implement the
 * {@link AccountRecoveryFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AccountRecoveryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccountRecoveryFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    public AccountRecoveryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AccountRecoveryFragment.
     */
    public static AccountRecoveryFragment newInstance() {
        AccountRecoveryFragment fragment = new AccountRecoveryFragment();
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
        return inflater.inflate(R.layout.fragment_account_recovery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonAccountRecovery = view.findViewById(R.id.buttonAccountRecovery);
        buttonAccountRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLaunchAccountRecovery();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        void onLaunchAccountRecovery();
    }
}
