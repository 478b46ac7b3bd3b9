/*
 * Checks NexoraActivity's static entry points against a live activity. Scan feedback is read back
 * from ShadowToneGenerator and the vibrator shadow. The camera permission flow is read from the
 * activity shadow's last request and from ShadowNexoraActivity.lastCameraPermission, which records
 * the answer the activity reports.
 */
package bd.globalit.nexora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.os.VibratorManager;

import bd.globalit.nexora.stubs.ShadowNexoraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class NexoraActivityTest {
    private final ActivityController<NexoraActivity> controller =
            Robolectric.buildActivity(NexoraActivity.class).setup();
    private final NexoraActivity activity = controller.get();

    @Before
    public void freshHost() {
        // lastCameraPermission is static and survives between tests; null means no answer has been
        // reported yet.
        ShadowNexoraActivity.reset();
    }

    private Vibrator vibrator() {
        return activity.getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    @Test
    public void scanFeedbackBeepsAndVibrates() {
        NexoraActivity.scanFeedback(true);
        // Played tones are kept in order, so index 0 is this call and index 1 the next.
        ShadowToneGenerator.Tone beep = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, beep.type());
        assertEquals(120, beep.duration().toMillis());
        assertEquals(60, shadowOf(vibrator()).getMilliseconds());

        NexoraActivity.scanFeedback(false);
        ShadowToneGenerator.Tone nack = ShadowToneGenerator.getPlayedTones().get(1);
        assertEquals(ToneGenerator.TONE_PROP_NACK, nack.type());
        assertEquals(250, nack.duration().toMillis());
        // An Android vibration pattern alternates wait and on times: no wait, 90 ms on, 70 ms off,
        // 90 ms on.
        assertArrayEquals(new long[] {0, 90, 70, 90}, shadowOf(vibrator()).getPattern());
    }

    @Test
    public void scanFeedbackWithoutActivityDoesNothing() {
        // With the only activity destroyed, the static call must neither throw, beep nor vibrate.
        controller.pause().stop().destroy();
        NexoraActivity.scanFeedback(true);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void grantedCameraPermissionAnswersAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NexoraActivity.requestCameraPermission());
        assertEquals(Boolean.TRUE, ShadowNexoraActivity.lastCameraPermission);
        // When the permission is already granted, the call returns true, the answer is TRUE at
        // once and no request is raised.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void cameraPermissionIsAskedOnceAndTheAnswerReachesTheCallback() {
        assertTrue(NexoraActivity.requestCameraPermission());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertNull(ShadowNexoraActivity.lastCameraPermission);

        // A second call while the first request is unanswered raises no new one, so the last
        // request is still the same object.
        NexoraActivity.requestCameraPermission();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, ShadowNexoraActivity.lastCameraPermission);

        // Calling the result method by hand does not grant the permission in the shadow, so asking
        // again raises a fresh request, which is answered here with a denial.
        NexoraActivity.requestCameraPermission();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, ShadowNexoraActivity.lastCameraPermission);

        // Cleared first so the FALSE below comes from this call: empty arrays, as Android sends
        // when a request is interrupted, count as a denial.
        ShadowNexoraActivity.reset();
        activity.onRequestPermissionsResult(again.requestCode, new String[0], new int[0]);
        assertEquals(Boolean.FALSE, ShadowNexoraActivity.lastCameraPermission);
    }
}
