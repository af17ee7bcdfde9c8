/*
 * Models one entry in a browsable storage tree (a vault, share, group, token, policy, folder or
 * file), tagged by an int type code, with raw data kept in public fields. Its methods turn those
 * fields into display values: a type label, a date string from a seconds timestamp, a readable
 * size, a decoded tile bitmap and a drawable id picked from the file extension. Capability checks
 * tell callers whether an entry can hold children, accept dropped files or be dragged. Splitting
 * names relies on gkvItemAdapter.fileExtension.
 */
package com.dalrivia.goldkeygui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Keep;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Keep
public class gkvItem {
    /**
     * Type codes stored in the type field; the methods below switch on these values, so a new code
     * needs a case in each switch that should recognise it.
     */
    public static final int ROOT_PATH = 1;

    public static final int VAULT = 2;
    public static final int SHARED_VAULTS = 3;
    public static final int SHARE = 4;
    public static final int SOFT_GROUP = 5;
    public static final int TOKEN_GROUP = 6;
    public static final int USB_TOKEN = 7;
    public static final int POLICY = 8;

    public static final int FOLDER = 9;
    public static final int FILE = 10;

    /**
     * Keys are lowercase extensions, matched after getMonoIcon lowercases the name's extension.
     * Repeated keys such as "ppt" and "vsd" just overwrite the entry with the same drawable id.
     */
    static final private Map fileIconMap = new HashMap<String, Integer>() {{
        put("gif", R.drawable.ic_file_image);
        put("jpg", R.drawable.ic_file_image);
        put("jpe", R.drawable.ic_file_image);
        put("png", R.drawable.ic_file_image);
        put("bmp", R.drawable.ic_file_image);
        put("ico", R.drawable.ic_file_image);
        put("icns", R.drawable.ic_file_image);
        put("heif", R.drawable.ic_file_image);
        put("tiff", R.drawable.ic_file_image);
        put("exr", R.drawable.ic_file_image);

        put("pdf", R.drawable.ic_file_pdf);

        put("py", R.drawable.ic_file_text);
        put("plist", R.drawable.ic_file_text);

        put("c", R.drawable.ic_file_text);
        put("cpp", R.drawable.ic_file_text);
        put("h", R.drawable.ic_file_text);
        put("entitlements", R.drawable.ic_file_text);

        put("net", R.drawable.ic_file_text);
        put("rtf", R.drawable.ic_file_text);
        put("txt", R.drawable.ic_file_text);
        put("html", R.drawable.ic_file_text);
        put("js", R.drawable.ic_file_text);
        put("php", R.drawable.ic_file_text);
        put("vsd", R.drawable.ic_file_text);

        put("doc", R.drawable.ic_file_text);
        put("docx", R.drawable.ic_file_text);

        put("xlt", R.drawable.ic_file_text);
        put("xls", R.drawable.ic_file_text);
        put("xlsx", R.drawable.ic_file_text);

        put("ppt", R.drawable.ic_file_text);
        put("pptx", R.drawable.ic_file_text);
        put("pptm", R.drawable.ic_file_text);
        put("pub", R.drawable.ic_file_text);

        put("vsd", R.drawable.ic_file_text);
        put("vss", R.drawable.ic_file_text);
        put("vst", R.drawable.ic_file_text);
        put("vdx", R.drawable.ic_file_text);
        put("vsx", R.drawable.ic_file_text);
        put("vtx", R.drawable.ic_file_text);

        put("ppt", R.drawable.ic_file_text);

        put("numbers", R.drawable.ic_file_text);
        put("pages", R.drawable.ic_file_text);
        put("key", R.drawable.ic_file_text);

        put("wav", R.drawable.ic_file_music);
        put("mp3", R.drawable.ic_file_music);
        put("aav", R.drawable.ic_file_music);
        put("ram", R.drawable.ic_file_music);
        put("m4r", R.drawable.ic_file_music);
        put("wma", R.drawable.ic_file_music);
        put("midi", R.drawable.ic_file_music);

        put("asx", R.drawable.ic_file_film);
        put("asf", R.drawable.ic_file_film);
        put("rm", R.drawable.ic_file_film);
        put("mpg", R.drawable.ic_file_film);
        put("mov", R.drawable.ic_file_film);
        put("wmv", R.drawable.ic_file_film);
        put("mp4", R.drawable.ic_file_film);
        put("avi", R.drawable.ic_file_film);
        put("webm", R.drawable.ic_file_film);
    }};

    public String id;
    public String name;
    public boolean shared;
    public long size;
    public long modTime;
    public int type;
    /**
     * Encoded image bytes; tileImage() decodes them again on every call rather than caching a
     * Bitmap.
     */
    public byte[] tileImage;

    public Boolean supportsChildren() {
        // Only files are leaves; ROOT_PATH, policies and any unknown code all report that they can
        // hold children.
        return type != FILE;
    }
    public Boolean supportsFileDrop() {
        switch (type) {
            case FOLDER:
            case VAULT:
            case SHARE:
                return true;
        }

        return false;
    }

    public Boolean supportsFileDrag()  {
        switch (type) {
            case FOLDER:
            case FILE:
                return true;
        }
        return false;
    }

    /**
     * ROOT_PATH and any unlisted code fall through to "NA".
     */
    public String type() {
        String typeStr = "NA";
        switch (type) {
            case VAULT:         typeStr = "Encrypted Vault"; break;
            case SHARE:         typeStr = "Unencrypted Share"; break;
            case FOLDER:        typeStr = "Folder"; break;
            case FILE:          typeStr = "File"; break;
            case POLICY:        typeStr = "Management Policy"; break;
            case SOFT_GROUP:    typeStr = "DalriVia Group"; break;
            case TOKEN_GROUP:   typeStr = "Token Group"; break;
            case SHARED_VAULTS: typeStr = "Vaults you share with other people"; break;
            case USB_TOKEN:     typeStr = "USB Token"; break;
        }
        return typeStr;
    }

    public String nameForPath() {
        String name;

        switch (type) {
            // Files and folders are addressed by display name, every other type by its id.
            case gkvItem.FILE:
            case gkvItem.FOLDER: name = this.name; break;
            default:             name = this.id; break;
        }

        return name;
    }

    public Bitmap tileImage() {
        // BitmapFactory returns null when the bytes cannot be decoded, so callers get null in that
        // case too.
        return (tileImage == null) ? null : BitmapFactory.decodeByteArray(tileImage, 0, tileImage.length);
    }

    public String modTime() {
        String modTimeStr = "";
        // modTime is in seconds, so it is scaled to milliseconds for Date; zero or negative yields
        // an empty string. The date is formatted in the device's default time zone and locale.
        if (modTime > 0) {
            Date date = new Date(modTime * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            modTimeStr = sdf.format(date);
        }
        return (modTimeStr);
    }

    public String nameWithoutExt() {
        String extension = gkvItemAdapter.fileExtension(name);
        if (extension.length() > 0) {
            // Drops the extension plus one separator character: if the helper returns "pdf" for
            // "report.pdf", this keeps substring(0, 10 - 3 - 1) = "report".
            return name.substring(0, name.length() - extension.length() - 1);
        }
        return (name);
    }

    public String size() {
        String sizeStr = "";

        // Non-file entries always get an empty size string.
        if (type == FILE) {
            if (size <= 0) {
                sizeStr = "0 KB";
            } else {
                final double K = 1024;
                final double M = 1024 * 1024;
                final double G = 1024 * 1024 * 1024;
                // The 1024.0 makes this product double arithmetic; as an int product 1024^4 would
                // overflow, while 1024^3 still fits in an int.
                final double T = 1024.0 * 1024 * 1024 * 1024;

                double K_size = size / K;
                double M_size = size / M;
                double G_size = size / G;
                double T_size = size / T;

                // Display data appropriately
                DecimalFormat dec = new DecimalFormat("0.#");

                // The tests are strictly greater than 1, so an exact boundary drops to the next
                // unit: 1024 bytes gives K_size 1 and falls to "1 KB", and 1048576 bytes shows as
                // "1024 KB". With "0.#", 2000000 bytes gives M_size 1.907 and prints "1.9 MB".
                if (T_size > 1) {
                    sizeStr = dec.format(T_size) + " TB" ;
                } else if (G_size > 1) {
                    sizeStr = dec.format(G_size) + " GB" ;
                } else if (M_size > 1) {
                    sizeStr = dec.format(M_size) + " MB" ;
                } else if (K_size > 1) {
                    sizeStr = dec.format(K_size) + " KB" ;
                } else {
                    // Any positive size up to 1024 bytes is shown as 1 KB.
                    sizeStr = "1 KB" ;
                }
            }
        }

        return sizeStr;
    }

    public int getMonoIcon() {
        int icon = R.drawable.ic_file;

        if (type == FOLDER) {
            icon = R.drawable.ic_folder;
        } else {
            // Every type except FOLDER, including vaults and shares, goes through the extension
            // lookup on name; lowercasing lets "PHOTO.PNG" match "png", and unmatched extensions
            // keep the generic ic_file.
            String Extension = gkvItemAdapter.fileExtension(name).toLowerCase();
            if (fileIconMap.containsKey(Extension)) {
                // The map is a raw Map, so the stored Integer comes back as an Object and the cast
                // to int unboxes it.
                icon = (int)fileIconMap.get(Extension);
            }
        }

        return icon;
    }
}
