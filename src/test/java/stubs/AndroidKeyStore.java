// Stand-in for the device's Android Keystore: keeps EC key pairs in memory by alias.
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore2.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.*;
import java.util.*;

public class AndroidKeyStore extends Provider {
    /**
     * Static, so entries outlive removing and re-adding the provider and stay shared by every test
     * in the same JVM.
     */
    static final Map<String, KeyStore.Entry> entries = new HashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1", "");
        // The framework creates these classes by reflection from their names, which is why they
        // are public static nested classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    public static class Store extends AndroidKeyStoreSpi {
        /**
         * The protection parameter is ignored, and an unknown alias yields null.
         */
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return entries.get(alias);
        }
    }

    public static class Generator extends AndroidKeyStoreKeyPairGeneratorSpi.EC {
        /**
         * Key generation is handed to the platform's default EC generator.
         */
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        String alias;

        /**
         * Declared because the field initializer's getInstance can throw a checked exception.
         */
        public Generator() throws Exception {}

        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias is kept from the spec; anything other than a KeyGenParameterSpec
            // fails the cast.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        public KeyPair generateKeyPair() {
            KeyPair kp = kpg.generateKeyPair();
            // A private-key entry needs a certificate chain, and this one exists only to hand back
            // the public key.
            Certificate cert = new Certificate("X.509") {
                public byte[] getEncoded() { return null; }
                public void verify(PublicKey key) {}
                public void verify(PublicKey key, String provider) {}
                public String toString() { return ""; }
                public PublicKey getPublicKey() { return kp.getPublic(); }
            };
            // A later key under the same alias replaces the earlier one.
            entries.put(alias, new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {cert}));
            return kp;
        }
    }
}
