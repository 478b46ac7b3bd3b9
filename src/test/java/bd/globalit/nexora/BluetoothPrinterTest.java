/*
 * Checks BluetoothPrinter against Robolectric's Bluetooth shadows and
 * ShadowBluetoothPrinterSocket. @Before grants BLUETOOTH_CONNECT, turns the adapter on and bonds
 * two named printers, and each test then changes one condition at a time, so the expected messages
 * also show which check wins when several fail. pairedDevices gives one name|address line per
 * bonded device, and print gives an empty string on success or a message saying why it failed.
 */
package bd.globalit.nexora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import bd.globalit.nexora.stubs.ShadowBluetoothPrinterSocket;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String COUNTER = "00:11:22:33:44:55";
    private static final String KITCHEN = "66:77:88:99:AA:BB";

    private final NexoraActivity activity = Robolectric.buildActivity(NexoraActivity.class).setup().get();
    private BluetoothAdapter adapter;

    @Before
    public void pairTwoPrinters() {
        // The socket shadow keeps switched-on printers and received bytes in static state, so it
        // is cleared before each test.
        ShadowBluetoothPrinterSocket.reset();
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The names hold '|' and a newline, the two separators of the list format, and the first
        // test expects both turned into spaces.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(
                Arrays.asList(device(COUNTER, "Counter|Printer"), device(KITCHEN, "Kitchen\nPrinter"))));
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static Set<String> lines(String s) {
        // Compared as sets, so the order in which the adapter reports devices does not matter.
        return new HashSet<>(Arrays.asList(s.split("\n")));
    }

    @Test
    public void pairedDevicesListsCleanedNamesWithAddresses() {
        assertEquals(new HashSet<>(Arrays.asList("Counter Printer|" + COUNTER, "Kitchen Printer|" + KITCHEN)),
                lines(BluetoothPrinter.pairedDevices(activity)));

        // A device with no name is listed under its address, as address|address.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(COUNTER, null))));
        assertEquals(COUNTER + "|" + COUNTER + "\n", BluetoothPrinter.pairedDevices(activity));
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        assertEquals("", BluetoothPrinter.pairedDevices(activity));
    }

    @Test
    public void pairedDevicesTellsWhyItCannotList() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off the answer is ERR:disabled. Once the permission is also denied it
        // becomes ERR:permission, so the permission check comes first.
        assertEquals("ERR:disabled", BluetoothPrinter.pairedDevices(activity));
        shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        assertEquals("ERR:permission", BluetoothPrinter.pairedDevices(activity));
    }

    @Test
    public void printSendsTheWholeJobInOrder() {
        ShadowBluetoothPrinterSocket.switchOn(KITCHEN, true);
        byte[] job = new byte[3000];
        // A running byte pattern, so a dropped, doubled or cut-short write changes what is
        // received. Only KITCHEN is switched on, and the COUNTER check shows the bytes went to the
        // chosen address alone.
        for (int i = 0; i < job.length; i++) job[i] = (byte) (i * 7);
        assertEquals("", BluetoothPrinter.print(activity, KITCHEN, job));
        assertArrayEquals(job, ShadowBluetoothPrinterSocket.received(KITCHEN));
        assertEquals(0, ShadowBluetoothPrinterSocket.received(COUNTER).length);
    }

    @Test
    public void printTellsWhyItFailed() {
        byte[] job = {0x1B, 0x40};
        // Each step adds one failing condition and keeps the earlier state. First comes a bad
        // address with all else fine, then COUNTER, which was never switched on, then the adapter
        // off, then the permission denied as well. The last message is about the permission even
        // though the adapter is still off. No failed call may reach the socket.
        assertTrue(BluetoothPrinter.print(activity, "not-an-address", job).startsWith("No printer selected."));
        assertTrue(BluetoothPrinter.print(activity, COUNTER, job).startsWith("Could not connect to the printer."));
        shadowOf(adapter).setEnabled(false);
        assertTrue(BluetoothPrinter.print(activity, COUNTER, job).startsWith("Bluetooth is turned off."));
        shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        assertTrue(BluetoothPrinter.print(activity, COUNTER, job).startsWith("Bluetooth permission is not allowed."));
        assertEquals(0, ShadowBluetoothPrinterSocket.received(COUNTER).length);
    }

    @Test
    public void permissionIsRequestedOnlyWhenNotGranted() {
        // With BLUETOOTH_CONNECT granted no request is made; once it is denied, exactly that one
        // permission is requested.
        BluetoothPrinter.requestPermission(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        BluetoothPrinter.requestPermission(activity);
        assertArrayEquals(new String[] {CONNECT}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
