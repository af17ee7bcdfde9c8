/*
 * Runs the sign-in screen for the current soft token or hardware token. It reads its options from
 * the launching intent and takes the sign-in callbacks off the shared GkvFileSystem. It then swaps
 * one fragment at a time into a single container according to the WinState held in backState.
 * checkSoftTokenStatus asks the sign-in server about the current soft token and picks the next
 * prompt: PIN, phone, question or email verification, account creation or recovery. Fragment
 * callbacks post form data through goldIdentityQuery and then recheck the status. onSignIn uses
 * the PIN through gkv.useToken, reports to whichever stored callback is set, and may offer
 * fingerprint enrolment before finishing, while USB attach broadcasts and NFC tag intents feed
 * hardware-token arrival into onHardwareChange.
 */
package com.dalrivia.goldkeygui;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity
        implements GkvFileSystem.OnWaitForAlert, PinPromptFragment.OnFragmentInteractionListener,
        AddUserFragment.OnFragmentInteractionListener, CreateAccountFragment.OnFragmentInteractionListener,
        PhoneVerifyFragment.OnFragmentInteractionListener, PhoneVerify2Fragment.OnFragmentInteractionListener,
        QuestionVerifyFragment.OnFragmentInteractionListener, EmailVerifyFragment.OnFragmentInteractionListener,
        EmailVerify2Fragment.OnFragmentInteractionListener, AccountRecoveryFragment.OnFragmentInteractionListener,
        PinResetFragment.OnFragmentInteractionListener, ChangePinFragment.OnFragmentInteractionListener,
        TapCardFragment.OnFragmentInteractionListener, FingerprintFragment.OnFragmentInteractionListener {
    /**
     * Prompt screens the activity can show. setPromptState maps every value except ST_NONE to a
     * fragment, and backState holds the last one requested, which onBackPressed and onSignIn both
     * consult.
     */
    private enum WinState { ST_NONE, ST_ACTIVE, ST_ADD_USER, ST_CREATE_ACCOUNT, ST_PHONE_VERIFY, ST_PHONE_VERIFY2, ST_QUESTION_VERIFY, ST_EMAIL_VERIFY, ST_EMAIL_VERIFY2, ST_ACCOUNT_RECOVERY, ST_PIN_RESET, ST_CHANGE_PIN, ST_TAP_CARD, ST_FINGERPRINT };

    /**
     * The three sign-in callbacks are moved here from gkv in onCreate. Success is reported in the
     * order web, portal, vault, and cancellation in onDestroy in the order web, vault, portal; in
     * both cases only the first non-null one is told.
     */
    private GkvFileSystem.OnWebSignIn onWebSignIn;
    private GkvFileSystem.OnPortalSignIn onPortalSignIn;
    private GkvFileSystem.OnVaultSignIn onVaultSignIn;
    /**
     * When false, the toolbar stays hidden on every screen; when true, it is hidden only on the
     * add-user and tap-card screens.
     */
    private Boolean showToolbar;
    private Boolean useHardware;
    /**
     * Cleared once a fingerprint sign-in is tried or fails, so that the next ST_ACTIVE shows the
     * PIN prompt instead of the fingerprint screen again.
     */
    private boolean allowFingerprint;
    /**
     * True when the PIN being used came from the fingerprint screen, so that a rejected PIN also
     * wipes the stored fingerprint PIN.
     */
    private boolean usingFingerprint = false;
    private Boolean allowCancel;
    /**
     * State last passed to setPromptState. Setting it to ST_NONE guarantees the next request
     * differs, so the fragment is rebuilt even if that screen is already shown.
     */
    private WinState backState;
    /**
     * Alert handshake with finishWhenReady: 0 means no alert is open, 1 means an alert is open,
     * and 2 means an alert is open and finish was asked for, so waitForAlert(false) finishes the
     * activity.
     */
    private int waitForAlert;
    /**
     * Set when the server reports Active or Blocked. While true, checkSoftTokenStatus skips the
     * server query and goes straight to the PIN prompt.
     */
    private Boolean cur_token_active;
    /**
     * New PIN chosen during a reset. It is held until the server returns a counter, and then used
     * to recreate the local token; an empty string means no reset is pending.
     */
    private String reset_pin;
    /**
     * Security question text from the server; empty when the server offers none, which the verify
     * screens read as "question unavailable".
     */
    private String question;
    /**
     * Question choices for account creation, with a placeholder prompt at index 0; null until the
     * server sends a list.
     */
    private String[] questionList;
    private Boolean canUsePhone;
    private Boolean canUseEmail;
    /**
     * Session passed to gkv.useToken; for web sign-in, getAutoSignInSession replaces it just
     * before the token is used.
     */
    private String portalSession;
    private String webQueryUrl;
    /**
     * Location returned with the web session and handed to onWebSignIn.onSuccess; empty until
     * getAutoSignInSession fills it.
     */
    private String webSessionUrl;
    /**
     * PIN known to be valid after an account was added or a PIN reset finished. The next ST_ACTIVE
     * screen signs in with it once and then clears it.
     */
    private String successfulPIN;
    /**
     * Opaque value taken from any server reply that contains it and sent back with every later
     * goldIdentityQuery request.
     */
    private String EncData;
    /**
     * Value from start-phone-verify, echoed to check-phone-verify; it keeps its previous value if
     * a reply has none.
     */
    private String Trigger;
    private String gkvUrl;
    /**
     * Soft token whose server status was last checked. A change of current token makes
     * checkSoftTokenStatus reset all per-token fields.
     */
    GkvFileSystem.kvSoftToken cur_st;
    private GkvFileSystem gkv;
    /**
     * NFC foreground-dispatch setup built in onCreate and applied in onResume; a null adapter
     * turns off all NFC handling.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;
    private static final String ACTION_USB_PERMISSION = "com.dalrivia.goldkeygui.USB_PERMISSION";
    /**
     * Only USB devices with exactly this vendor id and product id are counted as hardware tokens.
     */
    private static final int DALRIVIA_USB_VID = 6600;
    private static final int DALRIVIA_USB_PID = 18;
    /**
     * Registered only when a hardware token is requested; null means there is nothing to
     * unregister in onDestroy.
     */
    private BroadcastReceiver usbBroadcastReceiver = null;

    /**
     * Clears every per-token field before a different token, or a fresh attempt, is used.
     * waitForAlert is zeroed as well, so a pending finish request is forgotten.
     */
    private void resetTokenStatus() {
        waitForAlert = 0;
        successfulPIN = null;
        cur_token_active = false;
        reset_pin = "";
        question = "";
        questionList = null;
        EncData = null;
        Trigger = "";
        cur_st = null;
        // backState is reset only for soft tokens, so a hardware tap-card screen is not redrawn by
        // a reset, while a soft token's next setPromptState always rebuilds its fragment.
        if (!gkv.currentIsHardware())
            backState = WinState.ST_NONE;
    }

    /**
     * Reads the intent options, claims the callbacks from gkv, sets up the user spinner and the
     * first prompt, and, for hardware tokens, starts USB and NFC listening. gkv must be set before
     * resetTokenStatus, which calls gkv.currentIsHardware.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        gkv = GkvFileSystem.sharedInstance(null);
        // Missing extras fall back as follows: allowCancel false, showToolbar true,
        // useHardwareToken false, allowFingerprint true.
        allowCancel = getIntent().getExtras().getBoolean("allowCancel");
        showToolbar = getIntent().getExtras().getBoolean("showToolbar", true);
        useHardware = getIntent().getExtras().getBoolean("useHardwareToken");
        allowFingerprint = getIntent().getExtras().getBoolean("allowFingerprint", true);
        portalSession = getIntent().getExtras().getString("portalSession");
        webQueryUrl = getIntent().getExtras().getString("webQueryUrl");
        gkvUrl = getIntent().getExtras().getString("gkvUrl");
        webSessionUrl = "";

        resetTokenStatus();
        // The activity takes ownership of the callbacks and nulls them on gkv, so a later sign-in
        // elsewhere cannot fire them a second time.
        onWebSignIn = gkv.onWebSignIn;
        onPortalSignIn = gkv.onPortalSignIn;
        onVaultSignIn = gkv.onVaultSignIn;
        gkv.onWebSignIn = null;
        gkv.onPortalSignIn = null;
        gkv.onVaultSignIn = null;
        if (useHardware)
            gkv.setCurrentToHardware();
        // Fingerprint is allowed only if both the caller permits it and the device supports it.
        if (allowFingerprint)
            allowFingerprint = FingerprintFragment.isFingerprintSupported(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.sign_in_toolbar);
        setSupportActionBar(myToolbar);

        final Spinner sp = (Spinner) findViewById(R.id.spinnerUsers);
        // Choosing a different user in the spinner switches gkv's current soft token on gkv's
        // background task, then rechecks that token's status with busy display.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                final GkvFileSystem.kvSoftToken newSt = (GkvFileSystem.kvSoftToken) parent.getItemAtPosition(pos);
                if (newSt != null) {
                    gkv.backgroundTask(null, new Runnable() {
                        public void run() {
                            GkvFileSystem.kvSoftToken oldSt = gkv.currentSoftToken();
                            // updateUserSpinner selects the current token itself, which fires this
                            // listener; the id comparison makes that selection a no-op.
                            if (oldSt != null && !oldSt.id.equals(newSt.id)) {
                                Log.d("Spinner", "changing soft-token from " + oldSt.desc + " -> " + newSt.desc);
                                // A hardware PIN waiting for a card belongs to the previous token,
                                // so it is dropped.
                                gkv.hardwarePin = null;
                                gkv.setCurrentSoftToken(newSt.id);
                                // When either side of the switch has the id FF-FF-FF-FF-FF,
                                // backState is forced to ST_NONE so that the ST_ACTIVE prompt is
                                // rebuilt, and PinPromptFragment gets a fresh currentIsHardware
                                // flag.
                                if (oldSt.id.equals("FF-FF-FF-FF-FF") || newSt.id.equals("FF-FF-FF-FF-FF")) {
                                    backState = WinState.ST_NONE;
                                    setPromptState(WinState.ST_ACTIVE);
                                }
                                checkSoftTokenStatus(true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("Spinner", "onNothingSelected");
            }
        });
        updateUserSpinner();

        // May turn into ST_FINGERPRINT inside setPromptState when a stored fingerprint PIN exists.
        setPromptState(WinState.ST_ACTIVE);
        if (useHardware) {
            try {
                // usbTokens starts empty before the first scan, so a token that is already plugged
                // in moves the count from 0 upward and counts as an arrival.
                gkv.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                gkv.usbTokens = new ArrayList<>();
                updateUsbTokenList();
                // Only attach events are handled; a detached device is noticed only when a later
                // scan runs.
                usbBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                            updateUsbTokenList();
                    }
                };
                IntentFilter usbFilter = new IntentFilter();
                usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                registerReceiver(usbBroadcastReceiver, usbFilter);
            } catch (Exception e) {
                usbBroadcastReceiver = null;
                Log.w("goldkeygui", "No USB event support");
            }
            try {
                nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                assert(nfcAdapter != null);
                // The pending intent targets this activity with SINGLE_TOP, so a tapped tag comes
                // back through onNewIntent instead of starting a new instance.
                nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                ndef.addDataType("*/*");
                intentFiltersArray = new IntentFilter[]{ndef};
                // Dispatch catches tag-discovered intents of any MIME type and tags that expose
                // IsoDep.
                techListsArray = new String[][]{new String[]{IsoDep.class.getName()}};
            } catch (Exception e) {
                nfcAdapter = null;
                Log.w("goldkeygui", "No NFC support");
            }
        }
    }

    /**
     * Reacts only to arrivals while a hardware token is current. Without a PIN kept from an
     * earlier attempt it just asks for one; with a kept PIN it retries sign-in straight away.
     */
    public void onHardwareChange(boolean arrival) {
        if (!gkv.currentIsHardware() || !arrival)
            return;
        if (gkv.hardwarePin == null)
            new AlertDialog.Builder(this).setTitle("PIN Required").setMessage("Please enter your device PIN.").show();
        else {
            // backState changes synchronously inside setPromptState, so ST_TAP_CARD is already set
            // when onSignIn's background task checks that a sign-in screen is showing.
            setPromptState(WinState.ST_TAP_CARD);
            onSignIn(gkv.hardwarePin);
        }
    }

    /**
     * Rebuilds gkv.usbTokens from the attached devices and compares counts. For example, going
     * from 0 to 1 reports an arrival, going from 1 to 0 reports a removal that onHardwareChange
     * ignores, and an equal count reports nothing even if the devices changed.
     */
    private void updateUsbTokenList() {
        try {
            List<UsbDevice> usbTokens = new ArrayList<>();
            HashMap<String, UsbDevice> deviceList = gkv.usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            int oldTokenCnt = gkv.usbTokens.size();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (device.getVendorId() == DALRIVIA_USB_VID && device.getProductId() == DALRIVIA_USB_PID)
                    usbTokens.add(device);
            }
            gkv.usbTokens = usbTokens;
            if (oldTokenCnt != gkv.usbTokens.size())
                onHardwareChange(oldTokenCnt < gkv.usbTokens.size());
        } catch(Exception e) {
            Log.w("goldkeygui", "No USB host support");
            gkv.usbTokens = new ArrayList<>();
        }
    }

    /**
     * Foreground dispatch is turned off while paused, matching the enable in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Rechecks the token without busy display on every resume, for example after returning from
     * the recovery page in the browser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, intentFiltersArray, techListsArray);
        checkSoftTokenStatus(false);
    }

    /**
     * A callback still set here means sign-in never succeeded, because onSignIn clears them on
     * success; the first non-null one is told the user cancelled.
     */
    @Override
    protected void onDestroy() {
        if (onWebSignIn != null)
            onWebSignIn.onCanceled();
        else if (onVaultSignIn != null)
            onVaultSignIn.onFailed(GkvFileSystem.CancelledByUser);
        else if (onPortalSignIn != null)
            onPortalSignIn.onFailed(GkvFileSystem.CancelledByUser);
        onWebSignIn = null;
        onPortalSignIn = null;
        onVaultSignIn = null;
        // The receiver is registered only in onCreate's hardware path, so the null check matches
        // that registration.
        if (usbBroadcastReceiver != null)
            unregisterReceiver(usbBroadcastReceiver);
        usbBroadcastReceiver = null;
        super.onDestroy();
    }

    /**
     * A tag delivered by foreground dispatch is wrapped as IsoDep, stored on gkv for the token
     * code to use, and treated as a hardware arrival.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
            NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
            NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            gkv.nfcCard = IsoDep.get(tag);
            onHardwareChange(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sign_in_menu, menu);
        return true;
    }

    /**
     * Delete is offered only when a soft token is known; with cur_st null the item falls through
     * to the superclass and returns its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_user)
            setPromptState(WinState.ST_ADD_USER);
        else if (id == R.id.action_reset_pin)
            setPromptState(WinState.ST_PIN_RESET);
        else if (id == R.id.action_change_pin)
            setPromptState(WinState.ST_CHANGE_PIN);
        else if (id == R.id.action_del_user && cur_st != null) {
            // Confirmation comes first; only the Delete button calls deleteCurrentUser.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("You are about to delete the Soft-Token for " + cur_st.desc + ".");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteCurrentUser();
                }
            }).setNegativeButton("Cancel", null).show();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Finishes now unless an alert is open; in that case it records the request as 2 so that
     * waitForAlert(false) finishes the activity once the alert closes.
     */
    private void finishWhenReady() {
        if (waitForAlert == 0)
            finish();
        else
            waitForAlert = 2;
    }

    /**
     * From add-user, PIN reset, PIN change or tap-card, it drops any waiting hardware PIN and
     * returns to the PIN prompt when a token exists, or stays on add-user when none does.
     * Second-step verify screens go back to their first step, and every other screen closes the
     * activity only when the caller allowed cancel.
     */
    @Override
    public void onBackPressed() {
        switch (backState) {
        case ST_ADD_USER:
        case ST_PIN_RESET:
        case ST_CHANGE_PIN:
        case ST_TAP_CARD:
            gkv.hardwarePin = null;
            if (cur_st != null || gkv.currentIsHardware()) {
                setPromptState(WinState.ST_ACTIVE);
                checkSoftTokenStatus(true);
            } else
                setPromptState(WinState.ST_ADD_USER);
            break;
        case ST_EMAIL_VERIFY2:
            setPromptState(WinState.ST_EMAIL_VERIFY);
            break;
        case ST_PHONE_VERIFY2:
            setPromptState(WinState.ST_PHONE_VERIFY);
            break;
        default:
            if (allowCancel)
                finishWhenReady();
            break;
        }
    }

    /**
     * Called by gkv around alerts. For example, true with 0 gives 1; false with 2 finishes; false
     * with 0 or 1 gives 0. true while already 1 or 2 leaves the value unchanged, so a request to
     * finish is not lost.
     */
    public void waitForAlert(Boolean wait) {
        if (wait && waitForAlert == 0)
            waitForAlert = 1;
        else
        if (!wait) {
            if (waitForAlert == 2)
                finish();
            else
                waitForAlert = 0;
        }
    }

    /**
     * Reads the current token and the token list on gkv's background task, then on the UI thread
     * installs a new adapter and selects the entry whose id matches the current token.
     */
    private void updateUserSpinner() {
       final SignInActivity activity = this;
       gkv.backgroundTask(null, new Runnable() {
            public void run() {
                final GkvFileSystem.kvSoftToken current = gkv.currentSoftToken();
                final GkvFileSystem.kvSoftToken[] tokens = gkv.SoftTokenList();
                runOnUiThread(new Runnable() {
                    public void run() {
                        final Spinner sp = (Spinner) findViewById(R.id.spinnerUsers);
                        sp.setAdapter(new ArrayAdapter(activity, R.layout.spinner_item_user, tokens));
                        for (int x = 0; x < tokens.length; x++) {
                            if (tokens[x].id.equals(current.id)) {
                                sp.setSelection(x);
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server to remove the token, but a failure there is only logged. The local token is
     * deleted either way, and the recheck then moves to whichever token gkv makes current, or to
     * add-user.
     */
    private void deleteCurrentUser() {
        backgroundTask(new Runnable() {
            public void run() {
                try {
                    List<String> mustHave = Arrays.asList("result");
                    HashMap postData = new HashMap<String, String>() {{
                        // The server expects the id without dashes, so "AB-CD" is sent as "ABCD".
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("email", cur_st.desc);
                    }};
                    goldIdentityQuery("remove-soft-token.php", postData, mustHave);
                } catch(RuntimeException e) {
                    Log.d("deleteCurrentUser", e.getMessage());
                }
                gkv.SoftTokenDelete(cur_st.id);
                checkSoftTokenStatus(true);
            }
        });
    }

    /**
     * ST_ACTIVE becomes ST_FINGERPRINT when fingerprint is allowed, the token is soft, and a
     * non-empty fingerprint PIN is stored. An empty array, stored by "No Thanks", counts as no
     * fingerprint. The screen is redrawn only when the state changes; backState updates on the
     * caller's thread, while the fragment swap is posted to the UI thread.
     */
    private void setPromptState(WinState st) {
        final byte[] encPin = gkv.getFingerprintPin(false);
        if (st == WinState.ST_ACTIVE && allowFingerprint && !gkv.currentIsHardware() && encPin != null && encPin.length != 0)
            st = WinState.ST_FINGERPRINT;
        if (backState != st) {
            backState = st;
            final WinState uiState = st;
            final SignInActivity activity = this;
            runOnUiThread(new Runnable() { public void run() {
                Log.d("setPromptState", "state " + String.valueOf(uiState));
                Fragment frag;
                final FragmentManager fm = getSupportFragmentManager();
                switch (uiState) {
                case ST_ACTIVE:
                    PinPromptFragment pinPrompt = PinPromptFragment.newInstance(!gkv.currentIsHardware());
                    pinPrompt.onAttach((Context) activity);
                    frag = pinPrompt;
                    // A PIN known to be valid is used once, as the prompt appears, to sign in
                    // automatically; clearing it stops a second attempt on the next redraw.
                    if (successfulPIN != null)
                        onSignIn(successfulPIN);
                    successfulPIN = null;
                    break;
                case ST_FINGERPRINT:
                    FingerprintFragment fingerprintFragment = FingerprintFragment.newInstance(null);
                    fingerprintFragment.onAttach((Context) activity);
                    frag = fingerprintFragment;
                    break;
                case ST_ADD_USER:
                    // Entering add-user, PIN reset or PIN change drops any pending automatic
                    // sign-in PIN.
                    successfulPIN = null;
                    AddUserFragment addUser = AddUserFragment.newInstance();
                    addUser.onAttach((Context) activity);
                    frag = addUser;
                    break;
                case ST_CREATE_ACCOUNT:
                    // questionList is still null here if the server sent no parseable question
                    // list.
                    CreateAccountFragment createAccount = CreateAccountFragment.newInstance(cur_st.desc, questionList);
                    createAccount.onAttach((Context) activity);
                    frag = createAccount;
                    break;
                case ST_PHONE_VERIFY:
                    // The phone screen starts with "+1" and an empty number; the flags say whether
                    // the question and email alternatives can be offered.
                    PhoneVerifyFragment phoneVerify = PhoneVerifyFragment.newInstance("+1", "", !question.isEmpty(), canUseEmail);
                    phoneVerify.onAttach((Context) activity);
                    frag =phoneVerify;
                    break;
                case ST_PHONE_VERIFY2:
                    PhoneVerify2Fragment phoneVerify2 = PhoneVerify2Fragment.newInstance();
                    phoneVerify2.onAttach((Context) activity);
                    frag = phoneVerify2;
                    break;
                case ST_QUESTION_VERIFY:
                    QuestionVerifyFragment questionVerify = QuestionVerifyFragment.newInstance(question, canUsePhone, canUseEmail);
                    questionVerify.onAttach((Context) activity);
                    frag = questionVerify;
                    break;
                case ST_EMAIL_VERIFY:
                    EmailVerifyFragment emailVerify = EmailVerifyFragment.newInstance(cur_st.desc, canUsePhone, !question.isEmpty());
                    emailVerify.onAttach((Context) activity);
                    frag = emailVerify;
                    break;
                case ST_EMAIL_VERIFY2:
                    EmailVerify2Fragment emailVerify2 = EmailVerify2Fragment.newInstance(cur_st.desc);
                    emailVerify2.onAttach((Context) activity);
                    frag = emailVerify2;
                    break;
                case ST_PIN_RESET:
                    successfulPIN = null;
                    PinResetFragment pinResetFragment = PinResetFragment.newInstance();
                    pinResetFragment.onAttach((Context) activity);
                    frag = pinResetFragment;
                    break;
                case ST_CHANGE_PIN:
                    successfulPIN = null;
                    ChangePinFragment changePinFragment = ChangePinFragment.newInstance();
                    changePinFragment.onAttach((Context) activity);
                    frag = changePinFragment;
                    break;
                case ST_ACCOUNT_RECOVERY:
                    AccountRecoveryFragment accRecovery = AccountRecoveryFragment.newInstance();
                    accRecovery.onAttach((Context) activity);
                    frag = accRecovery;
                    break;
                case ST_TAP_CARD:
                    TapCardFragment tapAccessCardFragment = TapCardFragment.newInstance();
                    tapAccessCardFragment.onAttach((Context) activity);
                    frag = tapAccessCardFragment;
                    break;
                // ST_NONE and any unmatched state leave the UI as it was, even though backState
                // has already been set to it.
                default:
                    Log.d("setPromptState", "Unknown state " + String.valueOf(uiState));
                    return;
                }
                TextView addUserBar = (TextView) findViewById(R.id.add_user_banner);
                Toolbar signInBar = (Toolbar) findViewById(R.id.sign_in_toolbar);
                // The add-user screen shows its own banner in place of the toolbar.
                if (uiState == WinState.ST_ADD_USER) {
                    addUserBar.setVisibility(View.VISIBLE);
                    signInBar.setVisibility(View.GONE);
                } else {
                    addUserBar.setVisibility(View.GONE);
                    if (!showToolbar || (uiState == WinState.ST_TAP_CARD))
                        signInBar.setVisibility(View.GONE);
                    else
                        signInBar.setVisibility(View.VISIBLE);
                }
                // The spinner is rebuilt on every screen change, so added or deleted tokens show
                // up.
                updateUserSpinner();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.frame_container, frag);
                ft.commit();
            } });
        }
    }

    /**
     * Runs only for soft tokens; with a hardware token it does nothing. It decides the next screen
     * from the server's Status. Busy checks show request errors, while silent ones, from onResume
     * and after a failed sign-in, drop them quietly.
     */
    private void checkSoftTokenStatus(final Boolean showBusy) {
        if (!gkv.currentIsHardware()) {
            final Runnable tokenCheck = new Runnable() {
                public void run() {
                    Log.d("checkSoftTokenStatus","starting");
                    GkvFileSystem.kvSoftToken st = gkv.currentSoftToken();
                    // If the current token changed since the last check, the previous token's
                    // verification and reset state is thrown away before the new one is examined.
                    if (cur_st != null && (st == null || !cur_st.id.equals(st.id)))
                        resetTokenStatus();
                    cur_st = st;
                    // With no token at all, the add-user screen appears only when gkv's current
                    // host is default-host.example; otherwise the screen is left as it is.
                    if (cur_st == null) {
                        Log.d("checkSoftTokenStatus","no soft-token found");
                        if (gkv.currentHost().equalsIgnoreCase("default-host.example"))
                            setPromptState(WinState.ST_ADD_USER);
                        return;
                    }
                    if (cur_token_active) {
                        Log.d("checkSoftTokenStatus","already active");
                        setPromptState(WinState.ST_ACTIVE);
                        return;
                    }
                    // Tokens from any other host are not queried and go straight to the PIN
                    // prompt.
                    if (!gkv.currentHost().equalsIgnoreCase("default-host.example")) {
                        Log.d("checkSoftTokenStatus", "not from default server");
                        setPromptState(WinState.ST_ACTIVE);
                        return;
                    }
                    HashMap<String, String> dict;
                    try {
                        List<String> mustHave = Arrays.asList("Status");
                        // ResetPIN=1 is added while a PIN reset is waiting, so the reply can carry
                        // the counter needed to rebuild the token.
                        HashMap postData = new HashMap<String, String>() {{
                            put("softtoken", cur_st.id.replace("-", ""));
                            put("v", "2");
                            if (!reset_pin.isEmpty())
                                put("ResetPIN", "1");
                        }};
                        dict = goldIdentityQuery("query-soft-token.php", postData, mustHave);
                    } catch(RuntimeException e) {
                        Log.d("checkSoftTokenStatus", e.getMessage());
                        if (showBusy)
                            gkv.MessageBox(e.getMessage());
                        return;
                    }
                    String status = dict.get("Status");
                    // The reply is dropped if the user switched tokens while the request was in
                    // flight.
                    if (!cur_st.id.equals(gkv.currentSoftToken().id))
                        return;
                    cur_token_active = status.equals("Active") || status.equals("Blocked");
                    if (status.equals("Active")) {
                        // The counter is hex, so "1a" becomes 26. The token is recreated with the
                        // new PIN, and on success that PIN is kept for automatic sign-in on the
                        // prompt shown next.
                        if (!reset_pin.isEmpty() && dict.containsKey("cnt")) {
                            Long cnt = Long.parseLong(dict.get("cnt"), 16);
                            if (gkv.ReportErr("reset Soft-Token PIN", gkv.SoftTokenCreate(cur_st.id, cnt, cur_st.desc, reset_pin, true)) == 0) {
                                Log.d("checkSoftTokenStatus", "PIN reset completed");
                                successfulPIN = reset_pin;
                                reset_pin = "";
                            }
                        }
                        setPromptState(WinState.ST_ACTIVE);
                    } else if (status.equals("Blocked")) {
                        setPromptState(WinState.ST_ACTIVE);
                    } else if (status.equals("Token Not Found")) {
                        gkv.MessageBox("The Soft-Token for " + cur_st.desc + " no longer exists on the server.");
                        gkv.SoftTokenDelete(cur_st.id);
                        checkSoftTokenStatus(true);
                    } else if (status.equals("Verification Required") || status.equals("Additional Verification Required") || status.equals("Phone Verification Required")) {
                        String PhoneTest = dict.get("PhoneTest");
                        String EmailTest = dict.get("EmailTest");
                        String Question = dict.get("QuestionText");
                        canUsePhone = (PhoneTest != null && PhoneTest.equals("1")) || status.equals("Phone Verification Required");
                        canUseEmail = EmailTest != null && EmailTest.equals("1");
                        question = Question != null && !Question.isEmpty() ? Question : "";
                        if (canUsePhone)
                            setPromptState(WinState.ST_PHONE_VERIFY);
                        else if (!question.isEmpty())
                            setPromptState(WinState.ST_QUESTION_VERIFY);
                        else if (canUseEmail)
                            setPromptState(WinState.ST_EMAIL_VERIFY);
                        else
                            setPromptState(WinState.ST_ACCOUNT_RECOVERY);
                    } else if (status.equals("Account Creation Required")) {
                        try {
                            JSONArray jArray = new JSONArray(dict.get("QuestionList"));
                            questionList = new String[jArray.length() + 1];
                            questionList[0] = "Choose a Security Question (recommended)";
                            for (int i = 1; i < questionList.length; ++i)
                                questionList[i] = jArray.optString(i - 1);
                        } catch(Exception e) {
                            Log.d("checkSoftTokenStatus", "no questions from server");
                        }
                        setPromptState(WinState.ST_CREATE_ACCOUNT);
                    } else if (status.equals("Recovery Required"))
                        setPromptState(WinState.ST_ACCOUNT_RECOVERY);
                }
            };
            // The busy variant goes through this activity's backgroundTask, started from the UI
            // thread with the activity passed in; the silent variant passes null to
            // gkv.backgroundTask.
            if (showBusy)
                runOnUiThread(new Runnable() { public void run() { backgroundTask(tokenCheck); } });
            else
                gkv.backgroundTask(null, tokenCheck);
        }
    }

    /**
     * Posts a form to appQueryPath plus page and returns the decoded reply. It adds hashmarker and
     * any saved EncData to the caller's map, so that map is changed. Every failure comes out as a
     * RuntimeException whose message is meant for display, which callers pass to gkv.MessageBox.
     */
    private HashMap<String, String> goldIdentityQuery(String page, HashMap<String, String> dict, List<String> expectKeys) {
        if (gkv.appHashmarker.isEmpty())
            throw new RuntimeException("You must set GKSignIn.appHashmarker");
        dict.put("hashmarker", gkv.appHashmarker);
        if (EncData != null)
            dict.put("EncData", EncData);
        if (gkv.appQueryPath.isEmpty())
            throw new RuntimeException("You must set GKSignIn.appQueryPath");
        String s = gkv.appQueryPath + page;
        HashMap<String, String> map;
        try {
            // The server base is read from a system property, with a fixed fallback host, and the
            // path is appended to it. Any transport or decoding error is replaced by one generic
            // message.
            map = decodePostResult(sendPost(System.getProperty("dalrivia.signin.server", "https://www.signin-service.example") + s, getPostDataString(dict)));
        } catch(Exception e) {
            Log.d("goldIdentityQuery", "exception " + e);
            throw new RuntimeException("There was an error while communicating with the server.");
        }
        // An Error key is raised as the exception message, except when Status is "Token Not
        // Found", which checkSoftTokenStatus handles itself.
        if (map.containsKey("Error") && (!map.containsKey("Status") || !map.get("Status").equals("Token Not Found")))
            throw new RuntimeException(map.get("Error"));
        // Every key the caller requires must be present; for example, query-soft-token.php must
        // return Status.
        for (int i = 0; i < expectKeys.size(); ++i)
            if (!map.containsKey(expectKeys.get(i)))
                throw new RuntimeException("An unexpected response was received from the server.");
        // The newest EncData from the server replaces the stored one and is sent with the next
        // request.
        if (map.containsKey("EncData"))
            EncData = map.get("EncData");
        return map;
    }

    /**
     * Sends postData as a UTF-8 form body with 15-second connect and read timeouts, and joins the
     * response lines with no separator. The non-200 exception thrown inside is caught by the outer
     * catch, so callers always get the generic communication message.
     */
    private String sendPost(String targetURL, String postData) {
        try {
            URL url = new URL(targetURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            Log.d("sendPost", "TO: " + targetURL);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);

            writer.flush();
            writer.close();
            os.close();

            String response = "";
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            } else
                throw new RuntimeException("The server connection timed out. Please check your connectivity and try again later.");
            Log.d("sendPost", "GOT: " + response.length() + " chars");
            return response;
        } catch (Exception e) {
            Log.d("sendPost", "exception " + e);
            throw new RuntimeException("There was an error while communicating with the server.");
        }
    }

    /**
     * Encodes each pair with URLEncoder in HashMap iteration order, so the field order is not
     * fixed. For example, {"a":"x y"} becomes "a=x+y".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Splits on "&" and then at the first "=", so a value may itself contain "=". For example,
     * "Status=Active&cnt=1f" gives Status=Active and cnt=1f; a repeated key keeps its last value.
     */
    private HashMap<String, String> decodePostResult(String query) throws UnsupportedEncodingException {
        HashMap<String, String> query_pairs = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    /**
     * Posts an empty body to webQueryUrl and expects a JSON array whose first object has SID and
     * SSLOCATION. Both fields are blanked first, so an empty array or a missing value leaves them
     * empty and throws the generic communication error.
     */
    private void getAutoSignInSession() {
        String response = sendPost((webQueryUrl != null) ? webQueryUrl : "", "");
        portalSession = "";
        webSessionUrl = "";
        try {
            JSONArray json = new JSONArray(response);
            if (json.length() > 0) {
                JSONObject jsonObj = json.getJSONObject(0);
                portalSession = jsonObj.getString("SID");
                webSessionUrl = jsonObj.getString("SSLOCATION");
            }
        } catch (JSONException e) {
            Log.d("decodeJsonResult", e.toString());
            throw new RuntimeException("There was an error while communicating with the server.");
        }
        if (webSessionUrl == null || webSessionUrl.isEmpty() || portalSession == null || portalSession.isEmpty())
            throw new RuntimeException("There was an error while communicating with the server.");
    }

    /**
     * Runs the work through gkv with this activity passed in; the plain gkv.backgroundTask calls
     * elsewhere pass null.
     */
    private void backgroundTask(Runnable runnable) {
        gkv.backgroundTask(this, runnable);
    }

    private String androidDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Uses the Bluetooth adapter's name when it can be read. When getDefaultAdapter returns null,
     * the call throws a NullPointerException, and the manufacturer-plus-model string is used
     * instead.
     */
    private String androidDeviceName() {
        String name;
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            name = myDevice.getName();
        } catch(RuntimeException e) {
            Log.d("androidDeviceName", e.toString());
            name = androidDeviceModel();
        }
        return name;
    }

    /**
     * "Enable" shows the fingerprint fragment with this PIN directly, not through setPromptState,
     * so backState is unchanged; the fragment then reports back through onFingerprintEnabled. "No
     * Thanks" stores an empty array, which stops this offer from appearing again, since the offer
     * needs a null stored PIN, and which setPromptState does not treat as usable.
     */
    private void askToEnableFingerprint(final String pin) {
        final SignInActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("Would you like to enable fingerprint sign in for this account?");
        builder.setPositiveButton("Enable Fingerprint", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toolbar toolbar = (Toolbar)findViewById(R.id.sign_in_toolbar);
                toolbar.setVisibility(View.GONE);
                FragmentManager fm = getSupportFragmentManager();
                FingerprintFragment fingerprintFragment = FingerprintFragment.newInstance(pin);
                fingerprintFragment.onAttach((Context) activity);
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.frame_container, fingerprintFragment);
                ft.commit();
            }
        }).setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                gkv.setFingerprintPin(new byte[0], false);
                finishWhenReady();
            }
        }).show();
    }

    /**
     * An empty PIN only reopens the fingerprint screen, when fingerprint is not already in use,
     * the token is soft, the device supports it and a stored PIN exists. A non-empty PIN starts a
     * sign-in attempt in the background.
     */
    @Override
    public void onSignIn(final String pin) {
        if (pin.isEmpty()) {
            if (!usingFingerprint && !gkv.currentIsHardware() && FingerprintFragment.isFingerprintSupported(this)) {
                if (gkv.getFingerprintPin(false) != null) {
                    allowFingerprint = true;
                    setPromptState(WinState.ST_ACTIVE);
                }
            }
        } else {
            // The waiting hardware PIN is cleared before each try and set again only if the card
            // is still missing.
            gkv.hardwarePin = null;
            backgroundTask(new Runnable() {
                public void run() {
                    Log.d("SignInActivity", "onSignIn");
                    // The attempt is dropped if the user has already moved off every sign-in
                    // screen.
                    if (backState != WinState.ST_ACTIVE && backState != WinState.ST_TAP_CARD && backState != WinState.ST_FINGERPRINT)
                        return;
                    // Web sign-in needs a fresh session before the token is used; if the session
                    // cannot be fetched, the message is shown and the attempt stops.
                    if (onWebSignIn != null) {
                        try {
                            getAutoSignInSession();
                        } catch (RuntimeException e) {
                            gkv.MessageBox(e.getMessage());
                            return;
                        }
                    }
                    long err = gkv.useToken(pin, (portalSession != null) ? portalSession : "");
                    if (err == 0) {
                        // For vault sign-in, the connection to gkvUrl is checked here in the
                        // background, so that the UI runnable only reports the result.
                        final long vaultErr = (onVaultSignIn != null) ? gkv.alreadyConnected(gkvUrl) : 0;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (onWebSignIn != null)
                                    onWebSignIn.onSuccess(webSessionUrl);
                                else if (onPortalSignIn != null)
                                    onPortalSignIn.onSuccess();
                                else if (onVaultSignIn != null) {
                                    if (vaultErr == 0)
                                        onVaultSignIn.onSuccess();
                                    else
                                        onVaultSignIn.onFailed(vaultErr);
                                }
                                // Clearing the callbacks keeps onDestroy from reporting a cancel
                                // after a success.
                                onWebSignIn = null;
                                onVaultSignIn = null;
                                onPortalSignIn = null;
                                // Enrolment is offered only when fingerprint is allowed and the
                                // user has never answered the offer, that is, the stored PIN is
                                // null.
                                if (allowFingerprint && gkv.getFingerprintPin(false) == null)
                                    askToEnableFingerprint(pin);
                                else
                                    finishWhenReady();
                            }
                        });
                    } else if (err == GkvFileSystem.FileNotFound && gkv.currentIsHardware()) {
                        // the hardware token is not present yet; keep the PIN until a card is tapped
                        gkv.hardwarePin = pin;
                        setPromptState(WinState.ST_TAP_CARD);
                    } else {
                        // After any other failure, the tap-card screen goes back to the PIN prompt
                        // before the error is reported.
                        if (backState == WinState.ST_TAP_CARD)
                            setPromptState(WinState.ST_ACTIVE);
                        gkv.ReportErr("sign in", err);
                        // Connection and timeout errors keep all state so the user can retry. Any
                        // other error discards a fingerprint PIN that was just used, resets the
                        // token state and rechecks silently, in case the server now wants
                        // verification.
                        if (err != GkvFileSystem.NotConnected && err != GkvFileSystem.ServerTimeout) {
                            if (usingFingerprint)
                                gkv.setFingerprintPin(null, false);
                            resetTokenStatus();
                            checkSoftTokenStatus(false);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onForgotPin() {
        setPromptState(WinState.ST_PIN_RESET);
    }

    /**
     * Builds a comma-separated list of the descriptions of existing tokens that contain "@". For
     * example, "a@x", "card" and "b@y" give "a@x,b@y". It then asks the server for a new token id
     * and a hex counter, and creates the token locally with the given PIN.
     */
    @Override
    public void onAddUser(final String email, final String pin) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onAddUser: email=" + email);
                try {
                    String ExistingEmails = "";
                    GkvFileSystem.kvSoftToken tokens[] = gkv.SoftTokenList();
                    for (int x=0;x<tokens.length;++x) {
                        if (tokens[x].desc.contains("@")) {
                            if (!ExistingEmails.isEmpty())
                                ExistingEmails += ",";
                            ExistingEmails += tokens[x].desc;
                        }
                    }
                    final String emails = ExistingEmails;
                    List<String> mustHave = Arrays.asList("softtoken", "cnt");
                    HashMap postData = new HashMap<String, String>() {{
                        put("email", email);
                        put("device", androidDeviceModel());
                        put("device_name", androidDeviceName());
                        put("ExistingEmails", emails);
                        put("PINHint", String.valueOf(gkv.SoftTokenGetPinHint(pin)));
                    }};
                    HashMap<String, String> dict = goldIdentityQuery("request-soft-token.php", postData, mustHave);
                    Long cnt = Long.parseLong(dict.get("cnt"), 16);
                    String id = dict.get("softtoken");
                    if (gkv.ReportErr("create Soft-Token", gkv.SoftTokenCreate(id, cnt, email, pin, false)) == 0) {
                        gkv.setCurrentSoftToken(id);
                        // resetTokenStatus clears successfulPIN, so the PIN is kept only after the
                        // reset. cur_st is set before the check so that the check does not treat
                        // the new token as a switch and reset again.
                        resetTokenStatus();
                        cur_st = gkv.currentSoftToken();
                        successfulPIN = pin;
                        checkSoftTokenStatus(true);
                    }
                } catch(RuntimeException e) {
                    gkv.MessageBox("Failed to create a Soft-Token. " + e.getMessage());
                }
            }
        });
    }

    /**
     * The question and answer are sent only when an answer was typed. Only a result of "1"
     * rechecks status; any other result leaves the screen unchanged without a message.
     */
    @Override
    public void onCreateAccount(final String fullName, final String email, final String countryCode, final String phoneNumber, final String question, final String answer) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onCreateAccount");
                try {
                    List<String> mustHave = Arrays.asList("result");
                    HashMap postData = new HashMap<String, String>() {{
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("name", fullName);
                        put("email", email);
                        put("country_code", countryCode);
                        put("phone", phoneNumber);
                        if (answer.length() > 0) {
                            put("question", question);
                            put("answer", answer);
                        }
                    }};
                    HashMap<String, String> dict = goldIdentityQuery("create-account.php", postData, mustHave);
                    if (dict.get("result").equals("1"))
                        checkSoftTokenStatus(true);
                } catch(RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * VerifyMethod is "2" for SMS and "1" otherwise. The reply must carry EncData, which
     * goldIdentityQuery saves for the check step that follows.
     */
    @Override
    public void onRequestPhoneCode(final String countryCode, final String phoneNumber, final Boolean sendSMS) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onRequestPhoneCode");
                try {
                    List<String> mustHave = Arrays.asList("EncData");
                    HashMap postData = new HashMap<String, String>() {{
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("v", "1");
                        put("Phone", phoneNumber);
                        put("country_code", countryCode);
                        put("VerifyMethod", sendSMS ? "2" : "1");
                    }};
                    HashMap<String, String> dict = goldIdentityQuery("start-phone-verify.php", postData, mustHave);
                    if (dict.containsKey("Trigger"))
                        Trigger = dict.get("Trigger");
                    setPromptState(WinState.ST_PHONE_VERIFY2);
                } catch(RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * The code must come back with result "1". If the reply also names this token, without dashes,
     * and carries a counter while a reset is waiting, the PIN reset is completed here in the same
     * way as in checkSoftTokenStatus.
     */
    @Override
    public void onCheckPhoneCode(final String code) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onCheckPhoneCode");
                try {
                    List<String> mustHave = Arrays.asList("result");
                    HashMap postData = new HashMap<String, String>() {{
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("UserCode", code);
                        put("Trigger", Trigger);
                    }};
                    HashMap<String, String> dict = goldIdentityQuery("check-phone-verify.php", postData, mustHave);
                    if (!dict.get("result").equals("1"))
                        throw new RuntimeException("The code you entered could not be verified.");
                    if (dict.containsKey("softtoken") && dict.get("softtoken").equals(cur_st.id.replace("-", "")) && dict.containsKey("cnt") && !reset_pin.isEmpty()) {
                        Long cnt = Long.parseLong(dict.get("cnt"), 16);
                        if (gkv.ReportErr("reset Soft-Token PIN", gkv.SoftTokenCreate(cur_st.id, cnt, cur_st.desc, reset_pin, true)) == 0) {
                            successfulPIN = reset_pin;
                            reset_pin = "";
                        }
                    }
                    checkSoftTokenStatus(true);
                } catch(RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the server to send a code to the token's email address; the EncData it returns is saved
     * for check-email-verify.
     */
    @Override
    public void onRequestEmailCode() {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onRequestEmailCode");
                try {
                    List<String> mustHave = Arrays.asList("EncData");
                    HashMap postData = new HashMap<String, String>() {{
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("email", cur_st.desc);
                    }};
                    goldIdentityQuery("start-email-verify.php", postData, mustHave);
                    setPromptState(WinState.ST_EMAIL_VERIFY2);
                } catch(RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Any result other than "1" is shown as a failed code; success rechecks status, and the check
     * picks the next step.
     */
    @Override
    public void onCheckEmailCode(final String code) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onCheckEmailCode");
                try {
                    List<String> mustHave = Arrays.asList("result");
                    HashMap postData = new HashMap<String, String>() {{
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("UserCode", code);
                        put("email", cur_st.desc);
                    }};
                    HashMap<String, String> dict = goldIdentityQuery("check-email-verify.php", postData, mustHave);
                    if (!dict.get("result").equals("1"))
                        throw new RuntimeException("The code you entered could not be verified.");
                    checkSoftTokenStatus(true);
                } catch(RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the answer for the token's account; success rechecks status, and any other result
     * shows a validation message.
     */
    @Override
    public void onAnswerQuestion(final String answer) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onAnswerQuestion");
                try {
                    List<String> mustHave = Arrays.asList("result");
                    HashMap postData = new HashMap<String, String>() {{
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("Answer", answer);
                        put("email", cur_st.desc);
                    }};
                    HashMap<String, String> dict = goldIdentityQuery("check-user-answer.php", postData, mustHave);
                    if (!dict.get("result").equals("1"))
                        throw new RuntimeException("The answer you entered could not be validated.");
                    checkSoftTokenStatus(true);
                } catch(RuntimeException e) {
                    gkv.MessageBox(e.getMessage());
                }
            }
        });
    }

    /**
     * Opens the recovery page in a browser, showing a toast when no app can handle it; onResume
     * rechecks status when the user comes back.
     */
    @Override
    public void onLaunchAccountRecovery() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.signin-service.example/recovery/index.php"));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app was found to open the link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These three handlers let the verify screens switch to another allowed method.
     */
    @Override
    public void onToPhoneVerify() {
        setPromptState(WinState.ST_PHONE_VERIFY);
    }

    @Override
    public void onToQuestionVerify() {
        setPromptState(WinState.ST_QUESTION_VERIFY);
    }

    @Override
    public void onToEmailVerify() {
        setPromptState(WinState.ST_EMAIL_VERIFY);
    }

    /**
     * Starts a server-side PIN reset and sends the session counter as hex; for example, 255 is
     * sent as "ff". The local token is left as it is: reset_pin is saved and cur_token_active is
     * cleared, so the next check queries with ResetPIN=1 and either completes the reset or asks
     * for verification.
     */
    @Override
    public void onPinReset(final String pin) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onPinReset");
                try {
                    List<String> mustHave = Arrays.asList("EncData");
                    HashMap postData = new HashMap<String, String>() {{
                        put("email", cur_st.desc);
                        put("softtoken", cur_st.id.replace("-", ""));
                        put("cnt", Integer.toHexString(cur_st.sessionCnt));
                        put("PINHint", String.valueOf(gkv.SoftTokenGetPinHint(pin)));
                        put("device", androidDeviceModel());
                        put("device_name", androidDeviceName());
                    }};
                    goldIdentityQuery("initiate-reset-pin.php", postData, mustHave);
                    reset_pin = pin;
                    cur_token_active = false;
                    checkSoftTokenStatus(true);
                } catch(RuntimeException e) {
                    gkv.MessageBox("Failed to reset PIN. " + e.getMessage());
                }
            }
        });
    }

    /**
     * Changes the PIN locally only; with no current token it reports NotSupported, and on success
     * it returns to the PIN prompt.
     */
    @Override
    public void onChangePin(final String oldPin, final String newPin) {
        backgroundTask(new Runnable() {
            public void run() {
                Log.d("SignInActivity", "onChangePin");
                if (gkv.ReportErr("change Soft-Token PIN", (cur_st == null) ? GkvFileSystem.NotSupported : gkv.SoftTokenChange(cur_st.id, oldPin, newPin)) == 0)
                    setPromptState(WinState.ST_ACTIVE);
            }});
    }

    /**
     * Cancelling the tap behaves like Back from ST_TAP_CARD, so the waiting hardware PIN is
     * dropped.
     */
    @Override
    public void onCancelCardTap() {
        onBackPressed();
    }

    /**
     * Finishes whether or not enrolment succeeded, because sign-in has already been reported.
     */
    @Override
    public void onFingerprintEnabled(boolean success) {
        finishWhenReady();
    }

    /**
     * Turning off allowFingerprint keeps a failed attempt from reopening the fingerprint screen
     * and skips the enrolment offer; usingFingerprint makes a rejected PIN clear the stored one.
     */
    @Override
    public void onFingerprintSignIn(String pin) {
        allowFingerprint = false;
        usingFingerprint = true;
        onSignIn(pin);
    }

    /**
     * Falls back to the PIN prompt, which cannot turn into the fingerprint screen now that
     * allowFingerprint is false.
     */
    @Override
    public void onFingerprintFailed() {
        allowFingerprint = false;
        usingFingerprint = false;
        setPromptState(WinState.ST_ACTIVE);
    }
}
