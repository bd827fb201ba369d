/*
 * Checks the two gates for a merchant backlog download. forNavigation turns a navigation into a
 * MerchantBacklogExport only for one exact file URL opened by GET from the downloads page with the
 * right flags, and returns null otherwise. checkedWorkbook reads a body stream and returns its
 * bytes only when they agree with a declared length string, a format check and a lowercase SHA-256
 * hex digest, and throws IOException otherwise.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class MerchantBacklogExportTest {
    private static final String APP = AppHarness.APP_URL;
    private static final String PAGE = "https://shop.example/merchant/downloads";
    private static final String FILE =
        "https://shop.example/api/merchant/downloads/backlog/0123abcd-4567-89ab-cdef-0123456789ab/file";
    /**
     * Eight-byte body treated as a valid workbook, so its matching declared length is "8".
     */
    private static final byte[] WORKBOOK = {'P', 'K', 3, 4, 20, 0, 8, 0};

    /**
     * Fixes the three trailing flags at true, true, false, the one combination the first test
     * accepts; the last three assertions of that test flip each flag in turn.
     */
    private static MerchantBacklogExport export(String page, String file, String method) {
        return MerchantBacklogExport.forNavigation(APP, page, file, method, true, true, false);
    }

    private static byte[] checked(byte[] body, String length, String sha256) throws IOException {
        return MerchantBacklogExport.checkedWorkbook(new ByteArrayInputStream(body), length, sha256);
    }

    /**
     * HexFormat.of() formats lowercase hex, the only spelling checkedWorkbook accepts, as the
     * final assertion of the second test shows.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    public void onlyAnExactBacklogFileFromTheDownloadsPageIsTakenOver() {
        // Uppercase host letters and an explicit default port 443 on the file URL still match, and
        // url() gives back the canonical lowercase, portless spelling; a query on the page URL is
        // ignored.
        assertEquals(FILE, export(PAGE + "?tab=1", FILE.replace("https://shop.example", "https://SHOP.example:443"), "GET")
            .url().toString());
        assertNull(export(PAGE, FILE, "POST"));
        assertNull(export("https://shop.example/merchant/orders", FILE, "GET"));
        // On the file URL itself, a query, a fragment, uppercase hex in the id or an extra path
        // segment each make the result null.
        assertNull(export(PAGE, FILE + "?x=1", "GET"));
        assertNull(export(PAGE, FILE + "#x", "GET"));
        assertNull(export(PAGE, FILE.replace("abcd", "ABCD"), "GET"));
        assertNull(export(PAGE, FILE.replace("/file", "/file/more"), "GET"));
        assertNull(export(PAGE, FILE.replace("shop.example", "evil.example"), "GET"));
        assertNull(export(PAGE.replace("shop.example", "evil.example"), FILE, "GET"));
        // Setting the first flag false, the second false or the third true each yields null on its
        // own.
        assertNull(MerchantBacklogExport.forNavigation(APP, PAGE, FILE, "GET", false, true, false));
        assertNull(MerchantBacklogExport.forNavigation(APP, PAGE, FILE, "GET", true, false, false));
        assertNull(MerchantBacklogExport.forNavigation(APP, PAGE, FILE, "GET", true, true, true));
    }

    @Test
    public void workbookMustMatchItsDeclaredLengthFormatAndChecksum() throws Exception {
        String sha = sha256(WORKBOOK);
        assertArrayEquals(WORKBOOK, checked(WORKBOOK, "8", sha));
        // The length header must be present and plain digits; a leading plus sign is refused even
        // though it would parse as 8.
        assertThrows(IOException.class, () -> checked(WORKBOOK, null, sha));
        assertThrows(IOException.class, () -> checked(WORKBOOK, "+8", sha));
        // "3" is shorter than the body and "9" longer; 3145729 is 3 × 1048576 + 1, one byte past 3
        // MiB.
        assertThrows(IOException.class, () -> checked(WORKBOOK, "3", sha));
        assertThrows(IOException.class, () -> checked(WORKBOOK, "3145729", sha));
        assertThrows(IOException.class, () -> checked(WORKBOOK, "9", sha));
        // A 7-byte body with its own correct length and digest still fails, so agreement of length
        // and checksum alone does not make a body acceptable.
        assertThrows(IOException.class, () -> checked(WORKBOOK, "7", sha256(Arrays.copyOf(WORKBOOK, 7))));
        byte[] notZip = WORKBOOK.clone();
        notZip[2] = 'X';
        // With the third byte changed, the body fails even though its length and its digest both
        // agree, which leaves only the format check to reject it.
        assertThrows(IOException.class, () -> checked(notZip, "8", sha256(notZip)));
        assertThrows(IOException.class, () -> checked(WORKBOOK, "8", sha256(notZip)));
        // Digest comparison is case-sensitive: the uppercase spelling of the correct digest is
        // refused.
        assertThrows(IOException.class, () -> checked(WORKBOOK, "8", sha.toUpperCase()));
    }
}
