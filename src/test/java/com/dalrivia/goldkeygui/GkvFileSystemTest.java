/*
 * Checks the native file-system layer through the GkvFileSystem instance the harness hands out.
 * The tests cover PIN checks on soft tokens and the connection state that follows, which tokens
 * are stored and which one is current after a restart or a delete, transfers that copy or move
 * files between local storage and a vault, and the progress dialog of a failing background task.
 * Each test gets its layer from gkv(), signedIn() or sharedInstance(). The second test calls
 * freshApp() and then gkv() again, so only what the layer stored can carry the tokens across.
 */
package com.dalrivia.goldkeygui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The rules of the native layer that the jobs rest on, through GkvFileSystem as the app creates it. */
public class GkvFileSystemTest extends VaultHarness {
    /**
     * Two soft-token ids in the same dashed form as the hardware entry FF-FF-FF-FF-FF that the
     * list shows later.
     */
    private static final String A = "AA-00-00-00-01", B = "BB-00-00-00-02";

    @Test
    public void thePinGuardsTheTokenAndCanBeChanged() {
        GkvFileSystem gkv = gkv();
        // An empty PIN is refused with InvalidParameter and creates nothing, so the create with
        // "1111" that follows makes the only token.
        assertEquals(GkvFileSystem.InvalidParameter, gkv.SoftTokenCreate(A, 1, "a@example.com", "", false));
        assertEquals(GkvFileSystem.Success, gkv.SoftTokenCreate(A, 1, "a@example.com", "1111", false));
        // A wrong PIN leaves the layer unconnected, as the alreadyConnected check on the next line
        // confirms.
        assertEquals(GkvFileSystem.AccessDenied, gkv.useToken("2222", ""));
        assertEquals(GkvFileSystem.NotConnected, gkv.alreadyConnected("gkv://vault.example/"));
        // A PIN change needs the current PIN. After the change from "1111" to "3333", the old PIN
        // is refused and only the new one connects.
        assertEquals(GkvFileSystem.AccessDenied, gkv.SoftTokenChange(A, "2222", "3333"));
        assertEquals(GkvFileSystem.Success, gkv.SoftTokenChange(A, "1111", "3333"));
        assertEquals(GkvFileSystem.AccessDenied, gkv.useToken("1111", ""));
        assertEquals(GkvFileSystem.Success, gkv.useToken("3333", ""));
        assertEquals(GkvFileSystem.Success, gkv.alreadyConnected("gkv://vault.example/"));
        // NetDisconnect drops the connection that useToken opened, so the same URL reports
        // NotConnected again.
        gkv.NetDisconnect();
        assertEquals(GkvFileSystem.NotConnected, gkv.alreadyConnected("gkv://vault.example/"));
    }

    @Test
    public void tokensAreKeptAndTheCurrentOneFallsBackAfterADelete() throws Exception {
        GkvFileSystem gkv = gkv();
        gkv.SoftTokenCreate(A, 1, "a@example.com", "1111", false);
        gkv.SoftTokenCreate(B, 1, "b@example.com", "2222", false);
        gkv.setCurrentSoftToken(B);
        // The layer is fetched anew after freshApp(), so the current token B and the count of two
        // must come from stored state.
        freshApp();
        gkv = gkv();
        assertEquals(B, gkv.currentSoftToken().id);
        assertEquals(2, gkv.SoftTokenList().length);
        // Switching to hardware adds a third list entry whose id is FF-FF-FF-FF-FF, and
        // currentSoftToken() then reports that entry.
        gkv.setCurrentToHardware();
        assertEquals("FF-FF-FF-FF-FF", gkv.currentSoftToken().id);
        assertEquals(3, gkv.SoftTokenList().length);
        gkv.setCurrentSoftToken(B);
        // Deleting the current token B makes the remaining token A current; deleting A as well
        // leaves no current token, so null is returned.
        gkv.SoftTokenDelete(B);
        assertEquals(A, gkv.currentSoftToken().id);
        gkv.SoftTokenDelete(A);
        assertNull(gkv.currentSoftToken());
    }

    @Test
    public void transfersRefuseAnExistingNameAndMoveOrCopy() throws IOException {
        // signedIn gives a connected layer; the local folder "up" then gets a.txt holding "new" as
        // the upload source.
        GkvFileSystem gkv = signedIn("files@example.com", "1234");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
        local.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(local, "a.txt"));
        out.write("new".getBytes());
        out.close();
        gkv.createVault("gkv://vault.example/V");
        gkv.createFolder("gkv://vault.example/V/Sub");
        String[] names = {"a.txt"};
        // With the last flag false the local file is still there afterwards, so this call copied.
        // The same transfer with true then meets the existing V/a.txt and returns AlreadyExists,
        // while true between two vault folders moves: V/a.txt is gone.
        assertEquals(GkvFileSystem.Success, gkv.transfer(names, local.getPath(), "gkv://vault.example/V", false, false));
        assertEquals(GkvFileSystem.Success, gkv.stat(local.getPath() + "/a.txt"));
        assertEquals(GkvFileSystem.AlreadyExists, gkv.transfer(names, local.getPath(), "gkv://vault.example/V", false, true));
        assertEquals(GkvFileSystem.Success, gkv.transfer(names, "gkv://vault.example/V", "gkv://vault.example/V/Sub", false, true));
        assertEquals(GkvFileSystem.FileNotFound, gkv.stat("gkv://vault.example/V/a.txt"));
        // The cache folder is joined to the name with no separator added, so the copy lands inside
        // that folder only if gkvCacheFolder() ends in one.
        String copy = gkv.gkvCacheFolder() + "a.txt";
        assertEquals(GkvFileSystem.Success, gkv.copy("gkv://vault.example/V/Sub/a.txt", copy, false));
        assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(copy).toPath()));
        // clearDownloadCache removes the file downloaded into the cache folder, so stat on it
        // reports FileNotFound.
        gkv.clearDownloadCache();
        assertEquals(GkvFileSystem.FileNotFound, gkv.stat(copy));
    }

    @Test
    public void aFailingBackgroundTaskStillClosesItsProgress() {
        // Uses sharedInstance with a real activity because backgroundTask shows its progress
        // dialog on that activity.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        GkvFileSystem gkv = GkvFileSystem.sharedInstance(activity);
        assertTrue(gkv.keepGoing());
        // The task throws, yet after settle() the dialog must be closed and keepGoing() must still
        // be true.
        gkv.backgroundTask(activity, new Runnable() { public void run() { throw new IllegalStateException("failed"); } });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle();
        assertFalse(progress.isShowing());
        assertTrue(gkv.keepGoing());
    }
}
