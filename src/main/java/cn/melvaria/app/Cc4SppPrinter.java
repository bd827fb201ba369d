/*
 * Drives a Bluetooth serial printer by calling the Android Bluetooth classes through reflection,
 * and reports every outcome as a one-line JSON string with ok and message fields. connect opens an
 * RFCOMM socket to a bonded device found by resolveDevice and keeps the socket, its output stream
 * and the device address as shared state. print checks the payload, reuses that connection when
 * the address still matches or reconnects first, then writes the bytes. Every public method is
 * synchronized, so one call at a time changes the shared state, and close resets it after any
 * failure that may have reached the link.
 */
package cn.melvaria.app;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;

final class Cc4SppPrinter {
    /**
     * Service UUID handed to createRfcommSocketToServiceRecord each time a connection is opened.
     */
    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private Object socket;
    private OutputStream output;
    /**
     * Address of the device behind socket and output; it is null whenever no connection is held,
     * and print compares it case-insensitively to decide whether to reuse the link.
     */
    private String connectedAddress;

    synchronized String listPairedPrinters() {
        try {
            Collection<?> devices = (Collection<?>) call(bluetoothAdapter(), "getBondedDevices");
            StringBuilder json = new StringBuilder("[");
            boolean first = true;
            // The first flag puts a comma before every entry but the first, giving e.g.
            // [{"name":"A","address":"X"}]; any failure returns an error object instead of a
            // partial array.
            for (Object device : devices) {
                // String.valueOf turns a null name into the text "null", so escape never receives
                // null.
                String name = String.valueOf(call(device, "getName"));
                String address = String.valueOf(call(device, "getAddress"));
                if (!first) {
                    json.append(',');
                }
                first = false;
                json.append("{\"name\":\"").append(escape(name))
                        .append("\",\"address\":\"").append(escape(address)).append("\"}");
            }
            return json.append(']').toString();
        } catch (Exception exception) {
            return error(exception.getMessage());
        }
    }

    synchronized String connect(String requestedDevice) {
        Object device = null;
        try {
            // The device is resolved before the old connection is closed, so an unknown name
            // leaves an existing link open.
            device = resolveDevice(requestedDevice);
            String address = String.valueOf(call(device, "getAddress"));
            close();
            Object newSocket = call(device, "createRfcommSocketToServiceRecord", UUID.fromString(SPP_UUID));
            // Stored before connect is tried so that close in the catch block also releases a
            // socket whose connect failed.
            socket = newSocket;
            call(newSocket, "connect");
            output = (OutputStream) call(newSocket, "getOutputStream");
            // Set last, after the stream is obtained, so a non-null connectedAddress means the
            // connection is usable.
            connectedAddress = address;
            return ok("已连接 " + call(device, "getName"));
        } catch (Exception exception) {
            if (device != null) close();
            return error(exception.getMessage());
        }
    }

    synchronized String print(String requestedDevice, String taskId, String base64Payload,
                              String expectedSha256) {
        try {
            // Malformed arguments are rejected without touching the connection; a bad base64
            // string makes decode throw IllegalArgumentException, caught below like an unknown
            // device.
            if (taskId == null || taskId.trim().isEmpty()
                    || base64Payload == null || expectedSha256 == null
                    || !expectedSha256.matches("[0-9a-fA-F]{64}")) {
                return error("蓝牙打印参数无效");
            }
            byte[] payload = Base64.getDecoder().decode(base64Payload);
            String actualSha256 = hex(MessageDigest.getInstance("SHA-256").digest(payload));
            if (!actualSha256.equalsIgnoreCase(expectedSha256)) {
                return error("蓝牙打印内容校验失败");
            }
            Object device = resolveDevice(requestedDevice);
            String address = String.valueOf(call(device, "getAddress"));
            // Reconnects when no stream is open or it belongs to another device; connect re-enters
            // the same lock, and its reply is returned unchanged unless it carries the ok marker.
            if (output == null || !address.equalsIgnoreCase(connectedAddress)) {
                String connectResult = connect(requestedDevice);
                if (!connectResult.contains("\"ok\":true")) {
                    return connectResult;
                }
            }
            output.write(payload);
            output.flush();
            return ok("CC4 任务已发送");
        } catch (IllegalArgumentException nothingSent) {
            // Thrown before anything is written, so the link stays open.
            return error(nothingSent.getMessage());
        } catch (Exception exception) {
            // A failed write may have partly reached the printer, so the link is dropped and the
            // reply calls the result unknown.
            close();
            return error("蓝牙打印结果未知，请核对是否出纸");
        }
    }

    synchronized String disconnect() {
        close();
        return ok("已断开");
    }

    private Object bluetoothAdapter() throws Exception {
        Class<?> adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
        Method method = adapterClass.getMethod("getDefaultAdapter");
        return method.invoke(null);
    }

    private Object resolveDevice(String requested) throws Exception {
        if (requested == null || requested.trim().isEmpty()) {
            throw new IllegalArgumentException("请填写已配对的 CC4 名称");
        }
        Collection<?> devices = (Collection<?>) call(bluetoothAdapter(), "getBondedDevices");
        for (Object device : devices) {
            String name = String.valueOf(call(device, "getName"));
            String address = String.valueOf(call(device, "getAddress"));
            // The address is matched ignoring case but the name exactly; the first hit in
            // iteration order wins.
            if (requested.equalsIgnoreCase(address) || requested.equals(name)) {
                return device;
            }
        }
        throw new IllegalArgumentException("手机蓝牙中未找到已配对设备：" + requested);
    }

    /**
     * Takes the first public method whose name and parameter count match; parameter types are not
     * compared.
     */
    private static Object call(Object target, String name, Object... arguments) throws Exception {
        Method[] methods = target.getClass().getMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
                return method.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Each release has its own catch so a failing stream close still lets the socket close, and
     * the fields are cleared in every case.
     */
    private void close() {
        try {
            if (output != null) output.close();
        } catch (Exception ignored) {
        }
        try {
            if (socket != null) call(socket, "close");
        } catch (Exception ignored) {
        }
        output = null;
        socket = null;
        connectedAddress = null;
    }

    private static String ok(String message) {
        return "{\"ok\":true,\"message\":\"" + escape(message) + "\"}";
    }

    private static String error(String message) {
        return "{\"ok\":false,\"message\":\"" + escape(message == null ? "蓝牙打印失败" : message) + "\"}";
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * line breaks become spaces.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", " ").replace("\n", " ");
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // item & 255 maps the signed byte to 0..255, so -1 prints as ff.
            value.append(String.format("%02x", item & 255));
        }
        return value.toString();
    }
}
