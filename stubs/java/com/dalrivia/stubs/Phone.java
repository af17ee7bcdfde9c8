/*
 * Drives the app's activities inside Robolectric and answers for the system from standard input.
 * Unlike Android, it keeps one plain stack of activity instances, and it only prints activities of
 * other packages instead of starting them.
 */
package com.dalrivia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.dalrivia.goldkeygui.GkvFileSystem;
import com.dalrivia.goldkeygui.gkvItem;
import com.dalrivia.goldkeyvault.VaultActivity;

import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.regex.*;

/**
 * Stands in for the phone that DalriVia Vault runs on, Robolectric being its Android host: the launcher
 * (MAIN/LAUNCHER; a gkv:// link as ACTION_VIEW; files as ACTION_SEND / SEND_MULTIPLE), the activity stack
 * (activities the app starts come to the front, finished ones go and the one below resumes), the other apps
 * (a viewer and a share target are installed; what another app, a chooser or a browser would show is
 * printed), the file picker, the permission prompt, the fingerprint sensor, an NFC card, and a finger and
 * an eye: commands on standard input, one a line (`help`). Not a test: nothing in surefire runs it.
 * Arguments: [gkv://vault.example/... | FILE...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    public static void main(String[] args) {
        System.getProperties().put("phone.args", args); // run() runs in Robolectric's class loader
        Result r = new JUnitCore().run(Phone.class);
        for (Failure f : r.getFailures()) say(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    static final String HELP = "show              texts with view ids, menus, dialogs; a PNG under target/\n"
        + "tap SEL           tap a view (SEL: id name, text, hint, description) or a list entry\n"
        + "type SEL TEXT     type into a field\n"
        + "spinner SEL ENTRY pick a spinner entry (index or text)\n"
        + "item ENTRY        tap a list/grid item (index or name)\n"
        + "long ENTRY [PICK] long-press a list/grid item [and pick a context-menu entry]\n"
        + "menu TITLE        tap a toolbar menu item\n"
        + "back | grant | deny | pick FILE... (answers the file picker)\n"
        + "fingerprint-setup | finger good|bad | tap-card PIN (a DalriVia NFC card)\n"
        + "launch [ARG...]   start the app again | help | quit\n"
        + "{code} in a command: the last code the sign-in server sent (text, call or mail)";
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    Intent picker;
    Activity pickerFrom, askedBy;
    ShadowActivity.PermissionsRequest asked, lastAsked;
    int toasts, shots;
    volatile String code = "";

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            ComponentName c = new ComponentName("com.example.viewer", "com.example.viewer." + action);
            IntentFilter f = new IntentFilter(action, "*/*");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme("file");
            f.addDataScheme("content");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        PrintStream server = new PrintStream(System.out, true) { // the phone also keeps the last code it got
            public void println(String line) {
                Matcher m = Pattern.compile("DalriVia code (\\d+)").matcher(line);
                if (m.find()) code = m.group(1);
                super.println("[server] " + line);
            }
        };
        System.setProperty("dalrivia.signin.server", new SignInServer(server).start());
        launch((String[]) System.getProperties().get("phone.args"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            List<String> w = new ArrayList<>();
            Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line = line.replace("{code}", code));
            while (m.find()) w.add(m.group(1) != null ? m.group(1) : m.group(2));
            if (w.isEmpty() || w.get(0).startsWith("#")) continue;
            say("> " + line.trim());
            try {
                command(w.get(0), w.subList(1, w.size()));
                settle();
            } catch (Exception e) {
                say("! " + e);
            }
        }
    }

    void launch(String[] args) throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (args.length > 0 && args[0].startsWith("gkv:")) i = new Intent(Intent.ACTION_VIEW, Uri.parse(args[0]));
        else if (args.length > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String a : args) uris.add(uri(a));
            String type = URLConnection.guessContentTypeFromName(args[0]);
            i = new Intent(args.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType(type == null || args.length > 1 ? "*/*" : type);
            if (args.length == 1) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        start(i.setComponent(new ComponentName(app, VaultActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no app on the screen (launch)");
        return stack.get(stack.size() - 1).get();
    }

    void start(Intent i) throws Exception {
        String name = i.getComponent().getClassName();
        say("[phone] opens " + name.replaceAll(".*\\.", "") + " (" + describe(i).trim() + ")");
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) prev.pause();
        // Each start pushes a new instance. Intent flags and launch modes such as
        // FLAG_ACTIVITY_CLEAR_TOP or singleTop are not applied, as Android would apply them.
        stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), i).setup());
        if (prev != null) prev.stop();
    }

    /** Runs the background tasks and the main looper, following the app's activities, until all is quiet. */
    void settle() throws Exception {
        Field f = GkvFileSystem.class.getDeclaredField("taskQueue");
        f.setAccessible(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 3; ) {
            ((ExecutorService) f.get(null)).submit(() -> { }).get();
            quiet = main.isIdle() ? quiet + 1 : 0;
            main.idleFor(Duration.ofMillis(20));
            if (follow()) quiet = 0;
        }
        if (ShadowToast.shownToastCount() > toasts) say("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    boolean follow() throws Exception {
        boolean moved = false;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; moved = true) {
            Intent i = r.intent, inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) continue; // see below
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                start(i);
                continue;
            }
            boolean getContent = inner != null && Intent.ACTION_GET_CONTENT.equals(inner.getAction());
            // Activities of other apps are only described, never started, so no result comes back
            // for them, except the file picker's result through pick.
            say("[phone shows] " + describe(i) + (getContent ? "  (answer: pick FILE...)" : ""));
            if (getContent) { picker = i; pickerFrom = top(); }
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> c = stack.get(k);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = k == stack.size() - 1;
            stack.remove(k);
            say("[phone] closes " + c.get().getClass().getSimpleName());
            if (wasTop) c.pause();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            c.stop().destroy();
            if (stack.isEmpty()) say("[phone] home screen (launch starts the app)");
            moved = true;
        }
        ShadowActivity.PermissionsRequest p = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        if (p != null && p != lastAsked) {
            lastAsked = asked = p;
            askedBy = top();
            say("[phone asks] allow " + String.join(", ", p.requestedPermissions) + "?  (grant / deny)");
        }
        return moved;
    }

    static Uri uri(String path) {
        return Uri.fromFile(new File(path).getAbsoluteFile());
    }

    static void say(Object o) {
        System.out.println(o);
    }

    static String describe(Intent i) {
        StringBuilder s = new StringBuilder(i.getAction() == null ? "" : i.getAction().replace("android.intent.action.", ""));
        if (i.getData() != null) s.append(" ").append(i.getData());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        Bundle b = i.getExtras();
        if (b != null) for (String k : b.keySet()) {
            Object v = b.get(k);
            s.append(" ").append(k.replace("android.intent.extra.", "")).append("=").append(v instanceof Intent ? "{" + describe((Intent) v) + "}" : v);
        }
        return s.toString();
    }

    List<Dialog> dialogs() {
        List<Dialog> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && !l.contains(d)) l.add(d);
        return l;
    }

    /** The shown views of each window, the topmost first. */
    List<List<View>> windows() {
        List<List<View>> l = new ArrayList<>();
        List<Dialog> d = dialogs();
        for (int k = d.size() - 1; k >= 0; k--) l.add(views(d.get(k).getWindow().getDecorView(), new ArrayList<>()));
        l.add(views(top().getWindow().getDecorView(), new ArrayList<>()));
        return l;
    }

    static List<View> views(View v, List<View> out) {
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) views(((ViewGroup) v).getChildAt(k), out);
        return out;
    }

    /** The first shown view of that kind that SEL names (id name, text, hint, description). */
    <T extends View> T find(String sel, Class<T> kind) {
        for (List<View> w : windows())
            for (View v : w)
                if (kind.isInstance(v) && (sel.equals(idName(v)) || sel.equalsIgnoreCase(String.valueOf(v.getContentDescription()))
                        || v instanceof TextView && (sel.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                                                     || sel.equalsIgnoreCase(String.valueOf(((TextView) v).getHint())))))
                    return kind.cast(v);
        throw new IllegalArgumentException("not on the screen: " + sel);
    }

    void item(String entry, boolean longPress) {
        for (List<View> w : windows())
            for (View v : w) {
                if (!(v instanceof AdapterView) || v instanceof Spinner) continue;
                AdapterView<?> l = (AdapterView<?>) v;
                int k = index(l, entry);
                if (k < 0 || k >= l.getCount()) continue;
                View child = l.getChildAt(k - l.getFirstVisiblePosition());
                if (!longPress) l.performItemClick(child, k, l.getItemIdAtPosition(k));
                else if (child != null) child.performLongClick();
                else continue;
                return;
            }
        throw new IllegalArgumentException("not on the screen: " + entry);
    }

    static int index(AdapterView<?> v, String entry) {
        if (entry.matches("\\d+")) return Integer.parseInt(entry);
        for (int k = 0; k < v.getCount(); k++) if (label(v.getItemAtPosition(k)).trim().equalsIgnoreCase(entry)) return k;
        for (int k = 0; k < v.getCount(); k++) if (label(v.getItemAtPosition(k)).toLowerCase().contains(entry.toLowerCase())) return k;
        return -1;
    }

    static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    static String label(Object o) {
        return o instanceof gkvItem ? ((gkvItem) o).name : String.valueOf(o);
    }

    /** The shown items of a toolbar's menu (the options menu, or the bottom toolbar's). */
    static List<MenuItem> menu(View v) {
        List<MenuItem> l = new ArrayList<>();
        Menu m = v instanceof Toolbar ? ((Toolbar) v).getMenu() : null;
        for (int k = 0; m != null && k < m.size(); k++) if (m.getItem(k).isVisible()) l.add(m.getItem(k));
        return l;
    }

    ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    void command(String c, List<String> a) throws Exception {
        switch (c) {
        case "help": say(HELP); break;
        case "show": show(); break;
        case "launch": launch(a.toArray(new String[0])); break;
        case "tap":
            try {
                View v = find(a.get(0), View.class);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                // performClick runs the click listener even on a disabled view, which a real touch
                // on the screen would not.
                v.performClick();
            } catch (IllegalArgumentException e) {
                item(a.get(0), false);
            }
            break;
        // Puts the whole text in at once with no key events, unlike typing on a keyboard.
        case "type": find(a.get(0), EditText.class).setText(a.get(1)); break;
        case "spinner": {
            Spinner s = find(a.get(0), Spinner.class);
            int k = index(s, a.get(1));
            if (k < 0) throw new IllegalArgumentException("no entry " + a.get(1));
            s.setSelection(k);
            break;
        }
        case "item": item(a.get(0), false); break;
        case "long":
            item(a.get(0), true);
            if (a.size() > 1) { settle(); item(a.get(1), false); }
            break;
        case "menu":
            for (View v : windows().get(windows().size() - 1))
                for (MenuItem it : menu(v))
                    if (a.get(0).equalsIgnoreCase(it.getTitle().toString())) {
                        ((Toolbar) v).getMenu().performIdentifierAction(it.getItemId(), 0);
                        return;
                    }
            throw new IllegalArgumentException("no menu item " + a.get(0));
        case "back":
            if (dialogs().isEmpty()) top().onBackPressed(); else dialogs().get(dialogs().size() - 1).onBackPressed();
            break;
        case "pick": {
            if (picker == null) throw new IllegalStateException("no file picker is open");
            Intent r = new Intent();
            for (String p : a) {
                Uri u = uri(p);
                if (a.size() == 1) r.setData(u);
                else if (r.getClipData() == null) r.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(u)));
                else r.getClipData().addItem(new ClipData.Item(u));
            }
            shadowOf(pickerFrom).receiveResult(picker, Activity.RESULT_OK, r);
            picker = null;
            break;
        }
        case "grant": case "deny": {
            if (asked == null) throw new IllegalStateException("no permission was asked for");
            int[] g = new int[asked.requestedPermissions.length];
            Arrays.fill(g, c.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (c.equals("grant")) shadowOf(app).grantPermissions(asked.requestedPermissions);
            // Calls the activity directly with the same answer for every requested permission,
            // where Android's prompt lets the user answer each permission group on its own.
            askedBy.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, g);
            asked = null;
            break;
        }
        case "fingerprint-setup":
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
            sensor().setHasEnrolledFingerprints(true);
            sensor().setDefaultFingerprints(1);
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            break;
        case "finger":
            if (a.get(0).equals("good")) sensor().authenticationSucceeds(); else sensor().authenticationFails();
            break;
        case "tap-card": stack.get(stack.size() - 1).newIntent(DalriViaCard.tap(a.get(0))); break;
        default: throw new IllegalArgumentException("unknown command (help)");
        }
    }

    void show() throws Exception {
        View decor = top().getWindow().getDecorView();
        say("== " + top().getClass().getSimpleName());
        dump(decor);
        Bitmap bm = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            View w = d.getWindow().getDecorView();
            say("== dialog");
            dump(w);
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((bm.getWidth() - w.getWidth()) / 2f, (bm.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/phone-" + (++shots) + ".png");
        try (OutputStream o = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        say("  (picture: " + png.getPath() + ")");
    }

    static void dump(View root) {
        for (View v : views(root, new ArrayList<>())) {
            String at = "  " + (idName(v).isEmpty() ? "" : idName(v) + ": "), t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            if (v instanceof Spinner) {
                say(at + "spinner <" + label(((Spinner) v).getSelectedItem()) + "> (" + ((Spinner) v).getCount() + " entries)");
            } else if (v instanceof AdapterView) {
                AdapterView<?> l = (AdapterView<?>) v;
                say(at + (l.getCount() == 0 ? "empty list" : "list"));
                for (int k = 0; k < l.getCount(); k++) say("    [" + k + "] " + label(l.getItemAtPosition(k)));
            } else if (v instanceof EditText) {
                say(at + "field \"" + t + "\"" + (((TextView) v).getHint() == null ? "" : " (" + ((TextView) v).getHint() + ")"));
            } else if (!t.isEmpty()) {
                say(at + (v instanceof Checkable ? (((Checkable) v).isChecked() ? "(x) " : "( ) ") + t
                        : v instanceof Button ? "[" + t + "]" : t.replace("\n", "\n    ")));
            } else if (v.getContentDescription() != null) {
                say(at + "<" + v.getContentDescription() + ">");
            } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && !idName(v).isEmpty()) {
                Drawable d = ((ImageView) v).getDrawable();
                say(at + "image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
            }
            if (!menu(v).isEmpty()) say(at + "menu: " + menu(v).stream().map(MenuItem::getTitle).collect(Collectors.joining(" | ")));
        }
    }
}
