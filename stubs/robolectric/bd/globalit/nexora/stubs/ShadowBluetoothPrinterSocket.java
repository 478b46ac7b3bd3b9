// Stand-in for a paired Bluetooth printer (a device), on the RFCOMM socket: it accepts the
// connection when the printer at the socket's address is switched on, keeps every byte that it
// receives, in order, for the host to read, and refuses the connection when it is off.
// Robolectric's own Bluetooth adapter and device stand-ins serve for the rest.
package bd.globalit.nexora.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowBluetoothPrinterSocket extends ShadowBluetoothSocket {
    private static final Map<String, Boolean> SWITCHED_ON = new ConcurrentHashMap<>();
    private static final Map<String, ByteArrayOutputStream> RECEIVED = new ConcurrentHashMap<>();

    @RealObject private BluetoothSocket realSocket;
    private volatile boolean connected;

    /** Switches the printer at this address on or off. */
    public static void switchOn(String address, boolean on) {
        SWITCHED_ON.put(address, on);
    }

    /** Every byte that the printer at this address has received, in order. */
    public static byte[] received(String address) {
        ByteArrayOutputStream sink = RECEIVED.get(address);
        if (sink == null) return new byte[0];
        synchronized (sink) {
            return sink.toByteArray();
        }
    }

    /** Switches every printer off and forgets what they received. */
    public static void reset() {
        SWITCHED_ON.clear();
        RECEIVED.clear();
    }

    private String address() {
        return realSocket.getRemoteDevice().getAddress();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!SWITCHED_ON.getOrDefault(address(), false)) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        connected = true;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        ByteArrayOutputStream sink = RECEIVED.computeIfAbsent(address(), a -> new ByteArrayOutputStream());
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }
            @Override public void write(byte[] b, int off, int len) throws IOException {
                if (!connected) throw new IOException("socket closed");
                synchronized (sink) {
                    sink.write(b, off, len);
                }
            }
        };
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
    }
}
