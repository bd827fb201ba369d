/*
 * Checks Bluetooth printing to paired CC4 printers in two ways: through the MelvariaAndroid bridge
 * of a running MainActivity, and by driving Cc4SppPrinter directly. Before each test, the
 * Bluetooth connect permission is granted, two named devices are bonded, and the hex SHA-256 of a
 * fixed payload is computed. Every print call carries that payload as Base64 together with the
 * digest. After a call, the tests read the Robolectric socket's output sink to confirm which bytes
 * reached the link, and check whether the link is still connected.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** CC4 printing through the page bridge, and Cc4SppPrinter's rules, on Robolectric's Bluetooth stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Cc4PrintingTest {
    /**
     * The exact bytes a successful print must put on the link; BASE64 and sha256 are both derived
     * from them, so the printer's content check passes.
     */
    private static final byte[] PAYLOAD = "\u001b@CC4 test ticket\n".getBytes(StandardCharsets.US_ASCII);
    private static final String BASE64 = Base64.getEncoder().encodeToString(PAYLOAD);
    private BluetoothDevice first;
    private BluetoothDevice second;
    private String sha256;

    @Before
    public void pairTwoPrinters() throws Exception {
        // Granted up front so connecting is allowed; the bridge test later revokes it to reach the
        // permission-request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(first).setName("CC4-Front");
        second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(second).setName("CC4-Back");
        // Cc4SppPrinter finds printers in this bonded set, by name ("CC4-Back") or by address
        // ("00:11:22:33:44:01").
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(first, second)));
        // HexFormat.of() gives 64 lowercase hex characters for the 32-byte digest, which is the
        // form print takes as its last argument.
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PAYLOAD));
    }

    /** The socket the stand-in hands out for the next connection (one at a time, until reset). */
    private BluetoothSocket socket() throws IOException {
        // Although created from first, this returns the socket Robolectric is currently handing
        // out. That is why it also reaches the link opened to CC4-Back after the reset in the last
        // test.
        return first.createRfcommSocketToServiceRecord(UUID.fromString(Cc4SppPrinter.SPP_UUID));
    }

    private byte[] written(BluetoothSocket socket, int length) throws IOException {
        // readNBytes blocks until length bytes have arrived, so it returns exactly one payload's
        // worth of what the printer wrote, in write order.
        return shadowOf(socket).getOutputStreamSink().readNBytes(length);
    }

    @Test
    public void merchantPagePrintsThroughTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The merchant printers page is one the bridge lets call Bluetooth printing; the public
        // mall, committed later, is refused.
        AppHarness.commit(activity, "https://shop.example/merchant/printers");
        String printers = (String) AppHarness.bridge(activity, "cc4ListPairedPrinters");
        assertTrue(printers.contains("{\"name\":\"CC4-Front\",\"address\":\"00:11:22:33:44:01\"}"));
        assertTrue(printers.contains("{\"name\":\"CC4-Back\",\"address\":\"00:11:22:33:44:02\"}"));

        // Printing by the name CC4-Back connects on demand, so the bytes checked next come from
        // the link this call opened.
        String printed = (String) AppHarness.bridge(activity, "cc4Print", "CC4-Back", "task-1", BASE64, sha256);
        assertTrue(printed, printed.startsWith("{\"ok\":true"));
        // Equality with PAYLOAD shows that the Base64 argument was decoded and written unchanged.
        assertArrayEquals(PAYLOAD, written(socket(), PAYLOAD.length));
        assertTrue(((String) AppHarness.bridge(activity, "cc4Disconnect")).startsWith("{\"ok\":true"));
        assertFalse(socket().isConnected());

        // On a page without Bluetooth rights, the same print call returns an error JSON instead of
        // touching the printer.
        AppHarness.commit(activity, "https://shop.example/public-mall");
        assertTrue(((String) AppHarness.bridge(activity, "cc4Print", "CC4-Back", "task-2", BASE64, sha256))
            .contains("当前页面不能调用蓝牙打印"));

        AppHarness.commit(activity, "https://shop.example/merchant/printers");
        // With the permission revoked, cc4Connect answers with a message asking for permission and
        // the activity requests BLUETOOTH_CONNECT from the system.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(((String) AppHarness.bridge(activity, "cc4Connect", "CC4-Back")).contains("请允许蓝牙连接权限后重试"));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void badArgumentsAndAnUnknownDeviceLeaveTheLinkOpen() throws Exception {
        Cc4SppPrinter printer = new Cc4SppPrinter();
        // A link is opened first so the final assertion can show that none of the rejected calls
        // closed it.
        assertTrue(printer.connect("00:11:22:33:44:01").startsWith("{\"ok\":true"));
        String invalid = "{\"ok\":false,\"message\":\"蓝牙打印参数无效\"}";
        // A blank task id, a null payload and a short hash each produce exactly the same
        // invalid-arguments JSON.
        assertEquals(invalid, printer.print("CC4-Front", " ", BASE64, sha256));
        assertEquals(invalid, printer.print("CC4-Front", "task", null, sha256));
        assertEquals(invalid, printer.print("CC4-Front", "task", BASE64, "abc"));
        // "AAAA" is well-formed Base64 whose decoded bytes do not hash to sha256, so it passes the
        // argument checks and fails the content check instead.
        assertTrue(printer.print("CC4-Front", "task", "AAAA", sha256).contains("蓝牙打印内容校验失败"));
        // An unknown name is not in the bonded set, and the error message includes that name.
        assertTrue(printer.connect("CC4-Nobody").contains("手机蓝牙中未找到已配对设备：CC4-Nobody"));
        assertTrue(socket().isConnected());
    }

    @Test
    public void aFailedWriteDropsTheLinkAndLeavesTheResultUnknown() throws Exception {
        Cc4SppPrinter printer = new Cc4SppPrinter();
        printer.connect("CC4-Front");
        // Closing the read end of the pipe makes the printer's next write on the socket fail with
        // an IOException.
        shadowOf(socket()).getOutputStreamSink().close();
        // A failed write is reported as an unknown outcome, and the caller is asked to check the
        // paper, rather than as a plain failure.
        assertEquals("{\"ok\":false,\"message\":\"蓝牙打印结果未知，请核对是否出纸\"}",
            printer.print("CC4-Front", "task", BASE64, sha256));
        assertFalse(socket().isConnected());
    }

    @Test
    public void theSameAddressReusesTheLinkAndAnotherReconnects() throws Exception {
        Cc4SppPrinter printer = new Cc4SppPrinter();
        // No connect beforehand: print opens the link itself.
        assertTrue(printer.print("CC4-Front", "task-1", BASE64, sha256).startsWith("{\"ok\":true"));
        BluetoothSocket link = socket();
        // This is CC4-Front's address, so the existing link is reused and both payloads land one
        // after the other in the same sink.
        assertTrue(printer.print("00:11:22:33:44:01", "task-2", BASE64, sha256).startsWith("{\"ok\":true"));
        assertTrue(link.isConnected());
        assertArrayEquals(PAYLOAD, written(link, PAYLOAD.length));
        assertArrayEquals(PAYLOAD, written(link, PAYLOAD.length));

        // After the reset the next connection gets a fresh socket; printing to CC4-Back closes the
        // old link and writes only to the new one.
        ShadowBluetoothDevice.reset();
        assertTrue(printer.print("CC4-Back", "task-3", BASE64, sha256).startsWith("{\"ok\":true"));
        assertFalse(link.isConnected());
        assertArrayEquals(PAYLOAD, written(socket(), PAYLOAD.length));
    }
}
