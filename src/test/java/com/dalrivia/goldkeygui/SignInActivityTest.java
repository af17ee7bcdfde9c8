/*
 * Drives the sign-in screens as a user would. A VaultActivity is built, the SignInActivity it
 * starts is taken from its started intents and set up, and fields are then typed and buttons
 * clicked by view id. The harness's sign-in server records each message it sends, so lastCode()
 * reads verification codes back and serverQuery() reads a token's stored state. The fields vault
 * and signIn hold the activity and controller of the latest flow; openVault replaces both, and
 * signOut, vaultList and the pause/resume step act on whatever they hold. The tests cover adding a
 * user, creating an account, verifying by text, call, email or question, wrong codes and PINs, PIN
 * reset and change, deleting and switching users, and portal and web sign-in.
 */
package com.dalrivia.goldkeygui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrivia.goldkeyvault.VaultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-in screens, reached as the app reaches them: from VaultActivity's vault list or a gkv:// link. */
public class SignInActivityTest extends VaultHarness {
    /**
     * The number typed at the phone verification step, which differs from the 5551234567 entered
     * when the account is created.
     */
    private static final String PHONE = "0871234567";
    /**
     * The question text expected at position 1 of the question spinner, which newUser picks when
     * given question 1.
     */
    private static final String PET = "What was the name of your first pet?";

    /**
     * Set by openVault to the last VaultActivity built; its vault list is read to check what a
     * signed-in user sees.
     */
    private VaultActivity vault;
    /**
     * Controller of the last SignInActivity started, kept so that a test can pause and resume the
     * screen.
     */
    private ActivityController<SignInActivity> signIn;

    @Test
    public void firstSignInAddsUserCreatesAccountVerifiesByTextAndShowsVaults() {
        // The vault exists before sign-in, yet the list stays empty until the new user is
        // verified.
        gkv().createVault("gkv://vault.example/Photos");
        SignInActivity s = openVault();
        assertEquals(0, vaultList().getCount());
        assertTrue(shown(s, R.id.add_user_banner));

        addUser(s, "ada@example.com", "1357");
        assertEquals("ada@example.com", text(s, R.id.editEmail));
        // Tapping the EULA text shows the eula string as the message of a dialog.
        click(s, R.id.eula_text);
        assertEquals(s.getString(R.string.eula), takeDialogMessage());
        // Country position 6 is chosen; the code is then expected as a TEXT to +353 with the
        // account's number, whereas position 0 in other tests gives +1.
        createAccount(s, "5551234567", 6, 0, "");
        assertTrue(shown(s, R.id.phoneVerify_button));

        verifyByPhone(s, "TEXT to +353 5551234567: DalriVia code ");
        assertTrue(s.isFinishing());
        assertEquals(1, vaultList().getCount());
        // After verification the list holds exactly the Photos vault created at the start.
        assertEquals("Photos", ((gkvItem) vaultList().getItem(0)).name);
    }

    @Test
    public void addUserAndCreateAccountRefuseBadInput() {
        SignInActivity s = openVault();
        // The action key is pressed on the second PIN field with nothing typed yet; the form must
        // still work for the attempts below.
        pressActionKey(s, R.id.editPIN2);
        addUser(s, "ada.example.com", "1357");
        assertEquals("Please enter a valid email address.", takeDialogMessage());
        // With two PINs, addUser types the first into PIN1 and the last into PIN2, so "1357" and
        // "7531" do not match.
        addUser(s, "bea@example.com", "1357", "7531");
        assertEquals("The PINs you entered are not the same. Please try again.", takeDialogMessage());
        // Neither refused attempt created a token, and the add-user form is still shown.
        assertEquals(0, gkv().SoftTokenList().length);
        assertTrue(shown(s, R.id.buttonAddUser));

        addUser(s, "bea@example.com", "1357");
        // A nine-digit number is refused here, while the ten-digit 5551234567 is accepted
        // elsewhere.
        createAccount(s, "555123456", 0, 0, "");
        assertEquals("Please provide a valid phone number. It will be used for verification.", takeDialogMessage());
        // The action key on the answer field keeps the create-account form on screen.
        pressActionKey(s, R.id.editAnswer);
        assertTrue(shown(s, R.id.buttonCreateAccount));
    }

    @Test
    public void createsAnAccountWhenTheServerSentNoQuestions() throws Exception {
        SignInActivity s = openVault();
        addUser(s, "fin@example.com", "1357");
        // The fragment is swapped in with a null question list, as when the server sends none, so
        // no question spinner is set.
        s.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, CreateAccountFragment.newInstance("fin@example.com", null)).commitNow();
        type(s, R.id.editFullName, "Test User");
        type(s, R.id.editPhoneNumber, "5551234567");
        type(s, R.id.editAnswer, "Rex");
        click(s, R.id.buttonCreateAccount);
        assertTrue(shown(s, R.id.phoneVerify_button));
        // The reply is split on '=' and '&', so index 1 is the value of its first field. For
        // "softtoken=X&..." that gives [softtoken, X, ...], and X is the token id queried next.
        String second = serverQuery("request-soft-token.php", "email=fin@example.com").split("[=&]")[1];
        assertFalse(serverQuery("query-soft-token.php", "softtoken=" + second).contains("QuestionText")); // no question chosen
    }

    @Test
    public void secondTokenVerifiesByEmail() {
        // newUser leaves cal signed in; signing out and adding a second token for the same email
        // then offers verification by email.
        newUser("cal@example.com", "1357", 0, "");
        SignInActivity s = addUserFromMenu("cal@example.com", "2468");
        assertTrue(shown(s, R.id.linkUseEmail));
        click(s, R.id.linkUseEmail);
        click(s, R.id.buttonRequestEmailCode);
        // The code is read from the mail message the server recorded for this address.
        type(s, R.id.editCode, lastCode("MAIL to cal@example.com: DalriVia code "));
        click(s, R.id.buttonCheckCode);
        assertTrue(s.isFinishing());
        assertEquals(0, gkv().alreadyConnected(""));
    }

    @Test
    public void secondTokenVerifiesBySecurityQuestion() {
        newUser("dee@example.com", "1357", 1, "Rex");
        SignInActivity s = addUserFromMenu("dee@example.com", "2468");
        click(s, R.id.linkUseQuestion);
        assertEquals(PET, text(s, R.id.viewQuestion));
        // The answer was set as "Rex" and is typed as "rex", so the check must accept a different
        // case.
        type(s, R.id.editAnswer, "rex");
        pressActionKey(s, R.id.editAnswer);
        click(s, R.id.buttonSendAnswer);
        assertTrue(s.isFinishing());
        assertEquals(0, gkv().alreadyConnected(""));
    }

    @Test
    public void threeWrongCodesLeadToTheRecoveryPage() {
        SignInActivity s = openVault();
        addUser(s, "eve@example.com", "1357");
        createAccount(s, "5551234567", 0, 0, "");
        type(s, R.id.editPhoneNumber, PHONE);
        click(s, R.id.phoneVerify_button);
        // The wrong code is the sent code plus one, wrapped at 1000000 and padded to six digits:
        // "012345" gives "012346", and "999999" gives "000000". It therefore never equals the code
        // that was sent.
        String wrong = String.format("%06d", (Integer.parseInt(lastCode("TEXT to ")) + 1) % 1000000);
        for (int i = 0; i < 3; i++) {
            type(s, R.id.editCode, wrong);
            click(s, R.id.buttonCheckCode);
            assertEquals("The code you entered could not be verified.", takeDialogMessage());
        }
        // the app checks the token's status again when the screen comes back: Recovery Required
        signIn.pause().resume();
        // settle() lets the status check started by resume finish before the recovery button is
        // clicked.
        settle();
        click(s, R.id.buttonAccountRecovery);
        // The recovery button opens a VIEW intent for the recovery page rather than a screen of
        // the app.
        Intent page = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.signin-service.example/recovery/index.php", page.getDataString());
    }

    @Test
    public void signsInWithPinAfterWrongPin() {
        gkv().createVault("gkv://vault.example/Photos");
        newUser("fay@example.com", "1357", 0, "");
        SignInActivity s = signOut();
        // After sign-out the vault list is empty again until the PIN is given.
        assertEquals(0, vaultList().getCount());
        // A wrong PIN shows an error, keeps the PIN prompt and leaves the screen open.
        signInWith(s, "7531");
        assertEquals("Could not sign in: the PIN is incorrect.", takeDialogMessage());
        assertTrue(shown(s, R.id.editPIN));
        assertFalse(s.isFinishing());
        signInWith(s, "1357");
        assertTrue(s.isFinishing());
        assertEquals(1, vaultList().getCount());
    }

    @Test
    public void resetsForgottenPinAfterVerificationByCall() {
        newUser("gus@example.com", "1357", 0, "");
        SignInActivity s = signOut();
        // The forgot-PIN flow takes the new PIN 8642 first and then asks for phone verification.
        click(s, R.id.linkForgotPin);
        type(s, R.id.editPIN1, "8642");
        type(s, R.id.editPIN2, "8642");
        click(s, R.id.buttonResetPin);
        ((RadioButton) s.findViewById(R.id.radioMethodCall)).setChecked(true);
        verifyByPhone(s, "CALL to +1 5551234567: DalriVia code ");
        assertTrue(s.isFinishing());
        assertEquals(0, gkv().alreadyConnected(""));
        // After the reset the old PIN "1357" is refused.
        assertEquals(GkvFileSystem.AccessDenied, gkv().useToken("1357", ""));
    }

    @Test
    public void changesPinAfterWrongOldPin() {
        newUser("hal@example.com", "1357", 0, "");
        SignInActivity s = signOut();
        s.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_pin));
        settle();
        // A wrong old PIN is refused and the change form stays open; the retry with "1357" changes
        // the PIN to 8642, which the sign-in then proves.
        changePin(s, "7531");
        assertEquals("Could not change Soft-Token PIN: the PIN is incorrect.", takeDialogMessage());
        assertTrue(shown(s, R.id.editOldPIN));
        changePin(s, "1357");
        signInWith(s, "8642");
        assertTrue(s.isFinishing());
    }

    @Test
    public void deletesUserHereAndOnServer() throws Exception {
        newUser("ida@example.com", "1357", 0, "");
        SignInActivity s = signOut();
        // The id is read before the delete, since no token remains afterwards to read it from.
        String id = gkv().currentSoftToken().id;
        assertTrue(serverQuery("query-soft-token.php", "softtoken=" + id).contains("Status=Active"));
        s.onOptionsItemSelected(new RoboMenuItem(R.id.action_del_user));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, gkv().SoftTokenList().length);
        assertTrue(shown(s, R.id.add_user_banner));
        // The server now reports the token as not found, with the space encoded as '+'.
        assertTrue(serverQuery("query-soft-token.php", "softtoken=" + id).contains("Status=Token+Not+Found"));
    }

    @Test
    public void switchesUsersWithToolbarSpinner() {
        newUser("jon@example.com", "1357", 0, "");
        SignInActivity s = addUserFromMenu("kim@example.com", "2468");
        // The newly added kim token is current and still needs an account, so the create-account
        // form is shown.
        assertTrue(shown(s, R.id.buttonCreateAccount));
        Spinner users = (Spinner) s.findViewById(R.id.spinnerUsers);
        assertEquals(2, users.getCount());
        assertEquals("kim@example.com", users.getSelectedItem().toString());
        // Choosing position 0 makes jon's token current; since jon is already verified, the PIN
        // prompt appears.
        users.setSelection(0);
        settle();
        assertEquals("jon@example.com", gkv().currentSoftToken().desc);
        assertTrue(shown(s, R.id.editPIN));
        signInWith(s, "1357");
        assertTrue(s.isFinishing());
    }

    @Test
    public void portalSignInFromGkvLink() {
        newUser("lea@example.com", "1357", 0, "");
        signOut();
        // The link's session value is passed on to SignInActivity as the portalSession extra, as
        // the assertion below checks.
        VaultActivity link = Robolectric.buildActivity(VaultActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gkv://vault.example/?session=02A1B2C3D4E5"))).setup().get();
        settle();
        SignInActivity s = startSignIn(link);
        assertEquals("02A1B2C3D4E5", s.getIntent().getStringExtra("portalSession"));
        // The link activity stays open until the sign-in completes and then finishes too, with no
        // toast shown.
        assertFalse(link.isFinishing());
        signInWith(s, "1357");
        assertTrue(s.isFinishing());
        assertTrue(link.isFinishing());
        assertEquals(0, gkv().alreadyConnected(""));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void portalLinkWithBadSessionFailsWithError87() {
        VaultActivity link = Robolectric.buildActivity(VaultActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gkv://vault.example/?session=03A1B2C3D4E5"))).setup().get();
        settle();
        // For this session value no sign-in screen is started; the link activity finishes and
        // shows an error toast instead.
        assertNull(shadowOf(link).getNextStartedActivity());
        assertTrue(link.isFinishing());
        assertEquals("Could not sign in: the parameter is incorrect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webSignInHandsBackTheLocation() {
        newUser("max@example.com", "1357", 0, "");
        final String[] location = {null};
        // Base URL of the sign-in server, taken from a system property.
        String base = System.getProperty("dalrivia.signin.server");
        // webSignIn runs on the VaultActivity left by newUser, and startSignIn then picks up the
        // screen it started. The array receives the location passed to onSuccess, or "canceled".
        new GKSignIn(vault).webSignIn(base + "/websignin/query", new GkvFileSystem.OnWebSignIn() {
            public void onSuccess(String url) { location[0] = url; }
            public void onCanceled() { location[0] = "canceled"; }
        });
        SignInActivity s = startSignIn(vault);
        signInWith(s, "1357");
        assertTrue(s.isFinishing());
        // The location passed in as the assertion message shows the actual value if the prefix
        // does not match.
        assertTrue(location[0], location[0].startsWith(base + "/websignin/session/02"));
    }

    /** The first sign-in of a new user from the vault list; the user is then signed in. */
    private void newUser(String email, String pin, int question, String answer) {
        // Uses country 0 and verification by text, and ends with the user signed in and the screen
        // finishing.
        SignInActivity s = openVault();
        addUser(s, email, pin);
        createAccount(s, "5551234567", 0, question, answer);
        verifyByPhone(s, "TEXT to ");
        assertTrue(s.isFinishing());
    }

    private SignInActivity openVault() {
        // Builds a new VaultActivity and replaces the vault field; settle() lets it start the
        // sign-in screen.
        vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        settle();
        return startSignIn(vault);
    }

    private SignInActivity startSignIn(Activity from) {
        // Takes the next started intent, which must be for SignInActivity, so a later call sees
        // the one after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from that intent, which keeps extras such as portalSession.
        signIn = Robolectric.buildActivity(SignInActivity.class, next).setup();
        settle();
        return signIn.get();
    }

    private android.widget.ListAdapter vaultList() {
        // The list view id comes from the goldkeyvault module's R, not from this package's R.
        return ((ListView) vault.findViewById(com.dalrivia.goldkeyvault.R.id.listView)).getAdapter();
    }

    /**
     * Given one PIN, it is typed into both fields; given two, the first and the last differ for
     * the mismatch test.
     */
    private static void addUser(SignInActivity s, String email, String... pins) {
        type(s, R.id.editEmail, email);
        type(s, R.id.editPIN1, pins[0]);
        type(s, R.id.editPIN2, pins[pins.length - 1]);
        click(s, R.id.buttonAddUser);
    }

    /**
     * Country and question are spinner positions; settle() after selecting them lets the selection
     * handlers run before the text is typed.
     */
    private static void createAccount(SignInActivity s, String phone, int country, int question, String answer) {
        type(s, R.id.editFullName, "Test User");
        ((Spinner) s.findViewById(R.id.spinnerCountryList)).setSelection(country);
        ((Spinner) s.findViewById(R.id.spinnerQuestionList)).setSelection(question);
        settle();
        type(s, R.id.editPhoneNumber, phone);
        type(s, R.id.editAnswer, answer);
        click(s, R.id.buttonCreateAccount);
    }

    /**
     * The sent argument is the start of the message the server records; lastCode reads the code
     * that follows it.
     */
    private static void verifyByPhone(SignInActivity s, String sent) {
        type(s, R.id.editPhoneNumber, PHONE);
        click(s, R.id.phoneVerify_button);
        type(s, R.id.editCode, lastCode(sent));
        click(s, R.id.buttonCheckCode);
    }

    /** The soft keyboard's action key, as some keyboards report it: no action and no key event. */
    private static void pressActionKey(Activity a, int id) {
        ((TextView) a.findViewById(id)).onEditorAction(EditorInfo.IME_NULL);
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs out in the vault list, which opens the sign-in screen again. */
    private SignInActivity signOut() {
        // Signs out through the vault list's menu, which starts the sign-in screen again.
        vault.onOptionsItemSelected(new RoboMenuItem(com.dalrivia.goldkeyvault.R.id.action_sign_out));
        settle();
        SignInActivity s = startSignIn(vault);
        // A known user who has signed out gets the PIN prompt.
        assertTrue(shown(s, R.id.editPIN));
        return s;
    }

    /** Signs out, then adds another token with the menu. */
    private SignInActivity addUserFromMenu(String email, String pin) {
        SignInActivity s = signOut();
        // The add-user menu item brings up the add-user form for a further token.
        s.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_user));
        settle();
        addUser(s, email, pin);
        return s;
    }

    private static void signInWith(SignInActivity s, String pin) {
        type(s, R.id.editPIN, pin);
        click(s, R.id.buttonSignIn);
    }

    /**
     * Always changes the PIN to 8642, typed in both new-PIN fields.
     */
    private static void changePin(SignInActivity s, String oldPin) {
        type(s, R.id.editOldPIN, oldPin);
        type(s, R.id.editPIN1, "8642");
        type(s, R.id.editPIN2, "8642");
        click(s, R.id.buttonChangePin);
    }
}
