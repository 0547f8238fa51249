/*
 * Tests Controller's static helpers under Robolectric: the elapsed clock, the public key that is
 * found or made through the AndroidKeyStore provider, and JWTs whose signatures must verify
 * against that exported key.
 */
package com.zalritix.android;

import static com.zalritix.android.Controller.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import io.jsonwebtoken.Jwts;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * The cached key and the registered provider are both static, so each is reset here to keep
     * state from one test out of the next.
     */
    @Before
    public void launch() {
        publicKey = null;
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void elapsedRealtime() {
        long start = GetElapsedRealtime();
        // Robolectric's clock only moves when told, and sleeping moves it by exactly 9 ms, which
        // makes the exact equality hold.
        SystemClock.sleep(9);
        assertEquals(start + 9, GetElapsedRealtime());
    }

    @Test
    public void publicKeyRetriedMadeLoaded() {
        // With no provider registered, no key can be found or made, so null comes back.
        assertNull(GetPublicKey());
        Security.addProvider(new AndroidKeyStore());
        byte[] made = GetPublicKey();
        assertNotNull(made);
        // Clearing the cache forces a reload that must return the stored key's bytes rather than a
        // new key.
        publicKey = null;
        assertArrayEquals(made, GetPublicKey());
    }

    @Test
    public void jwt() throws Exception {
        Security.addProvider(new AndroidKeyStore());
        // The returned bytes are parsed as an X.509-encoded EC public key.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(GetPublicKey()));
        assertEquals(Map.of("iat", "17", "jti", "j", "req_uri", "/u", "req_hash", "h"),
                Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(GetJWT("17", "j", "/u", "h")).getBody());
    }
}
