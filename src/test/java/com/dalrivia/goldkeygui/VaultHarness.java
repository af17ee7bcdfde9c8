package com.dalrivia.goldkeygui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalrivia.stubs.SignInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

/** What the tests share: a fresh GkvFileSystem, the sign-in server stand-in, and waiting until the app is quiet. */
@RunWith(RobolectricTestRunner.class)
public abstract class VaultHarness {
    /**
     * One buffer for the whole run, appended to by every test. lastCode therefore reads only the
     * newest line.
     */
    protected static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private static SignInServer server;

    @Before
    public void freshApp() throws Exception {
        // The server starts once per JVM, and its address is published as a system property.
        if (server == null) {
            server = new SignInServer(new PrintStream(serverOutput, true));
            System.setProperty("dalrivia.signin.server", server.start());
        }
        // Clearing the shared instance makes sharedInstance build a new one, which reads stored
        // state again.
        Field instance = GkvFileSystem.class.getDeclaredField("global_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps its roots per authority for the process; each test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The app's file system, as the app creates it. */
    protected static GkvFileSystem gkv() {
        return GkvFileSystem.sharedInstance(Robolectric.setupActivity(AppCompatActivity.class));
    }

    /** A soft token stored and signed in, so no sign-in screen is needed. */
    protected static GkvFileSystem signedIn(String email, String pin) {
        GkvFileSystem gkv = gkv();
        gkv.SoftTokenCreate("0A-0B-0C-0D-0E", 1, email, pin, false);
        gkv.setCurrentSoftToken("0A-0B-0C-0D-0E");
        gkv.useToken(pin, "");
        return gkv;
    }

    /** A soft token that the sign-in server issued and verified by text, stored and current, not signed in. */
    protected static GkvFileSystem verifiedUser(String email, String pin) throws Exception {
        // Splitting "softtoken=X&…" on "=" and "&" puts the id X at index 1.
        String id = serverQuery("request-soft-token.php", "email=" + email).split("[=&]")[1];
        serverQuery("create-account.php", "softtoken=" + id + "&email=" + email + "&phone=5551234567");
        serverQuery("start-phone-verify.php", "softtoken=" + id);
        // The code comes from the text line that start-phone-verify just wrote.
        serverQuery("check-phone-verify.php", "softtoken=" + id + "&UserCode=" + lastCode("TEXT to "));
        GkvFileSystem gkv = gkv();
        gkv.SoftTokenCreate(id, 1, email, pin, false);
        gkv.setCurrentSoftToken(id);
        return gkv;
    }

    /** The server's answer to a page, asked as the app asks. */
    protected static String serverQuery(String page, String form) throws Exception {
        URL url = new URL(System.getProperty("dalrivia.signin.server") + "/apps/dalrivia/" + page);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("hashmarker=test&" + form).getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // "\\A" reads the whole reply as one token. An empty reply throws
            // NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The code in the server's newest line, which must start with the given text. */
    protected static String lastCode(String start) {
        // Trimmed first, so a trailing newline leaves no empty last line.
        String[] lines = serverOutput.toString().trim().split("\n");
        String last = lines[lines.length - 1].trim();
        assertTrue(last, last.startsWith(start));
        // "… DalriVia code 123456" gives "123456". A line shorter than six characters throws.
        return last.substring(last.length() - 6);
    }

    /** Runs the background tasks and the main looper until both are quiet. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Stops after three passes in a row that find the main looper idle. Work posted meanwhile
        // resets the count.
        for (int quiet = 0; quiet < 3; ) {
            try {
                // Waiting on an empty task returns once taskQueue has reached it.
                GkvFileSystem.taskQueue.submit(new Runnable() { public void run() { } }).get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // isIdle is read before idle(), so the count only grows when nothing was waiting.
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idle();
        }
    }

    /** A viewer for any file and a share target, as a phone has. */
    protected static void installViewerApps() {
        // Both file and content schemes with any MIME type, so either kind of URI the app builds
        // resolves.
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer." + action);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("file");
            filter.addDataScheme("content");
            try {
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException(e);
            }
            // The activity is registered before its filter is added.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The message of the newest dialog (or "" when none is showing), dismissing it. */
    protected static String takeDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one already dismissed, gives "".
        if (dialog == null || !dialog.isShowing())
            return "";
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Dismissed and settled, so a later dialog becomes the latest.
        dialog.dismiss();
        settle();
        return message == null ? "" : message.getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also needs every parent visible, so a view in a hidden container counts as not
        // shown.
        return view != null && view.isShown();
    }
}
