/*
 * Checks the AES-128 round trip and the hash and URL-encoding helpers against fixed expected
 * outputs.
 */
package com.calvotor.crankyfoodfriends.android;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureTest {
    /**
     * Zero-pads the hex to two digits per byte so that leading zero bytes survive: {0x00, 0x0f}
     * gives BigInteger 15, and "%04x" prints "000f".
     */
    private static String hex(byte[] b) {
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    @Test
    public void aesRoundTrip() {
        byte[] data = "twenty bytes of data".getBytes();
        byte[] sealed = CryptAES128.Encrypt("0123456789abcdef", "fedcba9876543210", data);
        // The 20 input bytes come back as 32, which is two 16-byte blocks.
        assertEquals(32, sealed.length);
        assertArrayEquals(data, CryptAES128.Decrypt("0123456789abcdef", "fedcba9876543210", sealed));
        // Decrypting with a different first argument gives null rather than throwing.
        assertNull(CryptAES128.Decrypt("0123456789abcdeX", "fedcba9876543210", sealed));
    }

    @Test
    public void hashesAndEncoding() {
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(md5, Secure.md5("abc"));
        // All three MD5 entry points must agree on the same digest for "abc".
        assertEquals(md5, hex(Secure.md5FromBin(ByteBuffer.wrap("abc".getBytes()))));
        assertEquals(md5, Secure.md5FromByteBuffer(ByteBuffer.wrap("abc".getBytes())));
        // RFC 2202, test case 2.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                hex(Secure.hmacsha1("what do ya want for nothing?".getBytes(), "Jefe".getBytes())));
        // A space becomes %20, not +, and + itself is escaped.
        assertEquals("a%20b%2Bc", Secure.urlEncode("a b+c"));
    }
}
