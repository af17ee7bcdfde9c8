/*
 * Drives VaultActivity under Robolectric against a signed-in GkvFileSystem that the @Before step
 * fills with the Work vault, its Sub folder and notes.txt. The helpers find list entries by name
 * and then fake item taps, context-menu choices, options-menu clicks and dialog answers. Each of
 * these is followed by settle(), so background file work and the main looper finish before the
 * assertions run. The tests then check listed names, titles, preview text, started intents,
 * toasts, downloaded files, and the file system itself through gkv.stat.
 */
package com.dalrivia.goldkeyvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivia.goldkeygui.GkvFileSystem;
import com.dalrivia.goldkeygui.SignInActivity;
import com.dalrivia.goldkeygui.VaultHarness;
import com.dalrivia.goldkeygui.gkvItem;
import com.dalrivia.goldkeygui.gkvItemAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vault jobs, through VaultActivity, signed in beforehand with a soft token. */
public class VaultActivityTest extends VaultHarness {
    /**
     * The trailing slash lets V + name form a path inside the vault; the same string also serves
     * as the gkvPath extra and as a secure link.
     */
    private static final String V = "gkv://vault.example/Work/";
    private GkvFileSystem gkv;

    @Before
    public void vaultWithAFile() throws IOException {
        installViewerApps();
        gkv = signedIn("vault-user@example.com", "1234");
        gkv.createVault("gkv://vault.example/Work");
        gkv.createFolder(V + "Sub");
        // The copy from a local path to a gkv path is the upload; asserting Success stops later
        // tests from running against a vault without notes.txt.
        assertEquals(GkvFileSystem.Success, gkv.copy(localFile("notes.txt", "hello vault").getPath(), V + "notes.txt", false));
    }

    /**
     * Writes the text as UTF-8 into the app's external cache folder, replacing any earlier file of
     * that name; mkdirs creates the folder first, since it may not exist yet.
     */
    private static File localFile(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible; settle()
     * then lets the folder listing, which is loaded in the background, reach the adapter.
     */
    private static VaultActivity launch(Intent intent) {
        VaultActivity activity = Robolectric.buildActivity(VaultActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static VaultActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Reads only the list view's adapter, in adapter order, so the result shows the order the
     * activity sorted the entries into.
     */
    private static List<String> names(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((gkvItem) list.getAdapter().getItem(i)).name);
        return names;
    }

    /**
     * The name must be listed, because its index becomes both the position and the id that the
     * item click listener receives; there is no row view, so the listener gets null.
     */
    private static void tapItem(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        int pos = names(activity).indexOf(name);
        list.performItemClick(null, pos, pos);
        settle();
    }

    /**
     * No item id is set, so the activity's context-item handler only has the title and the menu
     * info to go on. The menu info carries the entry's adapter position, as a long press would.
     * Passing FEATURE_CONTEXT_MENU makes Activity route the call to onContextItemSelected.
     */
    private static void contextMenu(Activity activity, String name, String entry) {
        int pos = names(activity).indexOf(name);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
        RoboMenuItem item = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        item.setTitle(entry);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        settle();
    }

    /**
     * The shadow builds a menu item with this id and hands it to the activity's options-menu
     * handling, as a tap on the toolbar item would.
     */
    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /**
     * Searches the view tree depth-first and returns the first EditText found, or null when there
     * is none. This reaches the name field inside a dialog's custom view.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Answers the dialog showing (a name prompt when text is given) with its positive button. */
    private static void answerDialog(String text) {
        // The newest dialog must be a support AlertDialog, or the cast below fails. A null text
        // answers a confirm dialog, such as the one for Delete, without typing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null)
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * The title comes from the support action bar, so it shows the folder or file that the
     * activity is currently showing.
     */
    private static String title(VaultActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static String previewText(Activity activity) {
        // The preview id lives in the goldkeygui package's R class, not in this package's R like
        // the other ids.
        return ((TextView) activity.findViewById(com.dalrivia.goldkeygui.R.id.previewText)).getText().toString();
    }

    private static Intent startedChooserTarget(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so two shares need two
        // calls. The real target is wrapped in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void browseOpensAVaultAndGoesBackAndUp() {
        VaultActivity activity = launch();
        assertEquals(Arrays.asList("Work"), names(activity));
        tapItem(activity, "Work");
        assertEquals(Arrays.asList("Sub", "notes.txt"), names(activity));
        assertEquals("Work", title(activity));
        tapItem(activity, "Sub");
        assertEquals("Sub", title(activity));
        // Back from Sub returns to Work, and Home returns to the vault list; isFinishing staying
        // false shows that both navigate inside the activity instead of closing it.
        activity.onBackPressed();
        settle();
        assertEquals("Work", title(activity));
        menu(activity, android.R.id.home);
        assertEquals(Arrays.asList("Work"), names(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createsAVaultAndAFolderAndRefusesAnExistingName() {
        VaultActivity activity = launch();
        menu(activity, R.id.action_add_vault);
        answerDialog("Photos");
        // Photos is listed before Work, which it is in alphabetical order.
        assertEquals(Arrays.asList("Photos", "Work"), names(activity));
        menu(activity, R.id.action_add_vault);
        answerDialog("Work");
        // The second "Work" is refused with a toast and leaves the list unchanged.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already exists"));
        assertEquals(Arrays.asList("Photos", "Work"), names(activity));
        tapItem(activity, "Photos");
        menu(activity, R.id.action_new_folder);
        answerDialog("2026");
        assertEquals(Arrays.asList("2026"), names(activity));
        // stat checks that the folder exists in the file system, not only in the list.
        assertEquals(GkvFileSystem.Success, gkv.stat("gkv://vault.example/Photos/2026"));
    }

    @Test
    public void sharedFilesAreUploadedToTheChosenVault() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(localFile("a.txt", "one")), Uri.fromFile(localFile("b.txt", "two"))));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        verifiedUser("sharer@example.com", "2468"); // signed out, as a share from another app usually arrives
        VaultActivity activity = launch(share);
        // The activity could not list vaults while signed out and started SignInActivity. The test
        // builds that activity from the queued intent and signs in with the PIN given to
        // verifiedUser.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        type(signIn, com.dalrivia.goldkeygui.R.id.editPIN, "2468");
        click(signIn, com.dalrivia.goldkeygui.R.id.buttonSignIn);
        assertTrue(signIn.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_prompt).getVisibility());
        Toolbar bottom = (Toolbar) activity.findViewById(R.id.toolbar_bottom);
        // Move here is pressed once before any vault is open, to check the "choose a vault"
        // refusal. After Work is opened, the same button uploads both shared files and finishes
        // the activity.
        bottom.getMenu().performIdentifierAction(R.id.action_move_here, 0);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("choose a vault"));
        tapItem(activity, "Work");
        bottom.getMenu().performIdentifierAction(R.id.action_move_here, 0);
        settle();
        assertTrue(activity.isFinishing());
        // A new activity lists Work. Only the count and the first two names are checked, because
        // the uploaded files get generated names.
        List<String> uploaded = names(launchAt(V));
        assertEquals(4, uploaded.size()); // Sub, notes.txt and the two files, named apart
        assertTrue(uploaded.get(0).endsWith(".txt") && uploaded.get(1).endsWith(".txt"));
    }

    private static VaultActivity launchAt(String path) {
        // The gkvPath extra opens the activity at that folder instead of at the vault list.
        return launch(new Intent(Intent.ACTION_MAIN).putExtra("gkvPath", path));
    }

    @Test
    public void importUploadsThePickedFileHere() throws IOException {
        VaultActivity activity = launchAt(V);
        menu(activity, R.id.action_import);
        // The picker is started for a result through a chooser. receiveResult returns RESULT_OK
        // with the picked file's Uri, as a file picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Uri picked = Uri.fromFile(localFile("report.pdf", "%PDF"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        List<String> names = names(activity);
        // The count is three: Sub, notes.txt and the upload, whose generated name ends in the
        // picked file's .pdf extension.
        assertEquals(3, names.size());
        assertTrue(names.get(0).endsWith(".pdf"));
    }

    @Test
    public void opensATextFileInThePreviewAndDownloadsIt() throws IOException {
        // Downloads are written to the shared Downloads folder, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gkv.copy(localFile("data.qqz", "of no known type").getPath(), V + "data.qqz", false);
        VaultActivity activity = launchAt(V);
        // data.qqz is a file of no known type, and it is downloaded from the context menu without
        // being opened.
        contextMenu(activity, "data.qqz", "Download file");
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, "data.qqz").exists());
        tapItem(activity, "notes.txt");
        assertEquals("hello vault", previewText(activity));
        assertEquals("notes.txt", title(activity));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_download).isVisible());
        // Downloading notes.txt twice keeps the first copy and saves the second as notes-1.txt,
        // with the number put before the extension.
        menu(activity, R.id.action_download);
        menu(activity, R.id.action_download);
        assertEquals("hello vault", new String(Files.readAllBytes(new File(downloads, "notes.txt").toPath()), "UTF-8"));
        assertTrue(new File(downloads, "notes-1.txt").exists());
        assertEquals("Download complete.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAFileAndItsSecureLink() {
        VaultActivity activity = launchAt(V);
        contextMenu(activity, "notes.txt", "Share file");
        Intent send = startedChooserTarget(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content Uri, not a file Uri; VaultHarness clears FileProvider's
        // cached roots so this works with each test's new folders.
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("notes.txt"));
        contextMenu(activity, "notes.txt", "Share secure link");
        // A secure link is the item's gkv path, shared as plain text.
        assertEquals(V + "notes.txt", startedChooserTarget(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSecureLinkToAFileOpensItsFolderAndTheFile() {
        // A VIEW intent with a file's gkv URI opens the file's folder (Work) in the adapter and
        // previews the file at once.
        VaultActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(V + "notes.txt")));
        assertEquals("Work", activity.getGkvItemAdapter().name);
        assertEquals("hello vault", previewText(activity));
        assertEquals("notes.txt", title(activity));
        activity.onBackPressed();
        settle();
        // Back closes the preview and shows the folder listing, instead of finishing the activity.
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Sub", "notes.txt"), names(activity));
    }

    @Test
    public void renamesDeletesAndMovesItems() {
        VaultActivity activity = launchAt(V);
        contextMenu(activity, "notes.txt", "Rename");
        answerDialog("todo.txt");
        assertEquals(Arrays.asList("Sub", "todo.txt"), names(activity));

        contextMenu(activity, "todo.txt", "Move to...");
        // Move to... starts a second VaultActivity to pick the destination. The test launches it
        // from the queued intent, opens Sub there and presses Move here.
        Intent move = shadowOf(activity).getNextStartedActivity();
        VaultActivity chooser = launch(move);
        tapItem(chooser, "Sub");
        ((Toolbar) chooser.findViewById(R.id.toolbar_bottom)).getMenu().performIdentifierAction(R.id.action_move_here, 0);
        settle();
        assertTrue(chooser.isFinishing());
        assertEquals(GkvFileSystem.FileNotFound, gkv.stat(V + "todo.txt"));
        assertEquals(GkvFileSystem.Success, gkv.stat(V + "Sub/todo.txt"));

        activity.onResume();
        settle();
        contextMenu(activity, "Sub", "Delete");
        answerDialog(null);
        assertEquals(new ArrayList<String>(), names(activity));
    }

    @Test
    public void theGridViewIsKeptInTheSettings() {
        VaultActivity activity = launch();
        menu(activity, R.id.action_gridView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
        // A second launch shows the grid again, so the choice was saved outside the activity. The
        // grid-view menu item is hidden while the grid is showing.
        VaultActivity again = launch();
        assertEquals(View.VISIBLE, again.findViewById(R.id.gridView).getVisibility());
        assertFalse(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_gridView).isVisible());
        menu(again, R.id.action_listView);
        assertEquals(View.VISIBLE, again.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void signOutNeedsSignInAgain() {
        VaultActivity activity = launchAt(V);
        menu(activity, R.id.action_sign_out);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertNotNull(signIn);
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // alreadyConnected reports NotConnected after sign-out, so the file system also needs a
        // new sign-in, not just the screen.
        assertEquals(GkvFileSystem.NotConnected, gkv.alreadyConnected(V));
    }

    @Test
    public void fileNamesAndExtensions() {
        // The extension is the text after the last dot; for "/folder.d/README" it is empty because
        // the last path segment has no dot.
        assertEquals("gz", gkvItemAdapter.fileExtension("backup.tar.gz"));
        assertEquals("", gkvItemAdapter.fileExtension("/folder.d/README"));
        String first = gkvItemAdapter.defaultName("jpg");
        assertTrue(first.endsWith(".jpg"));
        // Two calls with the same extension give different names, so uploads made one after
        // another do not clash.
        assertFalse(first.equals(gkvItemAdapter.defaultName("jpg")));
    }
}
