/*
 * Keeps one process-wide EC key pair in the Android keystore and uses it to sign JWTs that carry
 * request claims. InitJWT fills the shared static fields lazily, and both GetPublicKey and GetJWT
 * call it first, so either one can be the first call.
 */
package com.zalritix.android;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import io.jsonwebtoken.Jwts;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

public class Controller {
    static byte[] publicKey;
    static PrivateKey privateKey;
    /**
     * Holds the last failure from InitJWT; GetJWT passes it as the cause when it cannot sign.
     */
    static Exception error;

    /**
     * Milliseconds since boot, counting time spent in deep sleep.
     */
    public static long GetElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    // Loads the EC key pair from the Android keystore, generating it on first use.
    public static void InitJWT() {
        // publicKey acts as the guard, and a failed attempt leaves it null, so the next call tries
        // again; there is no synchronization.
        if (publicKey == null) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                KeyStore.Entry entry = ks.getEntry("alias", null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)entry;
                    privateKey = pke.getPrivateKey();
                    publicKey = pke.getCertificate().getPublicKey().getEncoded();
                } else {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                    // The key stored under "alias" may only sign and verify, using SHA-256 or
                    // SHA-512 digests.
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("alias", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).build();
                    kpg.initialize(spec);
                    KeyPair kp = kpg.generateKeyPair();
                    privateKey = kp.getPrivate();
                    publicKey = kp.getPublic().getEncoded();
                }
            } catch (Exception e) {
                // Keys stay unset on failure.
                error = e;
            }
        }
    }

    public static byte[] GetPublicKey() {
        InitJWT();
        // Returns null if key setup failed.
        return publicKey;
    }

    public static String GetJWT(String iat, String jti, String req_uri, String req_hash) {
        InitJWT();
        if (privateKey == null) throw new IllegalStateException(error);
        // The claims are the caller's strings as given, and jjwt picks the signature algorithm
        // from the EC private key.
        return Jwts.builder().claim("iat", iat).claim("jti", jti).claim("req_uri", req_uri).claim("req_hash", req_hash).signWith(privateKey).compact();
    }
}
