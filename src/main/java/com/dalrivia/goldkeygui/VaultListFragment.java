/*
 * Shows the entries under one vault path as either a list or a grid, with both views backed by one
 * shared adapter. The host activity must implement the listener interface. onAttach stores the
 * host, and onViewCreated builds the adapter from the host's sign-in and the path taken from the
 * fragment arguments. When the adapter's first transfer finishes, the host gets the adapter, or
 * null if it failed. Taps and context-menu choices go back to the host with the tapped item, and
 * the list-or-grid choice is kept in shared preferences.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

public class VaultListFragment extends Fragment {
    /**
     * Key under which newInstance stores the path and onCreate reads it back.
     */
    private static final String ARG_GKV_PATH = "gkvPath";

    /**
     * Set in onAttach and cleared in onDetach; callbacks check it for null, so events that arrive
     * after detach are dropped.
     */
    private OnFragmentInteractionListener mListener = null;

    /**
     * Stays null when the fragment was created without arguments.
     */
    private String gkvPath;

    /**
     * One adapter feeds both the list and the grid, so switching mode does not reload the items.
     */
    private gkvItemAdapter itemAdapter;

    private ListView listView = null;

    private GridView gridView = null;

    public interface OnFragmentInteractionListener {
        /**
         * Returns the context-menu titles, or null for no entries; the chosen title is later
         * passed back unchanged to onMenuSelectedFor.
         */
        @Nullable String[] onCreateMenuFor(gkvItem item);
        void onMenuSelectedFor(gkvItemAdapter adapter, gkvItem item, String selected);
        void onItemSelected(gkvItemAdapter adapter, gkvItem item);
        /**
         * Receives null when the first load failed.
         */
        void onFirstLoad(@Nullable gkvItemAdapter adapter);
        GKSignIn getGKSignIn();
    }

    public VaultListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param gkvPath Path to display.
     * @return A new instance of fragment VaultListFragment.
     */
    public static VaultListFragment newInstance(String gkvPath) {
        // The path travels in the arguments bundle so that it is still there when the framework
        // re-creates the fragment through the empty constructor.
        VaultListFragment fragment = new VaultListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GKV_PATH, gkvPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any stored value other than "List" means grid; with nothing stored the default "List" gives
     * false.
     */
    public static Boolean showGridView(Context context) {
        SharedPreferences settings = context.getSharedPreferences("DalriViaVault Settings", Context.MODE_PRIVATE);
        String ViewState = settings.getString("ViewState", "List");
        return !ViewState.equals("List");
    }

    public static void flipViewState(Context context) {
        SharedPreferences settings = context.getSharedPreferences("DalriViaVault Settings", Context.MODE_PRIVATE);
        // Toggles between the two values; an unrecognised stored value becomes "List".
        String ViewState = settings.getString("ViewState", "List");
        SharedPreferences.Editor prefEditor = settings.edit();
        if (ViewState.equals("List")) {
            prefEditor.putString("ViewState", "Grid");
        } else {
            prefEditor.putString("ViewState", "List");
        }
        // apply writes asynchronously, so a read straight after sees the new value in memory.
        prefEditor.apply();
    }

    public void setListMode(Boolean showGridView) {
        // Does nothing until onViewCreated has found both views and while no host is attached; the
        // hidden view is GONE so it takes no layout space.
        if (mListener != null && gridView != null && listView != null) {
            if (showGridView) {
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gkvPath = getArguments().getString(ARG_GKV_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vault_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a host nothing is set up, and listView and gridView stay null.
        if (mListener != null) {
            // Create the adapter and fill the file items table
            itemAdapter = new gkvItemAdapter(mListener.getGKSignIn(), gkvPath, new gkvItemAdapter.OnTransferFiles() {
                @Override
                public void onSuccess() {
                    // The transfer can finish after the fragment has been detached, so the host is
                    // checked again here.
                    if (mListener != null) {
                        mListener.onFirstLoad(itemAdapter);
                    }
                }

                @Override
                public void onFailed(long err) {
                    if (mListener != null) {
                        mListener.onFirstLoad(null);
                    }
                }
            });

            // Setup the list view and assign the new adapter to it
            listView = (ListView) view.findViewById(R.id.listView);
            gridView = (GridView) view.findViewById(R.id.gridView);
            // One listener serves both views; asking the parent for the item resolves it from
            // whichever view fired.
            GridView.OnItemClickListener onItemClickListener = new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mListener != null) {
                        gkvItem item = (gkvItem) parent.getItemAtPosition(position);
                        mListener.onItemSelected(itemAdapter, item);
                    }
                }
            };

            listView.setAdapter(itemAdapter);
            listView.setOnItemClickListener(onItemClickListener);
            registerForContextMenu(listView);

            gridView.setAdapter(itemAdapter);
            gridView.setOnItemClickListener(onItemClickListener);
            // Both views are registered for context menus; only the visible one can be
            // long-pressed.
            registerForContextMenu(gridView);

            // Applies the saved mode at startup.
            setListMode(VaultListFragment.showGridView(getContext()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time when the host does not implement the interface, rather than on
            // the first callback.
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
     * Reads from whichever view is visible, since the menu position belongs to that view. It needs
     * onViewCreated to have set gridView.
     */
    private gkvItem getItemForContextMenu(AdapterView.AdapterContextMenuInfo info) {
        gkvItem item = null;
        if (mListener != null) {
            if (gridView.getVisibility() == View.VISIBLE) {
                item = (gkvItem)gridView.getItemAtPosition(info.position);
            } else {
                item = (gkvItem)listView.getItemAtPosition(info.position);
            }
        }
        return item;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        gkvItem item = getItemForContextMenu(cmi);
        if (item != null && mListener != null) {
            menu.setHeaderTitle(item.name);
            // The host decides which actions apply to this item.
            String menus[] = mListener.onCreateMenuFor(item);

            if (menus != null) {
                for (String title: menus) {
                    // Items are added with default ids, so the selection is identified by its
                    // title.
                    menu.add(title);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        gkvItem entry = getItemForContextMenu(info);
        if (entry != null && mListener != null) {
            mListener.onMenuSelectedFor(itemAdapter, entry, item.getTitle().toString());
        }
        // Reports the event as handled whether or not an item was found.
        return true;
    }
}
