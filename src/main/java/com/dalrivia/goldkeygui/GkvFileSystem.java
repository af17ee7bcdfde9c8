/*
 * Bridges Java to the native library "native-lib" and keeps one shared instance per process. The
 * constructor starts the native layer and then searches the files folders of the known packages
 * for an existing soft token; the package where one is found becomes tokenInPackage and that
 * folder becomes the native home folder. backgroundTask runs work on a single worker thread behind
 * a progress dialog. updateProgress*, MessageBox and the task's completion all read or clear the
 * shared backgroundActivity and backgroundProgress fields. Fingerprint PIN/IV bytes are kept in
 * the SharedPreferences of tokenInPackage, under a key built from the current soft token.
 */
package com.dalrivia.goldkeygui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Keep
public class GkvFileSystem {

    //Error codes returned by the native layer
    public final static long Success = 0x00000000,     //The operation completed successfully.
                             InvalidFunction = 0x00000001, 
                             FileNotFound = 0x00000002,
                             PathNotFound = 0x00000003,
                             AccessDenied = 0x00000005,
                             InvalidHandle = 0x00000006,
                             NotSupported = 0x00000032, //The network request is not supported.
                             SharingViolation = 0x00000020,     //The process cannot access the file because it is being used by another process 
                             InvalidParameter = 0x00000057, //The parameter is incorrect
                             InvalidName = 0x0000007B,                       //The filename, directory name, or volume label syntax is incorrect
                             GenFailure = 0x0000001F,                       //A device attached to the system is not functioning. - ERROR_GEN_FAILURE
                             BackendDiskFull = 0x00000070, //There is not enough space on the disk
                             FilenameExcedRange = 0x000000CE, //Filename or extension too long // ERROR_FILENAME_EXCED_RANGE
                             CancelledByUser = 0x8010006E, //Not really an error
                             DirNotEmpty = 0x00000091, 
                             DiskFull = 0x80030070,
                             EncIdRefused = 0x0000009C, //The filesystem on the destination does not support the file's encryption ID
                             AlreadyExists = 0x000000B7, //Cannot create a file when that file already exists
                             NoMoreFiles = 0x00000012, //There are no more files.
                             MoreData = 0x000000EA,  //More data is available
                             
                             //Network error codes
                             NoSystemResources = 0x000005AA, //Not enough temporary memory to service request.
                             ServerTimeout = 0x000005B4, //Timed out during an operation
                             NotConnected = 0x000008CA; //Not connected

    public final static String GOLD_PORTAL = "DalriViaVault.com";

    public native long ReportErr(String err, long code);
    public native long    alreadyConnected(String gkvUrl);
    public native long    NetDisconnect();
    /**
     * Packages whose files folders are searched for a soft token; the running package must appear
     * here, or the constructor throws AssertionError.
     */
    static final String[] knownPackages = {    "com.dalrivia.goldkeyvault", "com.dalrivia.goldkeymail",
            "com.dalrivia.goldkeycamera", "com.dalrivia.goldkeycommunicator",
            "com.dalrivia.phone", "com.acellus.acellus", "com.dalrivia.goldkeygui_test"};

    /**
     * The application context rather than the activity, so it stays valid after the activity that
     * created the instance is gone.
     */
    private Context appContext;

    public String appHashmarker;
    public String appQueryPath;
    /**
     * Set to false when the user cancels the progress dialog, and set to true when a dialog task
     * starts and again when it finishes; read through keepGoing().
     */
    private Boolean backgroundKeepGoing = true;

    /**
     * An activity that implements this is told true just before MessageBox shows an alert, and
     * false when the alert is dismissed.
     */
    public interface OnWaitForAlert {
        void waitForAlert(Boolean waiting);
    };

    private static GkvFileSystem global_instance = null;
    /**
     * Returns at once, leaving every field unset, if ctx is null or an instance already exists;
     * init() must run before setHomeFolder and currentSoftToken are used.
     */
    private GkvFileSystem(AppCompatActivity ctx) {
        if (ctx == null || global_instance != null) {
            return;
        }
        appContext = ctx.getApplicationContext();
        init();

        String path;
        String defaultPackage = appContext.getPackageName();
        if (!Arrays.asList(knownPackages).contains(defaultPackage))
            throw new AssertionError("Package "+defaultPackage+" must be added to knownPackages.");
        String defaultPath = appContext.getFilesDir().getPath();
        // Look for an existing soft token in this package first, then in the other known packages
        String[] packages = new String[knownPackages.length+1];
        // The running package is placed at index 0 so its own token is preferred; with seven known
        // packages this gives eight probes, and the running package is checked twice.
        System.arraycopy(knownPackages, 0, packages, 1, knownPackages.length);
        packages[0] = defaultPackage;
        for (String pkg : packages) {
            // Swaps the package name inside the files path, e.g.
            // ".../com.dalrivia.goldkeyvault/files" probed for goldkeymail becomes
            // ".../com.dalrivia.goldkeymail/files".
            path = defaultPath.replaceAll(defaultPackage, pkg);
            Log.v("GkvFileSystem::init", "trying path: " + path);
            // Set before setHomeFolder so that, once a token is found, the PIN preferences are
            // read from the same package that holds the token.
            tokenInPackage = pkg;
            setHomeFolder(path);
            if (currentSoftToken() != null)
                break;
            Log.v("GkvFileSystem::init", "nothing");
        }
        // When no package holds a token, falls back to the running package's own folder, where a
        // new token would be created.
        if (currentSoftToken() == null) {
            Log.v("GkvFileSystem::init", "defaulting to: " + defaultPath);
            tokenInPackage = defaultPackage;
            setHomeFolder(defaultPath);
        }
    }

    /**
     * Lazily creates the single instance; after the first call the ctx argument is ignored.
     */
    public static GkvFileSystem sharedInstance(AppCompatActivity ctx) {
        if (global_instance == null) {
            global_instance = new GkvFileSystem(ctx);
        }
        return global_instance;
    }

    /**
     * A single worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    static final ExecutorService taskQueue = Executors.newSingleThreadExecutor();

    /**
     * With a null parent the runnable is only queued, with no dialog and no UI callback; otherwise
     * parent becomes the activity that progress updates and MessageBox use.
     */
    public void backgroundTask(final AppCompatActivity parent, final Runnable runnable) {
        if (parent != null)
            backgroundActivity = parent;
        final AppCompatActivity activity = backgroundActivity;
        if (parent == null) {
            taskQueue.submit(runnable);
            return;
        }

        backgroundKeepGoing = true;

        // The dialog starts indeterminate and not cancelable; updateProgressValue later switches
        // it to a percentage and makes it cancelable.
        final ProgressDialog prg = new ProgressDialog(activity);
        prg.setTitle("Just a moment...");
        prg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prg.setIndeterminate(true);
        prg.setCancelable(false);
        prg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                prg.setTitle("Canceling...");
                backgroundProgress = null;
                backgroundActivity = null;
                backgroundKeepGoing = false;
            }
        });
        // The new dialog is shown before any previous one is dismissed, then takes its place as
        // the one that progress updates reach.
        prg.show();
        if (backgroundProgress != null && backgroundProgress.isShowing())
            backgroundProgress.dismiss();
        backgroundProgress = prg;

        taskQueue.submit(new Runnable() {
            @Override
            public void run() {
                // RuntimeExceptions are logged and swallowed so the dialog is still dismissed;
                // other Throwables stop the task before the dismissal is posted.
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Log.e("backgroundTask", "background task failed", e);
                }
                // Uses the activity captured at submit time, because a cancel may already have set
                // backgroundActivity to null.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the shared fields only if this task's dialog is still the current
                        // one, so a newer task keeps its dialog and activity.
                        if (prg == backgroundProgress) {
                            backgroundProgress = null;
                            backgroundActivity = null;
                        }
                        try {
                            prg.dismiss();
                        } catch (Exception e) {
                            Log.d("backgroundTask", "exception while dismissing progress");
                        }
                        // Resets the cancel flag so the next task starts without a stale cancel.
                        backgroundKeepGoing = true;
                    }
                });
            }
        });
    }

    public void MessageBox(String message) {
        MessageBox(message, "DalriVia Security");
    }

    /**
     * Posts to the main looper, so it can be called from the worker thread. It shows an alert if
     * the background activity implements OnWaitForAlert, or else a centred long Toast; if neither
     * applies, nothing is shown.
     */
    public void MessageBox(final String message, final String title) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (backgroundActivity != null && backgroundActivity instanceof OnWaitForAlert) {
                    final OnWaitForAlert onWait = (OnWaitForAlert)backgroundActivity;
                    onWait.waitForAlert(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(backgroundActivity);
                    builder.setTitle(title).setMessage(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            onWait.waitForAlert(false);
                        }
                    }).show();
                }
                else if (appContext != null) {
                    Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * Example: a cache dir of "/data/x/cache" yields "/data/x/cache/gkv/cache/"; the slash check
     * stops a doubled or missing separator.
     */
    public String gkvCacheFolder() {
        String path = appContext.getCacheDir().getPath();
        if (!path.endsWith("/"))
            path += "/";
        return path + "gkv/cache/";
    }

    /**
     * Recursively deletes the download cache and returns the native remove result unchanged.
     */
    public long clearDownloadCache() {
        Log.d("clearDownloadCache", "starting");
        long err = remove(gkvCacheFolder(), true);
        Log.d("clearDownloadCache", "done err="+err);
        return err;
    }

    /**
     * String concatenation calls kvSoftToken.toString, which returns desc; with no current token
     * the key becomes "soft-token-enc-null".
     */
    private String encryptedPinName() {
        return "soft-token-enc-" + currentSoftToken();
    }

    /**
     * setIv selects the "soft-tokens-iv" file instead of "soft-tokens". A null data value stores
     * null, which SharedPreferences treats as removing the key. apply() writes asynchronously, and
     * any failure, such as an unknown package, is only logged.
     */
    public void setFingerprintPin(byte[] data, boolean setIv) {
        try {
            Context con = appContext.createPackageContext(tokenInPackage, 0);
            SharedPreferences preferences = con.getSharedPreferences(setIv ? "soft-tokens-iv" : "soft-tokens", 0);
            SharedPreferences.Editor editor = preferences.edit();
            if (data == null) {
                editor.putString(encryptedPinName(), null);
            } else {
                editor.putString(encryptedPinName(), Base64.encodeToString(data, Base64.NO_WRAP));
            }
            editor.apply();
        } catch (Exception e) {
            Log.e("goldkeygui", "failed to save token PIN/IV", e);
        }
    }

    /**
     * Reads the same key and file that setFingerprintPin writes; returns null when there is no
     * entry or the read fails.
     */
    public byte[] getFingerprintPin(boolean getIv) {
        byte[] bs = null;
        try {
            Context con = appContext.createPackageContext(tokenInPackage, 0);
            SharedPreferences preferences = con.getSharedPreferences(getIv ? "soft-tokens-iv" : "soft-tokens", 0);
            String encoded = preferences.getString(encryptedPinName(), null);
            if (encoded != null) {
                bs = Base64.decode(encoded, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e("goldkeygui", "failed to get token PIN/IV", e);
        }
        return bs;
    }

    /**
     * The package whose folder holds the current token; chosen by the constructor and used for the
     * preferences context.
     */
    private String tokenInPackage;

    public native kvSoftToken[] SoftTokenList();
    public native void         setHomeFolder(String path);
    public native String       currentHost();
    public native boolean      currentIsHardware();
    public native kvSoftToken  currentSoftToken();
    public native long         remove(String path, boolean recursive);
    public native long         itemRemove(String path, boolean recursive);
    public native void         renameItem(String oldPath, String newPath);
    public native void         createFolder(String path);
    public native void         createVault(String path);
    public native long         stat(String path);
    public native long         copy(String fm, String to, boolean encrypt);
    public native long         transfer(String[] itemArray, String fm, String to, boolean encrypt, boolean isMove);
    public native void         setCurrentToHardware();
    public native void         setCurrentSoftToken(String id);
    public native int          SoftTokenGetPinHint(String pin);
    public native long         SoftTokenCreate(String id, long sessionCount, String desc, String pin, boolean useForVault);
    public native long         SoftTokenChange(String id, String oldPin, String newPin);
    public native long         SoftTokenDelete(String id);
    public native long         useToken(String pin, String portalSession);
    public native long         setTileImage(String ext, byte[] jpg);
    public native void         init(); //Initializes the native layer

    /**
     * False only between a user cancel and the end of the running dialog task.
     */
    public boolean keepGoing() {
        return backgroundKeepGoing;
    }

    String  hardwarePin = null;

    IsoDep nfcCard = null;

    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs when the class loads, before any native method can be called; a missing library
        // raises UnsatisfiedLinkError here.
        System.loadLibrary("native-lib");
    }

    /**
     * Filled in by the native layer; toString returns desc, which is also the text
     * encryptedPinName appends.
     */
    @Keep
    static class kvSoftToken {
        String id;
        String desc;
        int sessionCnt;

        public String toString() {
            return desc;
        }
    }


    private ProgressDialog backgroundProgress = null;
    private AppCompatActivity backgroundActivity = null;
    /**
     * Does nothing when no dialog task is active; the title change is posted to the UI thread
     * because callers may be on the worker thread.
     */
    public void updateProgressMessage(final String message) {
        if (backgroundActivity != null) {
            backgroundActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (backgroundProgress != null) {
                        backgroundProgress.setTitle(message);
                    }
                }
            });
        }
    }

    /**
     * The first call switches the dialog from indeterminate to a percentage bar and only then
     * allows the user to cancel it.
     */
    public void updateProgressValue(final int percent) {
        if (backgroundActivity != null) {
            backgroundActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (backgroundProgress != null) {
                        backgroundProgress.setProgress(percent);
                        backgroundProgress.setIndeterminate(false);
                        backgroundProgress.setCancelable(true);
                    }
                }
            });
        }
    }

    public interface OnPortalSignIn {
        void onSuccess();
        void onFailed(long error);
    }
    OnPortalSignIn onPortalSignIn = null;

    public interface OnWebSignIn {
        void onSuccess(String location);
        void onCanceled();
    }
    OnWebSignIn onWebSignIn = null;

    UsbManager usbManager = null;
    List<UsbDevice> usbTokens = new ArrayList<>();

    public interface OnVaultSignIn {
        void onSuccess();
        void onFailed(long error);
    }
    OnVaultSignIn onVaultSignIn = null;
}
