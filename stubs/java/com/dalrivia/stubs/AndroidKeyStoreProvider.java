/*
 * Unlike Android's key store, keys here are SecretKeySpec objects whose raw bytes getEncoded
 * returns, where Android's give null. Storing or importing entries through the KeyStore throws
 * here, where Android accepts secret keys with KeyProtection.
 */
package com.dalrivia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the phone's key store behind the fingerprint sensor ("AndroidKeyStore"), which
 * Robolectric lacks: a JCA provider "AndroidKeyStore" with a KeyStore keeping AES keys by alias in
 * this JVM's memory and a KeyGenerator "AES" making a random key under the KeyGenParameterSpec's
 * alias. If no installed provider has the cipher "AES/CBC/PKCS7Padding" it adds one that hands the
 * work to "AES/CBC/PKCS5Padding" (the same padding for AES). Not a key store: no secure hardware,
 * nothing on disk, and keys work without a fingerprint (user authentication is not enforced).
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Registers the provider, once. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") != null)
            return;
        AndroidKeyStoreProvider provider = new AndroidKeyStoreProvider();
        try {
            Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (GeneralSecurityException e) {
            provider.put("Cipher.AES/CBC/PKCS7Padding", Pkcs7Cipher.class.getName());
        }
        Security.addProvider(provider);
    }

    public static final class Store extends KeyStoreSpi {
        public void engineLoad(InputStream in, char[] p) { }
        public boolean engineContainsAlias(String a) { return keys.containsKey(a); }
        public Key engineGetKey(String a, char[] p) { return keys.get(a); }
        public boolean engineIsKeyEntry(String a) { return keys.containsKey(a); }
        public void engineDeleteEntry(String a) { keys.remove(a); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public int engineSize() { return keys.size(); }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public Certificate engineGetCertificate(String a) { return null; }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Android reports each entry's creation date; this stub always gives null.
         */
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw no(); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw no(); }
        public void engineSetCertificateEntry(String a, Certificate c) { throw no(); }
        public void engineStore(OutputStream out, char[] p) { throw no(); }
        private static RuntimeException no() { return new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        protected void engineInit(int size, SecureRandom r) { engineInit(r); }
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        protected SecretKey engineGenerateKey() {
            // Keys are always 256-bit here, whatever key size the KeyGenParameterSpec asks for;
            // Android's generator uses the spec's size.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            keys.put(alias, new SecretKeySpec(bytes, "AES"));
            return keys.get(alias);
        }
    }

    public static final class Pkcs7Cipher extends CipherSpi {
        private final Cipher aes;
        public Pkcs7Cipher() throws GeneralSecurityException { aes = Cipher.getInstance("AES/CBC/PKCS5Padding"); }
        protected void engineSetMode(String m) { }
        protected void engineSetPadding(String p) { }
        protected int engineGetBlockSize() { return aes.getBlockSize(); }
        protected int engineGetOutputSize(int n) { return aes.getOutputSize(n); }
        protected byte[] engineGetIV() { return aes.getIV(); }
        protected AlgorithmParameters engineGetParameters() { return aes.getParameters(); }
        protected void engineInit(int m, Key k, SecureRandom r) throws InvalidKeyException { aes.init(m, k, r); }
        protected void engineInit(int m, Key k, AlgorithmParameterSpec p, SecureRandom r) throws InvalidKeyException,
                InvalidAlgorithmParameterException { aes.init(m, k, p, r); }
        protected void engineInit(int m, Key k, AlgorithmParameters p, SecureRandom r) throws InvalidKeyException,
                InvalidAlgorithmParameterException { aes.init(m, k, p, r); }
        protected byte[] engineUpdate(byte[] b, int o, int n) { return aes.update(b, o, n); }
        protected int engineUpdate(byte[] b, int o, int n, byte[] out, int at) throws ShortBufferException {
            return aes.update(b, o, n, out, at); }
        protected byte[] engineDoFinal(byte[] b, int o, int n) throws IllegalBlockSizeException, BadPaddingException {
            return aes.doFinal(b, o, n); }
        protected int engineDoFinal(byte[] b, int o, int n, byte[] out, int at) throws ShortBufferException,
                IllegalBlockSizeException, BadPaddingException { return aes.doFinal(b, o, n, out, at); }
    }
}
