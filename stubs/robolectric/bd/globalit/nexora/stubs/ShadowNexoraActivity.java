// Stand-in for the Qt side's JNI callbacks: the Qt C++ host that implements
// NexoraActivity.nativeCameraPermissionResult and nativeGoogleSignInResult can't be had here,
// so this Robolectric shadow logs each result and keeps the last one for the host.
package bd.globalit.nexora.stubs;

import android.util.Log;

import bd.globalit.nexora.NexoraActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(NexoraActivity.class)
public class ShadowNexoraActivity extends ShadowActivity {
    private static final String TAG = "QtHost";

    /** The last camera permission answer, or null when none came. */
    public static Boolean lastCameraPermission;
    /** The last sign-in result: idToken, email, displayName, photoUrl, error; or null when none came. */
    public static String[] lastSignIn;

    @Implementation
    protected static void nativeCameraPermissionResult(boolean granted) {
        Log.i(TAG, "nativeCameraPermissionResult granted=" + granted);
        lastCameraPermission = granted;
    }

    @Implementation
    protected static void nativeGoogleSignInResult(String idToken, String email, String displayName,
                                                   String photoUrl, String error) {
        Log.i(TAG, "nativeGoogleSignInResult email=" + email + " name=" + displayName
                + " photo=" + photoUrl + " error=" + error);
        lastSignIn = new String[] {idToken, email, displayName, photoUrl, error};
    }

    /** Forgets the results, as a new host process would. */
    public static void reset() {
        lastCameraPermission = null;
        lastSignIn = null;
    }
}
