/*
 * Sends raw bytes to a paired classic Bluetooth printer over an RFCOMM serial socket, and lists
 * bonded devices so one can be chosen. pairedDevices and print make the same checks in the same
 * order: an adapter exists, the runtime permission is granted (needed only from Android 12), and
 * Bluetooth is on. Each reports problems as a return string instead of throwing. print checks the
 * address, cancels discovery, gets a socket from connect's three escalating attempts, then streams
 * the data in paced chunks. It closes any socket it opened in its finally block. requestPermission
 * asks for BLUETOOTH_CONNECT so that these calls can succeed on newer devices.
 */
package bd.globalit.nexora;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Classic Bluetooth SPP printing.
 * Listing and printing return strings: "" on success, a readable message on failure.
 */
public class BluetoothPrinter {
    /**
     * Service UUID of the Serial Port Profile. The first two connect attempts use it so that
     * service discovery can find the RFCOMM channel.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Tags the permission request so that a result callback can recognize it; nothing in this
     * class reads that result.
     */
    private static final int PERMISSION_REQUEST_CODE = 7311;

    /**
     * Returns null when the system Bluetooth service is absent, and callers turn that into their
     * "no adapter" message.
     */
    private static BluetoothAdapter adapterOf(Context ctx) {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    public static boolean hasPermission(Context ctx) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); on older versions
        // nothing needs granting at run time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ctx.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /** Safe to call repeatedly. Silent when not needed. */
    public static void requestPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(activity)) {
            // requestPermissions shows a dialog, so the call is posted to the UI thread and
            // requestPermission can be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(
                        new String[]{"android.permission.BLUETOOTH_CONNECT"}, PERMISSION_REQUEST_CODE);
                }
            });
        }
    }

    /** Paired classic devices as newline-separated "Name|AA:BB:CC:DD:EE:FF" records.
     *  Never throws; empty string when there are none, "ERR:<reason>" otherwise. */
    public static String pairedDevices(Context ctx) {
        try {
            BluetoothAdapter adapter = adapterOf(ctx);
            if (adapter == null) return "ERR:no_adapter";
            if (!hasPermission(ctx)) return "ERR:permission";
            if (!adapter.isEnabled()) return "ERR:disabled";
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            StringBuilder sb = new StringBuilder();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    String name = d.getName();
                    // An unnamed device falls back to its address, so every record has a non-empty
                    // name field.
                    if (name == null || name.length() == 0) name = d.getAddress();
                    // '|' separates fields and '\n' separates records, so both are replaced in the
                    // name; for example a device named "A|B" becomes the record "A
                    // B|00:11:22:33:44:55\n".
                    sb.append(name.replace("|", " ").replace("\n", " "))
                      .append('|').append(d.getAddress()).append('\n');
                }
            }
            return sb.toString();
        } catch (SecurityException se) {
            return "ERR:permission";
        } catch (Throwable t) {
            return "ERR:" + t.getMessage();
        }
    }

    /** Send raw bytes to the printer at address. "" on success, message on failure. */
    public static String print(Context ctx, String address, byte[] data) {
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = adapterOf(ctx);
            if (adapter == null) return "This device has no Bluetooth.";
            if (!hasPermission(ctx)) return "Bluetooth permission is not allowed. Allow it and try again.";
            if (!adapter.isEnabled()) return "Bluetooth is turned off. Turn it on and try again.";
            // checkBluetoothAddress accepts only the colon-separated form with upper-case hex
            // digits, so null or malformed addresses end here with the "choose a printer" message.
            if (address == null || !BluetoothAdapter.checkBluetoothAddress(address))
                return "No printer selected. Choose a printer in Settings > Printer.";

            BluetoothDevice device = adapter.getRemoteDevice(address);
            // An ongoing discovery slows RFCOMM connections, so it is cancelled first; if that is
            // not permitted, the connect is still tried.
            try { adapter.cancelDiscovery(); } catch (SecurityException ignored) {}

            socket = connect(device);
            if (socket == null)
                return "Could not connect to the printer. Make sure it is ON, paired, in range and not connected to another phone.";

            OutputStream out = socket.getOutputStream();
            // Each 1024-byte chunk is flushed and followed by a 15 ms pause; for example 3000
            // bytes go out as 1024, 1024 and 952, which adds about 45 ms before the final 600 ms
            // wait.
            final int CHUNK = 1024;
            for (int off = 0; off < data.length; off += CHUNK) {
                int len = Math.min(CHUNK, data.length - off);
                out.write(data, off, len);
                out.flush();
                Thread.sleep(15); // pace the stream so the printer buffer never overflows
            }
            // The close in finally happens only after this pause, so bytes still in transit are
            // not cut off.
            Thread.sleep(600); // give the printer time to finish before closing
            return "";
        } catch (SecurityException se) {
            return "Bluetooth permission is not allowed. Allow it and try again.";
        } catch (Throwable t) {
            return "Printing failed: " + t.getMessage();
        } finally {
            // Runs on success and on every failure after a socket was made; an early return leaves
            // socket null, so nothing is closed.
            if (socket != null) { try { socket.close(); } catch (Throwable ignored) {} }
        }
    }

    /** Secure connect first, then insecure, then the reflection channel-1 fallback. */
    private static BluetoothSocket connect(BluetoothDevice device) {
        // Each attempt uses a fresh socket: first secure SPP, then insecure SPP with no
        // authentication or encryption, then the hidden createRfcommSocket on channel 1, reached
        // by reflection, which skips the service-record lookup.
        for (int attempt = 0; attempt < 3; attempt++) {
            BluetoothSocket s = null;
            try {
                if (attempt == 0) {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else if (attempt == 1) {
                    s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    Method m = device.getClass()
                            .getMethod("createRfcommSocket", int.class);
                    s = (BluetoothSocket) m.invoke(device, 1);
                }
                // connect blocks until it connects or fails. On a failure the socket is closed and
                // the loop waits 300 ms before trying the next method.
                s.connect();
                return s;
            } catch (Throwable t) {
                if (s != null) { try { s.close(); } catch (Throwable ignored) {} }
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            }
        }
        // Null tells print that all three methods failed.
        return null;
    }
}
