/*
 * Checks the MD4 and MD5 engines against known digests, the one-time-password chain against RFC
 * 2289 values, and CodeLib's web keys against an OtpComputer run for the current GMT day and hour.
 */
package com.bradarix.client.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradarix.client.CodeLib;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class KeysTest {

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Takes the algorithm first, unlike the OtpComputer constructor, and returns upper-case hex.
     */
    private static String otp(int algorithm, int count, String seed, String passphrase) {
        OtpComputer otp = new OtpComputer(count, seed, passphrase, algorithm);
        otp.compute();
        return otp.toString();
    }

    @Test
    public void digestsMatchTheRfcValues() {
        String eighty = "12345678901234567890123456789012345678901234567890123456789012345678901234567890";
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", hex(new Md4Digest("abc").digest()));
        assertEquals("d9130a8164549fe818874806e1c7014b", hex(new Md4Digest("message digest").digest()));
        // Eighty bytes need (80 + 8) / 64 + 1 = 2 blocks, so this line exercises the multi-block
        // path.
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", hex(new Md4Digest(eighty).digest()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(new Md5Digest("abc").digest()));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(new Md5Digest(eighty.getBytes()).digest()));
        // Empty input still yields one block that holds only the 0x80 marker and a zero length.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(new Md5Digest("").digest()));
    }

    @Test
    public void oneTimePasswordsMatchRfc2289() {
        assertEquals("9E876134D90499DD", otp(5, 0, "TeSt", "This is a test."));
        assertEquals("7965E05436F5029F", otp(5, 1, "TeSt", "This is a test."));
        // A count of 99 means 100 hash-and-fold steps in total.
        assertEquals("50FE1962C4965880", otp(5, 99, "TeSt", "This is a test."));
        assertEquals("5AA37A81F212146C", otp(5, 99, "alpha1", "AbCdEfGhIjK"));
        // Algorithm 4 switches the same seed and passphrase to MD4.
        assertEquals("D1854218EBBB0B51", otp(4, 0, "TeSt", "This is a test."));
        assertEquals("C5E612776E6C237A", otp(4, 99, "TeSt", "This is a test."));
    }

    @Test
    public void webKeysUseTheCurrentGmtHour() throws Exception {
        SimpleDateFormat ddHH = new SimpleDateFormat("ddHH");
        ddHH.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The sequence is the GMT day and hour read as a number; day 15 at hour 09 gives 1509.
        // Computing the value both before and after getOtp lets the check pass even if the hour
        // changes during the call.
        String before = otp(5, Integer.parseInt(ddHH.format(new Date())), "GFDHGFGJNGH", "ANDROID-1");
        String key = CodeLib.getOtp("ANDROID-1");
        String after = otp(5, Integer.parseInt(ddHH.format(new Date())), "GFDHGFGJNGH", "ANDROID-1");
        assertTrue(key.equals(before) || key.equals(after));

        String strong = CodeLib.getWebStrongKey("ANDROID-1");
        // The strong key decodes to 256 bytes and must differ between device ids.
        assertEquals(256, Base64.getDecoder().decode(strong).length);
        assertNotEquals(strong, CodeLib.getWebStrongKey("ANDROID-2"));
    }
}
