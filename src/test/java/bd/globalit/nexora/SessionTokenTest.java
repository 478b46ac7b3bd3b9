/*
 * Checks NexoraActivity.protectSessionToken and unprotectSessionToken over AndroidKeyStoreStandIn.
 * A protected value reads keystore:v1: followed by two Base64 fields and restores to the same
 * token. Damaged, partial, null or empty input restores to an empty string instead of throwing.
 */
package bd.globalit.nexora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import bd.globalit.nexora.stubs.AndroidKeyStoreStandIn;

import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTokenTest {
    private static final String TOKEN = "php-session-7f3a9c2e41b8";

    @Before
    public void processStart() {
        // install() adds the provider only when none of that name is registered, so calling it
        // before every test keeps a single provider.
        AndroidKeyStoreStandIn.install();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use; AndroidKeyStore is opened with load(null), with no
        // stream.
        keyStore.load(null);
        return keyStore;
    }

    @Test
    public void tokenIsProtectedAndRestored() throws Exception {
        String first = NexoraActivity.protectSessionToken(TOKEN);
        assertTrue(first.matches("keystore:v1:[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertEquals(TOKEN, NexoraActivity.unprotectSessionToken(first));
        Key key = keyStore().getKey(Collections.list(keyStore().aliases()).get(0), null);

        String second = NexoraActivity.protectSessionToken(TOKEN);
        // The third field differs between two values of the same token, while the store keeps one
        // entry holding the same key. Each call therefore varies that field and reuses the key.
        assertNotEquals(first.split(":")[2], second.split(":")[2]);
        assertEquals(TOKEN, NexoraActivity.unprotectSessionToken(second));
        assertEquals(TOKEN, NexoraActivity.unprotectSessionToken(first));
        assertEquals(1, keyStore().size());
        assertEquals(key, keyStore().getKey(Collections.list(keyStore().aliases()).get(0), null));
    }

    @Test
    public void damagedOrEmptyValuesRestoreToNothing() {
        String stored = NexoraActivity.protectSessionToken(TOKEN);
        String[] parts = stored.split(":");
        byte[] ciphertext = Base64.decode(parts[3], Base64.NO_WRAP);
        // Flipping one bit of the first ciphertext byte must make restoring fall back to an empty
        // string.
        ciphertext[0] ^= 1;
        assertEquals("", NexoraActivity.unprotectSessionToken(
                "keystore:v1:" + parts[2] + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)));
        // Without the keystore:v1: prefix, or with one Base64 field missing, the value is not
        // accepted.
        assertEquals("", NexoraActivity.unprotectSessionToken(parts[2] + ":" + parts[3]));
        assertEquals("", NexoraActivity.unprotectSessionToken("keystore:v1:" + parts[3]));
        assertEquals("", NexoraActivity.unprotectSessionToken(null));
        assertEquals("", NexoraActivity.unprotectSessionToken(""));
        assertEquals("", NexoraActivity.protectSessionToken(null));
        assertEquals("", NexoraActivity.protectSessionToken(""));
    }
}
