/*
 * Decides whether a navigation request is for a merchant backlog workbook and, if so, downloads
 * and verifies it. forNavigation accepts only a main-frame GET with a user gesture, not a redirect,
 * from the downloads page, aimed at an exact backlog file path on the configured origin, and
 * rebuilds the URL from that origin plus the checked path. fetchWorkbook sends the session cookie without
 * following redirects, demands an uncompressed response of the spreadsheet type, and passes the
 * stream to checkedWorkbook, which enforces the declared length, the ZIP signature and the SHA-256
 * header.
 */
package cn.melvaria.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Authorizes and fetches only a same-origin exact merchant backlog Excel response. */
final class MerchantBacklogExport {
    static final String FILE_NAME = "程急送-积压货品.xlsx";
    private static final String DOWNLOADS_PAGE = "/merchant/downloads";
    /**
     * matches() must cover the whole path, so only a lower-case UUID between the fixed prefix and
     * /file passes; extra segments fail.
     */
    private static final Pattern FILE_PATH = Pattern.compile(
            "/api/merchant/downloads/backlog/[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}/file");
    static final String MIME =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * 3 MiB cap; the declared length must lie between 4 and this value.
     */
    private static final int MAX_BYTES = 3 * 1024 * 1024;
    private static final String HEX = "0123456789abcdef";

    /**
     * Holds the configured origin plus the checked path; no other part of the requested URL is
     * carried over.
     */
    private final URL fileUrl;

    private MerchantBacklogExport(URL fileUrl) {
        this.fileUrl = fileUrl;
    }

    static MerchantBacklogExport forNavigation(
            String configuredOrigin,
            String merchantPageUrl,
            String requestedUrl,
            String method,
            boolean isMainFrame,
            boolean hasUserGesture,
            boolean isRedirect
    ) {
        // Every gate runs before any parsing; a subframe, a missing gesture, a redirect, a non-GET
        // method or either URL off the configured origin returns null.
        if (!isMainFrame
                || !hasUserGesture
                || isRedirect
                || !"GET".equals(method)
                || !NavigationPolicy.isSameOrigin(configuredOrigin, merchantPageUrl)
                || !NavigationPolicy.isSameOrigin(configuredOrigin, requestedUrl)) {
            return null;
        }
        try {
            URI pageUri = new URI(merchantPageUrl);
            URI fileUri = new URI(requestedUrl);
            String path = fileUri.getRawPath();
            // The raw path is tested, so percent-encoded forms cannot match the pattern; a query
            // or fragment rejects the request rather than being dropped.
            if (!DOWNLOADS_PAGE.equals(pageUri.getRawPath())
                    || path == null
                    || !FILE_PATH.matcher(path).matches()
                    || fileUri.getRawQuery() != null
                    || fileUri.getRawFragment() != null) {
                return null;
            }
            String origin = NavigationPolicy.normalizedOrigin(configuredOrigin);
            return new MerchantBacklogExport(new URL(origin + path));
        } catch (URISyntaxException | MalformedURLException exception) {
            return null;
        }
    }

    URL url() {
        return fileUrl;
    }

    byte[] fetchWorkbook(String sessionCookie) throws IOException {
        if (sessionCookie == null || sessionCookie.isEmpty()) {
            throw new IOException("Merchant session cookie is missing");
        }
        HttpsURLConnection connection = (HttpsURLConnection) fileUrl.openConnection();
        try {
            // Redirects are not followed, so a 3xx response fails the status check instead of
            // being chased with the cookie.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cookie", sessionCookie);
            connection.setRequestProperty("Accept", MIME);
            // Identity encoding is requested and any Content-Encoding header is rejected, so the
            // body stays byte-for-byte what the length and checksum headers describe.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // The content type must equal MIME exactly, so a value with an added parameter such as
            // a charset is rejected.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !MIME.equals(connection.getContentType())
                    || connection.getContentEncoding() != null) {
                throw new IOException("Unexpected backlog workbook response");
            }
            try (InputStream input = connection.getInputStream()) {
                return checkedWorkbook(
                        input,
                        connection.getHeaderField("Content-Length"),
                        connection.getHeaderField("X-Content-SHA256"));
            }
        } finally {
            // Runs even when a check throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Requires an exact non-empty ASCII decimal Content-Length and a lower-case
     * hexadecimal SHA-256 checksum.
     */
    static byte[] checkedWorkbook(
            InputStream input,
            String declaredLength,
            String declaredSha256
    ) throws IOException {
        // Seven digits at most keeps parseInt from overflowing; "3145728" equals MAX_BYTES and
        // passes, while "3145729" passes the pattern but fails the range check.
        if (declaredLength == null
                || !declaredLength.matches("[0-9]{1,7}")
                || declaredSha256 == null
                || !declaredSha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Missing or invalid backlog workbook metadata");
        }
        int length = Integer.parseInt(declaredLength);
        if (length < 4 || length > MAX_BYTES) {
            throw new IOException("Backlog workbook length is invalid");
        }
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the body is shorter than declared; the read that
        // follows must return -1, so a longer body is rejected too.
        new DataInputStream(input).readFully(bytes);
        // The bytes must open with P, K, 3, 4, the ZIP local file header an xlsx file starts with;
        // the minimum length of 4 keeps these indexes in range.
        if (input.read() != -1 || bytes[0] != 'P' || bytes[1] != 'K' || bytes[2] != 3 || bytes[3] != 4) {
            throw new IOException("Backlog workbook bytes have an unexpected format or length");
        }
        // Compared as lower-case hex, the only form the pattern above admits.
        if (!declaredSha256.equals(sha256Hex(bytes))) {
            throw new IOException("Backlog workbook checksum mismatch");
        }
        return bytes;
    }

    private static String sha256Hex(byte[] bytes) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder value = new StringBuilder(64);
            for (byte item : digest.digest(bytes)) {
                // >>> 4 then & 15 takes the high nibble without sign extension, so the byte 0xAB
                // yields 'a' then 'b'.
                value.append(HEX.charAt((item >>> 4) & 15))
                        .append(HEX.charAt(item & 15));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }
}
