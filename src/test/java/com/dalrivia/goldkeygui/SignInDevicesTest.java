/*
 * Tests fingerprint and hardware-card sign-in as another app reaches them through
 * GKSignIn.portalSignIn. A plain host activity creates GKSignIn, and the SignInActivity it starts
 * is built through a controller kept in a field, so card taps can be delivered as new intents.
 * Robolectric shadows set up the keyguard, the fingerprint sensor, the permission and the NFC
 * feature, and the stub key-store provider is installed. The fingerprint tests first make a soft
 * token Active on the sign-in server over HTTP through post(), reading the email code from the
 * server's output. Each portal callback appends to results, so its string shows the outcomes in
 * order.
 */
package com.dalrivia.goldkeygui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dalrivia.stubs.AndroidKeyStoreProvider;
import com.dalrivia.stubs.DalriViaCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fingerprint sign-in and hardware-token sign-in through SignInActivity. */
public class SignInDevicesTest extends VaultHarness {
    /**
     * Six-digit PIN used both for the local soft token and for the card taps.
     */
    private static final String PIN = "246810";
    private final List<String> results = new ArrayList<>();  // what the portal callback was told
    /**
     * Controller of the last SignInActivity; its newIntent delivers card taps to the running
     * screen.
     */
    private ActivityController<SignInActivity> controller;

    @Test
    public void fingerprintIsOfferedAfterPinSignInAndThenSignsIn() throws Exception {
        // The PIN sign-in inside enableFingerprint already adds one "signed in"; the successful
        // read that follows then finishes that screen.
        SignInActivity first = enableFingerprint("finger-fay@example.com");
        sensor().authenticationSucceeds();
        settle();
        assertTrue(first.isFinishing());

        // On the next portal sign-in the fingerprint prompt replaces the PIN field, and a
        // successful read adds the second result.
        SignInActivity second = portalSignIn(false);
        assertTrue(shown(second, R.id.linkCancelFingerprint));
        assertFalse(shown(second, R.id.editPIN));
        sensor().authenticationSucceeds();
        settle();
        assertEquals("[signed in, signed in]", results.toString());
        assertTrue(second.isFinishing());
    }

    @Test
    public void wrongFingerAsksAgainAndUsePinFallsBackToThePin() throws Exception {
        enableFingerprint("finger-gil@example.com");
        sensor().authenticationSucceeds();
        settle();

        SignInActivity a = portalSignIn(false);
        // A failed read shows a toast and keeps waiting; results still holds only the earlier
        // sign-in.
        sensor().authenticationFails();
        settle();
        assertEquals("Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.linkCancelFingerprint));
        assertEquals("[signed in]", results.toString());

        // The same link falls back to the PIN here, and the PIN sign-in adds the second result.
        click(a, R.id.linkCancelFingerprint);
        assertTrue(shown(a, R.id.editPIN));
        type(a, R.id.editPIN, PIN);
        click(a, R.id.buttonSignIn);
        assertEquals("[signed in, signed in]", results.toString());
    }

    @Test
    public void maybeLaterKeepsThePinPrompt() throws Exception {
        SignInActivity first = enableFingerprint("finger-hal@example.com");
        // On the first screen the link reads "Maybe Later"; declining finishes that screen, so the
        // next sign-in keeps the PIN prompt.
        assertEquals("Maybe Later", text(first, R.id.linkCancelFingerprint));
        click(first, R.id.linkCancelFingerprint);
        assertTrue(first.isFinishing());

        SignInActivity second = portalSignIn(false);
        assertTrue(shown(second, R.id.editPIN));
        assertFalse(shown(second, R.id.linkCancelFingerprint));
    }

    @Test
    public void hardwareTokenSignsInWhenTheCardIsTapped() {
        // With the PIN typed and no card yet, the tap screen waits and no callback has run.
        SignInActivity a = hardwarePinEntered(PIN);
        assertTrue(shown(a, R.id.linkCancelCardTap));
        assertEquals("[]", results.toString());
        // The tap arrives as a new intent on the running screen and completes the sign-in.
        controller.newIntent(DalriViaCard.tap(PIN));
        settle();
        assertEquals("[signed in]", results.toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void hardwareTokenWithAWrongPinAsksForThePinAgain() {
        // The entered PIN differs from the one the tapped card takes, so the tap ends in an error
        // and a new PIN prompt, with no callback.
        SignInActivity a = hardwarePinEntered("135790");
        controller.newIntent(DalriViaCard.tap(PIN));
        settle();
        assertEquals("Could not sign in: the PIN is incorrect.", takeDialogMessage());
        assertTrue(shown(a, R.id.editPIN));
        assertEquals("[]", results.toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void cancelOnTheTapScreenGoesBackToThePin() {
        SignInActivity a = hardwarePinEntered(PIN);
        click(a, R.id.linkCancelCardTap);
        assertTrue(shown(a, R.id.editPIN));
        controller.newIntent(DalriViaCard.tap(PIN));  // the PIN was not kept
        settle();
        // With no PIN kept after the cancel, the tap only asks for the PIN.
        assertEquals("Please enter your device PIN.", takeDialogMessage());
        assertEquals("[]", results.toString());
    }

    @Test
    public void aHardwareTokenHasNoSoftTokenToDeleteOrChange() {
        SignInActivity a = portalSignIn(true);
        // Deleting a user with a hardware token current shows a dialog with an empty message.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_del_user));
        settle();
        assertEquals("", takeDialogMessage());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_pin));
        settle();
        type(a, R.id.editOldPIN, PIN);
        type(a, R.id.editPIN1, "135790");
        type(a, R.id.editPIN2, "135790");
        // Changing the PIN with a hardware token fails with the soft-token error, and the change
        // form stays open.
        click(a, R.id.buttonChangePin);
        assertTrue(takeDialogMessage().startsWith("Could not change Soft-Token PIN: "));
        assertTrue(shown(a, R.id.editOldPIN));
    }

    // ---- helpers ----

    /** A PIN sign-in with a soft token the server knows, answered "Enable Fingerprint": the sensor waits. */
    private SignInActivity enableFingerprint(String email) throws Exception {
        // Prepares the device for fingerprints: a secure keyguard, one enrolled finger and the
        // permission granted.
        AndroidKeyStoreProvider.install();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        String id = activeServerToken(email);
        // The local token takes the server's id and the shared PIN and becomes current, so the PIN
        // sign-in below uses it.
        gkv().SoftTokenCreate(id, 1, email, PIN, false);
        gkv().setCurrentSoftToken(id);

        SignInActivity a = portalSignIn(false);
        type(a, R.id.editPIN, PIN);
        click(a, R.id.buttonSignIn);
        assertEquals("[signed in]", results.toString());
        // After the PIN sign-in the screen offers fingerprint sign-in; the positive button accepts
        // it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you like to enable fingerprint sign in for this account?",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown(a, R.id.linkCancelFingerprint));
        assertFalse(a.isFinishing());  // the sensor waits for a finger
        return a;
    }

    /** A hardware-token sign-in (GKSignIn.useHardwareToken) with the PIN entered and no card yet. */
    private SignInActivity hardwarePinEntered(String pin) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);  // a phone with an NFC reader
        SignInActivity a = portalSignIn(true);
        assertTrue(shown(a, R.id.editPIN));
        type(a, R.id.editPIN, pin);
        click(a, R.id.buttonSignIn);
        return a;
    }

    /** Opens SignInActivity as GKSignIn.portalSignIn does for an app. */
    private SignInActivity portalSignIn(boolean hardware) {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        GKSignIn gk = new GKSignIn(host);
        // Hashmarker and query path match those post() sends, so the screen talks to the same
        // server pages.
        gk.gkv.appHashmarker = "TEST_HASHMARKER";
        gk.gkv.appQueryPath = "/apps/dalrivia/";
        gk.useHardwareToken = hardware;
        gk.portalSignIn("02A1B2C3D4E5", new GkvFileSystem.OnPortalSignIn() {
            public void onSuccess() { results.add("signed in"); }
            public void onFailed(long error) { results.add("failed " + error); }
        });
        // The intent GKSignIn started from the host is used to build the SignInActivity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private static ShadowFingerprintManager sensor() {
        Context app = RuntimeEnvironment.getApplication();
        // Shadow.extract returns the shadow of the fingerprint manager, through which tests make
        // reads succeed or fail.
        return Shadow.extract((FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    private static String text(SignInActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A soft token issued by the sign-in server for a new account, verified by email: "Active". */
    private static String activeServerToken(String email) throws Exception {
        // Requests a token, creates an account with an empty phone, starts email verification,
        // then checks the mailed code; check-email-verify must answer result=1.
        String id = post("request-soft-token.php", "email", email).get("softtoken");
        post("create-account.php", "softtoken", id, "email", email, "name", "Test User",
                "country_code", "+1", "phone", "");
        post("start-email-verify.php", "softtoken", id, "email", email);
        // Takes the digits after this email's mail line in the server output; find() uses the
        // first match.
        Matcher code = Pattern.compile("MAIL to " + Pattern.quote(email) + ": DalriVia code (\\d+)")
                .matcher(serverOutput.toString("UTF-8"));
        assertTrue(code.find());
        assertEquals("1", post("check-email-verify.php", "softtoken", id, "email", email,
                "UserCode", code.group(1)).get("result"));
        return id;
    }

    private static Map<String, String> post(String page, String... fields) throws Exception {
        // Fields alternate name and value, and only values are URL-encoded. post(p, "email",
        // "a@b") sends "hashmarker=TEST_HASHMARKER&email=a%40b". An odd number of fields throws at
        // fields[i + 1].
        StringBuilder body = new StringBuilder("hashmarker=TEST_HASHMARKER");
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        URL url = new URL(System.getProperty("dalrivia.signin.server") + "/apps/dalrivia/" + page);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // setDoOutput sends the body, which makes the request a POST.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        Map<String, String> reply = new HashMap<>();
        // The reply is read as '&'-separated pairs split at the first '=', so a value may itself
        // contain '='; both parts are decoded.
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("&")) {
            while (s.hasNext()) {
                String[] kv = s.next().split("=", 2);
                reply.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        // Any reply with an Error key fails the test, and the whole reply is shown as the message.
        assertFalse(reply.toString(), reply.containsKey("Error"));
        return reply;
    }
}
