/*
 * Checks the Google sign-in path with the credential manager and activity shadows. begin() starts
 * sign-in for an activity and a client ID, and the result arrives once the main looper is idled.
 * ShadowNexoraActivity records the result as five strings: ID token, email, display name, photo
 * URL and error, with the error empty on success. ShadowCredentialManager scripts the account on
 * the device and what the user does with each picker.
 */
package bd.globalit.nexora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bd.globalit.nexora.stubs.ShadowCredentialManager;
import bd.globalit.nexora.stubs.ShadowCredentialManager.UserAction;
import bd.globalit.nexora.stubs.ShadowNexoraActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInHelperTest {
    private static final String CLIENT_ID = "1234-web.apps.googleusercontent.com";

    private final NexoraActivity activity = Robolectric.buildActivity(NexoraActivity.class).setup().get();

    @Before
    public void accountOnDevice() {
        // Both shadows keep static state between tests, so it is cleared before the account is
        // set.
        ShadowNexoraActivity.reset();
        ShadowCredentialManager.reset();
        ShadowCredentialManager.setAccount("owner@shop.example", "Shop Owner", "https://photos.example/owner.png");
    }

    private static String[] signIn(NexoraActivity activity) {
        assertTrue(GoogleSignInHelper.begin(activity, CLIENT_ID));
        ShadowLooper.idleMainLooper();
        return ShadowNexoraActivity.lastSignIn;
    }

    @Test
    public void chosenAccountReachesTheCallback() throws Exception {
        String[] result = signIn(activity);
        assertEquals("owner@shop.example", result[1]);
        assertEquals("Shop Owner", result[2]);
        assertEquals("https://photos.example/owner.png", result[3]);
        assertEquals("", result[4]);
        JSONObject claims = new JSONObject(new String(
                Base64.getUrlDecoder().decode(result[0].split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(CLIENT_ID, claims.getString("aud"));
        assertEquals("owner@shop.example", claims.getString("email"));
    }

    @Test
    public void closedPickerIsRetriedOnceUnrestricted() {
        // One close followed by a choice still signs in, on the second picker.
        ShadowCredentialManager.setUserActions(UserAction.CLOSE, UserAction.CHOOSE);
        assertEquals("owner@shop.example", signIn(activity)[1]);
        assertEquals(2, ShadowCredentialManager.pickersShown);

        ShadowCredentialManager.reset();
        ShadowCredentialManager.setAccount("owner@shop.example", "Shop Owner", null);
        ShadowCredentialManager.setUserActions(UserAction.CLOSE, UserAction.CLOSE, UserAction.CHOOSE);
        // Of three scripted actions only two are used: after the second close no third picker is
        // shown, and every field but the error is empty.
        assertArrayEquals(new String[] {"", "", "", "",
                "Google account picker closed without selecting an account."}, signIn(activity));
        assertEquals(2, ShadowCredentialManager.pickersShown);
    }

    @Test
    public void noAccountReportsNoCredential() {
        ShadowCredentialManager.setAccount(null, null, null);
        String error = signIn(activity)[4];
        assertTrue(error, error.startsWith("Google sign-in failed (NoCredentialException): "));
    }

    @Test
    public void nothingStartsWithoutActivityOrClientId() {
        // An application context is not an activity, and an empty client ID is refused. Both
        // return false, and idling afterwards shows no result and no picker.
        assertFalse(GoogleSignInHelper.begin(activity.getApplication(), CLIENT_ID));
        assertFalse(GoogleSignInHelper.begin(activity, ""));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowNexoraActivity.lastSignIn);
        assertEquals(0, ShadowCredentialManager.pickersShown);
    }
}
