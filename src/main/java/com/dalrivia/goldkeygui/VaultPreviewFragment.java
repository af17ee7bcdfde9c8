/*
 * Displays a downloaded vault item inside the app. newInstance stores the item name in the
 * arguments, and onCreate reads it back. onViewCreated asks the host activity's adapter to
 * download that item, then shows either a decoded bitmap or the file's text, chosen by the name's
 * extension, and tells the activity that the preview is showing. The listener is set in onAttach
 * and cleared in onDetach, so the download is only requested while a host is attached.
 * canPreviewFileName lets callers check a name against the same extension lists beforehand.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the downloaded copy of a vault file: an image, or the text.
 * Use the {@link VaultPreviewFragment#newInstance} method to
 * create an instance of this fragment.
 */
public class VaultPreviewFragment extends Fragment {
    private static final String ARG_NAME = "name";
    /**
     * Extensions are compared after toLowerCase, so these entries must stay lower case or they can
     * never match.
     */
    private static final List<String> imageExtensions = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp");
    private static final List<String> textExtensions = Arrays.asList("txt", "text", "log", "csv");

    private String name;
    private OnFragmentInteractionListener mListener;

    public VaultPreviewFragment() {
        // Required empty public constructor
    }

    public static VaultPreviewFragment newInstance(String name) {
        VaultPreviewFragment fragment = new VaultPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when the lowercased extension is in one of the two lists, so any name that
     * passes here gets either the image branch or the text branch in onSuccess.
     */
    public static Boolean canPreviewFileName(String name) {
        String ext = gkvItemAdapter.fileExtension(name).toLowerCase();
        return imageExtensions.contains(ext) || textExtensions.contains(ext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only null when the fragment was built without newInstance; name then stays
        // null and is passed as is to getItemWithName.
        if (getArguments() != null) {
            name = getArguments().getString(ARG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vault_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView previewImage = (ImageView) view.findViewById(R.id.previewImage);
        final TextView previewText = (TextView) view.findViewById(R.id.previewText);
        // onAttach runs before the view is created, so the listener is normally set here; without
        // one, no download is started and both views keep their layout visibility.
        if (mListener != null) {
            gkvItemAdapter adapter = mListener.getGkvItemAdapter();
            adapter.downloadFile(adapter.getItemWithName(name), new gkvItemAdapter.OnDownloadFile() {
                public void onSuccess(String filePath) {
                    // Only image extensions are decoded as bitmaps; every other extension,
                    // including ones canPreviewFileName rejects, falls through to the text branch.
                    if (imageExtensions.contains(gkvItemAdapter.fileExtension(name).toLowerCase())) {
                        previewImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
                        previewImage.setVisibility(View.VISIBLE);
                    } else {
                        previewText.setText(readText(new File(filePath)));
                        previewText.setVisibility(View.VISIBLE);
                    }
                    // Checked again because the fragment can detach between asking for the
                    // download and this callback, and onDetach nulls the listener.
                    if (mListener != null) mListener.onShowingFilePreview(name);
                }
            });
        }
    }

    /**
     * Reads the whole file into a buffer sized by file.length(). The loop is needed because read
     * may return fewer bytes than asked for; it stops once the buffer is full or read returns -1
     * at end of stream. The bytes are decoded with the platform default charset.
     */
    private static String readText(File file) {
        byte[] data = new byte[(int) file.length()];
        try {
            InputStream in = new FileInputStream(file);
            int off = 0, len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) > 0)
                off += len;
            in.close();
        } catch (IOException e) {
            // A read failure gives an empty string, so the text view is still made visible, but
            // blank.
            return "";
        }
        return new String(data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the interface fails at attach time, not later when
            // the preview is shown.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a download that finishes after detach does not call back into the old
        // activity.
        mListener = null;
    }

    /**
     * getGkvItemAdapter supplies the adapter that performs the download; onShowingFilePreview is
     * called with the item name after the content has been set and made visible.
     */
    public interface OnFragmentInteractionListener {
        gkvItemAdapter getGkvItemAdapter();
        void onShowingFilePreview(String name);
    }
}
