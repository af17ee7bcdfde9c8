package com.dalrivia.goldkeygui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The items of one gkv:// folder, shown by the ListView and the GridView of {@link VaultListFragment},
 * and the operations on them.
 */
public class gkvItemAdapter extends BaseAdapter {
    /**
     * Top of the vault tree. The constructor always adds a trailing slash to path, so isRoot can
     * compare with this string directly, and supportsFileDrop strips this prefix to get the part
     * inside the vaults.
     */
    private static final String ROOT = "gkv://vault.example/";

    public interface OnTransferFiles {
        void onSuccess();
        void onFailed(long err);
    }

    public interface OnDownloadFile {
        void onSuccess(String filePath);
    }

    public String name;
    /**
     * Set by refresh when the opened path named a file rather than a folder, to that file's name.
     * Later refreshes never set it back to null.
     */
    public String targetFile = null;

    private final GKSignIn gk;
    private final GkvFileSystem gkv;
    private String path;
    private gkvItem[] items = new gkvItem[0];
    /**
     * The last timestamp handed out by defaultName. It is shared by all instances and only touched
     * inside that synchronized method.
     */
    private static long lastNameTime = 0;

    // The listing of a folder, from the native layer; null when the path is not a folder.
    private static native gkvItem[] itemList(String path);

    public gkvItemAdapter(GKSignIn gk, String path, final OnTransferFiles onLoad) {
        this.gk = gk;
        this.gkv = gk.gkv;
        this.path = path.endsWith("/") ? path : path + "/";
        this.name = lastName(this.path);
        gk.vaultSignIn(this.path, new GkvFileSystem.OnVaultSignIn() {
            public void onSuccess() {
                refresh(onLoad);
            }
            public void onFailed(final long error) {
                gk._ctx.runOnUiThread(new Runnable() { public void run() {
                    gkv.ReportErr("sign in", error);
                    onLoad.onFailed(error);
                }});
            }
        });
    }

    private static String lastName(String path) {
        String p = path.substring(0, path.length() - 1);
        return p.equalsIgnoreCase("gkv://vault.example") ? "Vaults" : p.substring(p.lastIndexOf('/') + 1);
    }

    public boolean isRoot() {
        return (path.equalsIgnoreCase(ROOT));
    }

    public Boolean supportsFileDrop() {
        gkvItem folder = new gkvItem();
        String inRoot = path.substring(ROOT.length());
        // Works out the type from the depth below ROOT. "A/" has its first slash as its last
        // character, so it is a VAULT; "A/B/" has its first slash at 1, not 3, so it is a FOLDER.
        // The throwaway item then answers the question.
        folder.type = isRoot() ? gkvItem.ROOT_PATH : (inRoot.indexOf('/') == inRoot.length() - 1) ? gkvItem.VAULT : gkvItem.FOLDER;
        return folder.supportsFileDrop();
    }

    public String pathToItem(gkvItem item) {
        return path + item.nameForPath();
    }

    public String pathToParent() {
        if (isRoot())
            return path;
        String p = path.substring(0, path.length() - 1);
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    /**
     * Returns the first item whose name matches exactly (case-sensitive), or null.
     */
    public gkvItem getItemWithName(String name) {
        for (gkvItem item : items) {
            if (item.name.equals(name))
                return item;
        }
        return null;
    }

    public void refresh(final OnTransferFiles onLoad) {
        gkv.backgroundTask(null, new Runnable() {
            public void run() {
                gkvItem[] list = itemList(path);
                String folder = path, file = null;
                // A non-root path that does not list as a folder is tried as a file. The parent is
                // listed, and a FILE entry with the path's last name makes that parent the shown
                // folder. The loop does not break, so the last match wins.
                if (list == null && !isRoot()) {
                    // a secure link to a file: show the file's folder, and the file
                    gkvItem[] siblings = itemList(pathToParent());
                    for (int i = 0; siblings != null && i < siblings.length; i++) {
                        if (siblings[i].type == gkvItem.FILE && siblings[i].name.equals(lastName(path))) {
                            list = siblings;
                            folder = pathToParent();
                            file = siblings[i].name;
                        }
                    }
                }
                final gkvItem[] loaded = list;
                final String shown = folder, target = file;
                // Any state change happens here on the UI thread, so getCount and getView see
                // items only after notifyDataSetChanged. On failure nothing changes, and the error
                // names the old folder. onLoad may be null because runThenRefresh passes null.
                gk._ctx.runOnUiThread(new Runnable() { public void run() {
                    if (loaded == null) {
                        gkv.ReportErr("open " + name, GkvFileSystem.PathNotFound);
                        if (onLoad != null)
                            onLoad.onFailed(GkvFileSystem.PathNotFound);
                        return;
                    }
                    path = shown;
                    name = lastName(path);
                    if (target != null)
                        targetFile = target;
                    items = loaded;
                    notifyDataSetChanged();
                    if (onLoad != null)
                        onLoad.onSuccess();
                }});
            }
        });
    }

    // Runs the work with the progress dialog, then shows the folder again.
    private void runThenRefresh(final Runnable work) {
        gkv.backgroundTask(gk._ctx, new Runnable() {
            public void run() {
                // Refresh runs after the work whether or not it succeeded, so the listing shows
                // whatever the operation left behind.
                work.run();
                refresh(null);
            }
        });
    }

    public void createVault() {
        GKSignIn.ShowPrompt(gk._ctx, "New Vault", "", "Vault name", new GKSignIn.OnPromptString() {
            public void onDone(final String value) {
                // Empty input is ignored. A vault is always created directly under ROOT.
                if (!value.isEmpty()) runThenRefresh(new Runnable() { public void run() { gkv.createVault(ROOT + value); }});
            }
        });
    }

    public void newFolder() {
        GKSignIn.ShowPrompt(gk._ctx, "New Folder", "", "Folder name", new GKSignIn.OnPromptString() {
            public void onDone(final String value) {
                if (!value.isEmpty()) runThenRefresh(new Runnable() { public void run() { gkv.createFolder(path + value); }});
            }
        });
    }

    public void rename(final gkvItem item) {
        GKSignIn.ShowPrompt(gk._ctx, "Rename", item.name, "New name", new GKSignIn.OnPromptString() {
            public void onDone(final String value) {
                // An empty or unchanged name does nothing. The new path stays in the current
                // folder.
                if (!value.isEmpty() && !value.equals(item.name))
                    runThenRefresh(new Runnable() { public void run() { gkv.renameItem(pathToItem(item), path + value); }});
            }
        });
    }

    public void remove(final gkvItem item) {
        new AlertDialog.Builder(gk._ctx).setMessage("Delete " + item.name + "?")
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The result of the delete is passed to ReportErr, so a failure is shown but
                    // there is no callback.
                    runThenRefresh(new Runnable() { public void run() { gkv.ReportErr("delete " + item.name, gkv.itemRemove(pathToItem(item), true)); }});
                }
            }).setNegativeButton("Cancel", null).show();
    }

    public void transferFiles(final String[] names, final String from, final String to, final boolean encrypt, final boolean isMove, final OnTransferFiles onDone) {
        runThenRefresh(new Runnable() {
            public void run() {
                // onDone is posted to the UI thread before runThenRefresh starts the reload, and
                // it must not be null.
                final long err = gkv.transfer(names, from, to, encrypt, isMove);
                gk._ctx.runOnUiThread(new Runnable() { public void run() {
                    if (err == GkvFileSystem.Success)
                        onDone.onSuccess();
                    else
                        onDone.onFailed(err);
                }});
            }
        });
    }

    public void downloadFile(final gkvItem item, final OnDownloadFile onDone) {
        runThenRefresh(new Runnable() {
            public void run() {
                // The local copy goes into the cache folder under the item's own name. onDone is
                // called only when the value from ReportErr equals Success, so failures get no
                // callback.
                final String local = gkv.gkvCacheFolder() + item.name;
                final long err = gkv.ReportErr("download " + item.name, gkv.copy(pathToItem(item), local, false));
                gk._ctx.runOnUiThread(new Runnable() { public void run() {
                    if (err == GkvFileSystem.Success)
                        onDone.onSuccess(local);
                }});
            }
        });
    }

    public void shareLink(gkvItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, pathToItem(item));
        gk._ctx.startActivity(Intent.createChooser(intent, "Share secure link"));
    }

    public static String fileExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Counts a dot only after the last slash. "photo.jpg" gives "jpg"; "a.b/c" gives ""
        // because the dot at 1 comes before the slash at 3; with no dot, -1 > -1 is false and the
        // result is "".
        return (dot > name.lastIndexOf('/')) ? name.substring(dot + 1) : "";
    }

    // A new file name from the current date and time, never the same twice in a run.
    public static synchronized String defaultName(String ext) {
        // Keeps times strictly increasing. Two calls in the same millisecond T get T and T+1, so
        // the names differ in the millisecond field.
        lastNameTime = Math.max(System.currentTimeMillis(), lastNameTime + 1);
        String name = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS").format(new Date(lastNameTime));
        return ext.isEmpty() ? name : name + "." + ext;
    }

    public static void copyFileOrDir(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // Directories are copied child by child through recursion. Files already at the target
            // are overwritten by FileOutputStream.
            to.mkdirs();
            for (String child : from.list())
                copyFileOrDir(new File(from, child), new File(to, child));
            return;
        }
        // Creates the target's parent so a single file can be copied into a folder that does not
        // exist yet.
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever refresh replaces items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on every call and ignores convertView. GridView parents get the grid
        // layout and a tile image, falling back to the mono icon; list rows also show size and
        // modification time.
        boolean grid = parent instanceof GridView;
        View view = LayoutInflater.from(parent.getContext()).inflate(grid ? R.layout.item_gkv_grid : R.layout.item_gkv_list, parent, false);
        gkvItem item = items[position];
        Bitmap tile = grid ? item.tileImage() : null;
        ImageView icon = (ImageView) view.findViewById(R.id.itemIcon);
        if (tile != null)
            icon.setImageBitmap(tile);
        else
            icon.setImageResource(item.getMonoIcon());
        ((TextView) view.findViewById(R.id.itemName)).setText(item.name);
        if (!grid)
            ((TextView) view.findViewById(R.id.itemDetails)).setText(item.size() + "  " + item.modTime());
        return view;
    }
}
