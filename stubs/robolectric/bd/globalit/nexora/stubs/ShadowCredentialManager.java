// Stand-in for the framework Credential Manager service with the Google account picker (sign-in
// services are not rebuilt here). getCredential answers as the picker would: the host sets the
// Google account on the device and what the user does at each picker shown, choose the account
// or close the picker. Choosing answers with googleid's credential for that account, carrying an
// unsigned ID token made from the account and the request; closing answers with the
// user-cancelled error; with no account the answer is the no-credential error.
package bd.globalit.nexora.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Log;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String TAG = "AccountPicker";

    /** What the user does at a picker. */
    public enum UserAction { CHOOSE, CLOSE }

    private static String email;
    private static String displayName;
    private static String photoUrl;
    private static final Queue<UserAction> ACTIONS = new ArrayDeque<>();
    /** How many pickers were shown. */
    public static int pickersShown;

    /** Puts this Google account on the device; a null email leaves the device with none. */
    public static void setAccount(String accountEmail, String accountName, String accountPhotoUrl) {
        email = accountEmail;
        displayName = accountName;
        photoUrl = accountPhotoUrl;
    }

    /** What the user does at each picker shown, in order; past these, the user chooses. */
    public static void setUserActions(UserAction... actions) {
        ACTIONS.clear();
        ACTIONS.addAll(Arrays.asList(actions));
    }

    /** No account, no actions, no pickers shown. */
    public static void reset() {
        setAccount(null, null, null);
        ACTIONS.clear();
        pickersShown = 0;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (email == null) {
            Log.i(TAG, "no Google account on the device");
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
            return;
        }
        pickersShown++;
        UserAction action = ACTIONS.isEmpty() ? UserAction.CHOOSE : ACTIONS.poll();
        Log.i(TAG, "picker #" + pickersShown + ": the user does " + action);
        if (action == UserAction.CLOSE) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_USER_CANCELED, "The user closed the account picker.")));
            return;
        }
        String idToken;
        try {
            idToken = idToken(request);
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_UNKNOWN, e.toString())));
            return;
        }
        GoogleIdTokenCredential chosen = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(idToken)
                .setDisplayName(displayName)
                .setProfilePictureUri(photoUrl == null ? null : Uri.parse(photoUrl))
                .build();
        Credential credential = new Credential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, chosen.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /** An unsigned JWT for the account, addressed to the request's server client ID. */
    private static String idToken(GetCredentialRequest request) throws JSONException {
        JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", email)
                .put("name", displayName)
                .put("picture", photoUrl)
                .put("iat", System.currentTimeMillis() / 1000);
        for (CredentialOption option : request.getCredentialOptions()) {
            for (String key : option.getCredentialRetrievalData().keySet()) {
                Object value = option.getCredentialRetrievalData().get(key);
                if (key.endsWith("BUNDLE_KEY_SERVER_CLIENT_ID")) claims.put("aud", value);
                if (key.endsWith("BUNDLE_KEY_NONCE")) claims.put("nonce", value);
            }
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
