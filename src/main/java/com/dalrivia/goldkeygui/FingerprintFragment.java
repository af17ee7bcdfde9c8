/*
 * Shows a fingerprint prompt that either enrolls a PIN or recovers it. Given a PIN, it builds an
 * encrypting AES cipher from a keystore key and saves the cipher's IV. A successful scan then
 * encrypts the PIN and stores the ciphertext. Without a PIN, it rebuilds a decrypting cipher from
 * the saved IV, and a successful scan decrypts the stored ciphertext and hands the PIN to the
 * host. Results reach the host activity through the listener that onAttach requires. The nested
 * helper receives the platform callbacks and routes failures the same way the cancel link does.
 */
package com.dalrivia.goldkeygui;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FingerprintFragment extends Fragment {
    private static final String ARG_ENC_PIN = "encryptPin";

    private String encryptPin;  // If null then we need to provide PIN

    private OnFragmentInteractionListener mListener;

    private FingerprintManager fingerprintManager;
    private FingerprintHelper fingerprintHelper;

    public FingerprintFragment() {
        // Required empty public constructor
    }

    /**
     * A null PIN puts the fragment in sign-in mode; a non-null PIN puts it in enrollment mode.
     */
    public static FingerprintFragment newInstance(String encryptPin) {
        FingerprintFragment fragment = new FingerprintFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ENC_PIN, encryptPin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing only when the empty constructor is used directly, which leaves
        // encryptPin null and therefore selects sign-in mode.
        if (getArguments() != null) {
            encryptPin = getArguments().getString(ARG_ENC_PIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fingerprint, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Below API 23 no scan is started and the cancel link gets no click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintHelper = new FingerprintHelper(getContext(), this);
            // The cipher mode follows the fragment mode. If getCryptoObject returns null,
            // startAuth reports failure at once instead of scanning.
            fingerprintHelper.startAuth(fingerprintManager, getCryptoObject(encryptPin != null));

            TextView linkCancelFingerprint = (TextView) view.findViewById(R.id.linkCancelFingerprint);
            if (encryptPin != null) {
                linkCancelFingerprint.setText("Maybe Later");
            }
            linkCancelFingerprint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        // Cancelling counts as a failure in sign-in mode, and as enrollment
                        // declined (false) in enrollment mode.
                        if (encryptPin == null) mListener.onFingerprintFailed();
                        else mListener.onFingerprintEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        try {
            // Cancelling stops the scan started in onViewCreated. The helper's callbacks also
            // check mListener, which is null from here on.
            if (fingerprintHelper != null) fingerprintHelper.cancellationSignal.cancel();
        } catch (Exception e) {
            Log.d("goldkeygui", "Fingerprint cancel failed");
        }
    }

    /**
     * Returns true only on API 23 or later with both services present, a secure lock screen, the
     * fingerprint permission granted and at least one enrolled finger. Any exception yields false.
     */
    public static boolean isFingerprintSupported(FragmentActivity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null && keyguardManager != null && keyguardManager.isKeyguardSecure() &&
                        (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) &&
                        fingerprintManager.hasEnrolledFingerprints()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    protected static @Nullable FingerprintManager.CryptoObject getCryptoObject(boolean needToEncrypt) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // The key is generated once under this alias and reused afterwards. Because user
            // authentication is required, the cipher can only do work through the CryptoObject a
            // successful scan authorizes.
            if (!keyStore.containsAlias("soft-token-fingerprint")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder("soft-token-fingerprint",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                if (!keyStore.containsAlias("soft-token-fingerprint")) return null;
            }

            SecretKey key = (SecretKey) keyStore.getKey("soft-token-fingerprint", null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                                    KeyProperties.BLOCK_MODE_CBC + "/" +
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (needToEncrypt) {
                // In encrypt mode the provider picks the IV. It is saved in the true slot because
                // CBC decryption at sign-in needs the same IV.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] encryptionIv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
                GkvFileSystem gkv = GkvFileSystem.sharedInstance(null);
                gkv.setFingerprintPin(encryptionIv, true);
            } else {
                GkvFileSystem gkv = GkvFileSystem.sharedInstance(null);
                // This is the IV saved during enrollment. If it is absent or the key was
                // invalidated, init throws and the catch below runs.
                byte[] encryptionIv = gkv.getFingerprintPin(true);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptionIv));
            }
            return new FingerprintManager.CryptoObject(cipher);
        } catch (Exception e) {
            // On any failure both stored slots are cleared: the IV (true) and the encrypted PIN
            // (false).
            GkvFileSystem gkv = GkvFileSystem.sharedInstance(null);
            gkv.setFingerprintPin(null, true);
            gkv.setFingerprintPin(null, false);
            return null;
        }
    }

    /**
     * Receives the fingerprint callbacks and keeps the cancellation signal that onDetach reads.
     */
    class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
        private Context appContext;
        private CancellationSignal cancellationSignal;
        private FingerprintFragment fragment;

        private FingerprintHelper(Context context, FingerprintFragment frag) {
            appContext = context;
            fragment = frag;
        }

        /**
         * Same mapping as the cancel link: sign-in mode reports failure, enrollment mode reports
         * enabling as false.
         */
        private void onFailed() {
            if (fragment.mListener != null) {
                if (fragment.encryptPin == null) fragment.mListener.onFingerprintFailed();
                else fragment.mListener.onFingerprintEnabled(false);
            }
        }

        private void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            try {
                // The signal is created before any check, so onDetach finds one once startAuth has
                // run, even if authenticate was never called.
                cancellationSignal = new CancellationSignal();
                if (cryptoObject == null) onFailed();
                else if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    onFailed();
                } else {
                    // A flags value of 0 and a null handler mean the callbacks arrive on the main
                    // looper.
                    manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
                }
            } catch (Exception e) {
                onFailed();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // The platform ends the scan after an error, so the host is told it failed.
            Log.w("goldkeygui", "Fingerprint onAuthenticationError " + errString);
            onFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Toast toast = Toast.makeText(appContext, helpString, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onAuthenticationFailed() {
            Toast toast = Toast.makeText(appContext, "Please try again.", Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            if (fragment.mListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    FingerprintManager.CryptoObject crypto = result.getCryptoObject();
                    // The cipher comes from the result, since only that authorized instance can
                    // use the key.
                    if (fragment.encryptPin != null) {
                        byte[] plain = fragment.encryptPin.getBytes("UTF-8");
                        byte[] enc = crypto.getCipher().doFinal(plain);
                        GkvFileSystem.sharedInstance(null).setFingerprintPin(enc, false);
                        fragment.mListener.onFingerprintEnabled(true);
                    } else {
                        byte[] enc = GkvFileSystem.sharedInstance(null).getFingerprintPin(false);
                        String pin = new String(crypto.getCipher().doFinal(enc), "UTF-8");
                        fragment.mListener.onFingerprintSignIn(pin);
                    }
                } catch (Exception e) {
                    // Errors such as a missing ciphertext or a padding mismatch from a stale IV
                    // all end in onFailed.
                    onFailed();
                }
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFingerprintFailed();
        void onFingerprintEnabled(boolean success);
        void onFingerprintSignIn(String pin);
    }
}
