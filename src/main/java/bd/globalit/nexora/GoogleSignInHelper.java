/*
 * Runs a Google sign-in through Android Credential Manager and passes the outcome to native code
 * through NexoraActivity.nativeGoogleSignInResult: ID token, ID, display name, photo URI and error
 * message. begin checks the context and client ID, builds a Sign in with Google request and hands
 * it to requestCredential. The callback of requestCredential sends a response to handleCredential
 * or turns an error into a message. If the first request is cancelled, it is retried once with an
 * unfiltered account picker, and the fallbackAttempt flag stops any further retry. Success carries
 * an empty message, and every failure carries empty strings for the four data fields, so the last
 * argument tells the two apart.
 */
package bd.globalit.nexora;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Launches the Android Credential Manager Google ID sign-in flow.
 *
 * Credential Manager reports the final result through an async callback. The
 * helper forwards that result, including cancellations and errors, to
 * {@link NexoraActivity} through a native JNI method.
 */
public final class GoogleSignInHelper {
    /**
     * Log tag for every message here; ID tokens themselves are never logged.
     */
    private static final String TAG = "NexoraGoogleSignIn";

    private GoogleSignInHelper() {
    }

    /**
     * Returns false only when nothing was started and no native result will follow. True means a
     * result will arrive through nativeGoogleSignInResult, or has already been sent because setup
     * threw.
     */
    public static boolean begin(Context context, String serverClientId) {
        // Credential Manager needs an Activity to show its UI, so any other Context, including
        // null, is rejected before any work is done.
        if (!(context instanceof Activity)) {
            Log.e(
                    TAG,
                    "Sign-in cannot start: supplied context is not an Activity ("
                            + (context == null ? "null" : context.getClass().getName())
                            + ")"
            );
            return false;
        }
        // A null or empty client ID is rejected with false in the same way as a bad context,
        // without calling native code.
        if (serverClientId == null || serverClientId.isEmpty()) {
            Log.e(TAG, "Sign-in cannot start: server client ID is empty");
            return false;
        }

        Activity activity = (Activity) context;
        try {
            Log.i(TAG, "Starting Google sign-in with SignInWithGoogle option");

            CredentialManager credentialManager = CredentialManager.create(activity);

            // The Sign in with Google option runs the explicit button-style flow for the given
            // server client ID.
            GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption
                    .Builder(serverClientId)
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build();

            // fallbackAttempt false marks this as the primary request, the only one allowed a
            // retry on cancellation.
            requestCredential(credentialManager, activity, request, serverClientId, false);
            return true;
        } catch (RuntimeException error) {
            Log.e(TAG, "Could not start Google sign-in", error);
            NexoraActivity.nativeGoogleSignInResult(
                    "",
                    "",
                    "",
                    "",
                    "Could not start Google sign-in: " + safeMessage(error)
            );
            return true;
        }
    }

    private static void requestCredential(
            CredentialManager credentialManager,
            Activity activity,
            GetCredentialRequest request,
            String serverClientId,
            boolean fallbackAttempt
    ) {
        // With a null cancellation signal the request cannot be aborted from here. The callbacks
        // run on the activity's main executor, so native results are sent from the UI thread.
        credentialManager.getCredentialAsync(
                activity,
                request,
                null,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Log.i(TAG, (fallbackAttempt ? "Fallback" : "Primary")
                                + " credential request returned type: "
                                + response.getCredential().getType());
                        handleCredential(response);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        Log.e(TAG, (fallbackAttempt ? "Fallback" : "Primary")
                                + " credential request failed: "
                                + error.getClass().getName()
                                + ": "
                                + safeMessage(error), error);

                        // Only the primary request retries, and only when it was cancelled. A
                        // cancelled fallback, or any other error, falls through to the final error
                        // report, so at most two pickers are shown.
                        if (!fallbackAttempt
                                && error instanceof GetCredentialCancellationException) {
                            try {
                                Log.w(TAG, "Primary request was cancelled; trying unrestricted Google account picker");

                                // The fallback lists all accounts on the device, not only ones
                                // already authorized, and turns off auto-select so the user must
                                // pick one.
                                GetGoogleIdOption fallbackOption = new GetGoogleIdOption
                                        .Builder()
                                        .setServerClientId(serverClientId)
                                        .setFilterByAuthorizedAccounts(false)
                                        .setAutoSelectEnabled(false)
                                        .build();

                                GetCredentialRequest fallbackRequest = new GetCredentialRequest
                                        .Builder()
                                        .addCredentialOption(fallbackOption)
                                        .build();

                                // Nested request with fallbackAttempt true. Its own callback
                                // reports the outcome, so this branch sends nothing itself unless
                                // starting the request throws.
                                requestCredential(
                                        credentialManager,
                                        activity,
                                        fallbackRequest,
                                        serverClientId,
                                        true
                                );
                            } catch (RuntimeException fallbackError) {
                                Log.e(TAG, "Could not start fallback Google account picker", fallbackError);
                                NexoraActivity.nativeGoogleSignInResult(
                                        "",
                                        "",
                                        "",
                                        "",
                                        "Could not start fallback Google sign-in: "
                                                + safeMessage(fallbackError)
                                );
                            }
                            // Returning here stops the primary cancellation from also being
                            // reported as an error while the fallback is still pending.
                            return;
                        }

                        String message;
                        // A cancellation gets a fixed message. Other errors name the exception's
                        // simple class, for example "Google sign-in failed
                        // (NoCredentialException): ...".
                        if (error instanceof GetCredentialCancellationException) {
                            message = "Google account picker closed without selecting an account.";
                        } else {
                            message = "Google sign-in failed ("
                                    + error.getClass().getSimpleName()
                                    + "): "
                                    + safeMessage(error);
                        }
                        NexoraActivity.nativeGoogleSignInResult(
                                "",
                                "",
                                "",
                                "",
                                message
                        );
                    }
                }
        );
    }

    /**
     * Only a CustomCredential of the Google ID token type is accepted; any other credential
     * returns the unsupported-type message.
     */
    private static void handleCredential(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                credential.getType())) {
            try {
                // Rebuilds the typed Google credential from the custom credential's data bundle. A
                // RuntimeException from parsing is reported by the catch below.
                GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(
                        ((CustomCredential) credential).getData()
                );
                String idToken = googleCredential.getIdToken();
                // A missing or empty token is reported as an error, so native code never gets a
                // success without a token.
                if (idToken == null || idToken.isEmpty()) {
                    Log.e(TAG, "Google credential was returned without an ID token");
                    NexoraActivity.nativeGoogleSignInResult(
                            "",
                            "",
                            "",
                            "",
                            "Google returned an empty ID token."
                    );
                    return;
                }

                Uri photoUri = googleCredential.getProfilePictureUri();
                // Success sends the token first, then ID, name and photo URI with nulls turned
                // into empty strings, and an empty message.
                NexoraActivity.nativeGoogleSignInResult(
                        idToken,
                        valueOrEmpty(googleCredential.getId()),
                        valueOrEmpty(googleCredential.getDisplayName()),
                        photoUri == null ? "" : photoUri.toString(),
                        ""
                );
                Log.i(TAG, "Google ID token received successfully (token omitted from logs)");
            } catch (RuntimeException error) {
                Log.e(TAG, "Could not parse Google credential", error);
                NexoraActivity.nativeGoogleSignInResult(
                        "",
                        "",
                        "",
                        "",
                        "Could not read the Google credential: " + safeMessage(error)
                );
            }
        } else {
            NexoraActivity.nativeGoogleSignInResult(
                    "",
                    "",
                    "",
                    "",
                    "Google returned an unsupported credential type."
            );
        }
    }

    /**
     * Gives native code "" in place of null.
     */
    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Falls back to fixed text when the message is null or empty, so an exception without a
     * message yields "...: No additional details." and never "null".
     */
    private static String safeMessage(Throwable error) {
        String message = error.getLocalizedMessage();
        return message == null || message.isEmpty() ? "No additional details." : message;
    }
}
