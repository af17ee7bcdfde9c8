/*
 * Starts SignInActivity for portal, vault or web sign-in. Options go in as intent extras, and the
 * caller's callback is stored on a field of the shared GkvFileSystem before the activity starts.
 * The public option flags are read when each method runs, so they must be set beforehand. Vault
 * sign-in first checks the connection on a background task and skips the activity when it is
 * already connected or fails some other way. ShowPrompt is a standalone single-line text input
 * dialog.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GKSignIn {
    /**
     * Default to no cancel, toolbar shown and no hardware token. Each launch copies their current
     * values into the intent.
     */
    public Boolean allowCancel, showToolbar, useHardwareToken;
    public AppCompatActivity _ctx;
    public GkvFileSystem gkv;

    public GKSignIn(AppCompatActivity ctx) {
        allowCancel = false;
        showToolbar = true;
        useHardwareToken = false;
        gkv = GkvFileSystem.sharedInstance(ctx);
        _ctx = ctx;
    }

    public void portalSignIn(String portalSession, final GkvFileSystem.OnPortalSignIn onPortalSignIn) {
        // A portal session is accepted only if it is exactly 12 characters and starts with "02".
        // Otherwise the callback fails synchronously and nothing is launched.
        if (!portalSession.startsWith("02") || portalSession.length() != 12) onPortalSignIn.onFailed(GkvFileSystem.InvalidParameter);
        else {
            Intent intent = new Intent(_ctx, SignInActivity.class);
            // With these flags an existing SignInActivity on top of the stack is reused through
            // onNewIntent rather than stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("portalSession", portalSession);
            intent.putExtra("allowCancel", allowCancel);
            intent.putExtra("showToolbar", showToolbar);
            intent.putExtra("useHardwareToken", useHardwareToken);
            gkv.onPortalSignIn = onPortalSignIn;
            _ctx.startActivity(intent);
        }
    }

    public void vaultSignIn(final String gkvUrl, final GkvFileSystem.OnVaultSignIn onVaultSignIn) {
        gkv.backgroundTask(null, new Runnable() {
            @Override
            public void run() {
                // Zero means already connected, so success is reported without the activity. Any
                // non-zero code clears the download cache. NotConnected opens the activity, and
                // other codes are passed to onFailed.
                long err = gkv.alreadyConnected(gkvUrl);
                if (err != 0) gkv.clearDownloadCache();
                // Callbacks and startActivity are posted to the UI thread because this code runs
                // inside the background task.
                if (err == 0L) _ctx.runOnUiThread(new Runnable() { public void run() { onVaultSignIn.onSuccess(); }});
                else if (err != GkvFileSystem.NotConnected) _ctx.runOnUiThread(new Runnable() { public void run() { onVaultSignIn.onFailed(err); }});
                else _ctx.runOnUiThread(new Runnable() { public void run() {
                    Intent intent = new Intent(_ctx, SignInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("gkvUrl", gkvUrl);
                    intent.putExtra("allowCancel", allowCancel);
                    gkv.onVaultSignIn = onVaultSignIn;
                    _ctx.startActivity(intent);
                }});
            }
        });
    }

    public void webSignIn(String queryUrl, final GkvFileSystem.OnWebSignIn onWebSignIn) {
        Intent intent = new Intent(_ctx, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("webQueryUrl", queryUrl);
        intent.putExtra("allowCancel", allowCancel);
        gkv.onWebSignIn = onWebSignIn;
        _ctx.startActivity(intent);
    }

    public interface OnPromptString { void onDone(String value); }

    /**
     * Both the Done button and the keyboard's done or Enter action call onDone with the current
     * text. Cancel closes the dialog without calling it.
     */
    public static void ShowPrompt(Context parent, String prompt, String startValue, String tip, final OnPromptString onPromptString) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        final EditText edittext = new EditText(parent);
        edittext.setText(startValue);
        edittext.setHint(tip);
        edittext.setSelectAllOnFocus(true);
        edittext.setLayoutParams(layoutParams);
        edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edittext.setSingleLine();
        edittext.requestFocus();
        LinearLayout linearLayout = new LinearLayout(parent);
        linearLayout.addView(edittext);
        linearLayout.setPadding(55, 0, 55, 0);
        AlertDialog.Builder alert = new AlertDialog.Builder(parent);
        alert.setTitle(prompt);
        alert.setNegativeButton("Cancel", null);
        alert.setView(linearLayout);
        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onPromptString.onDone(edittext.getText().toString());
            }
        });
        // The dialog is built before the editor listener is attached so that the listener can
        // close it; keyboard actions bypass the dialog buttons.
        final AlertDialog dlg = alert.create();
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.d("ShowPrompt", "keyEvent " + actionId);
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        onPromptString.onDone(edittext.getText().toString());
                        dlg.cancel();
                        break;
                    // A hardware Enter arrives as an unspecified action with a key event. Acting
                    // only on ACTION_UP makes one press fire once, not on both down and up.
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                        if (keyEvent == null) break;
                        Log.d("ShowPrompt", "keyAction " + keyEvent.getAction());
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            onPromptString.onDone(edittext.getText().toString());
                            dlg.cancel();
                        }
                        break;
                    default:
                        break;
                }
                // Every editor action is reported as handled, including the ones ignored above.
                return true;  // Consumed
            }
        });
        dlg.show();
    }
}
