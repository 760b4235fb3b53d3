/*
 * Checks the MD5 and SHA256 digests against expected hex results, with input fed as a slice of an
 * array, as single bytes, and after a reset().
 */
package com.jalvelio.security.openssl;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class DigestTest
{
    /**
     * Gives lowercase hex, two digits per byte; %02x prints a Byte as unsigned, so (byte) -1
     * becomes "ff".
     */
    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    private static void check(MessageDigest digest, String abc, String empty)
    {
        byte[] input = "xxabcxx".getBytes(StandardCharsets.US_ASCII);
        // Offset 2 and length 3 pick "abc" out of "xxabcxx", so the digest is right only if the
        // slice bounds are honoured.
        digest.update(input, 2, 3);
        assertEquals(abc, hex(digest.digest()));
        // digest() leaves the context ready for a new message
        digest.update((byte) 'a');
        digest.update((byte) 'b');
        digest.update((byte) 'c');
        assertEquals(abc, hex(digest.digest()));
        digest.update(input, 0, 4);
        // reset() discards the "xxab" fed before it, so the result must equal the empty-message
        // digest.
        digest.reset();
        assertEquals(empty, hex(digest.digest()));
    }

    @Test
    public void md5AndSha256MatchKnownValues()
    {
        check(new MD5(), "900150983cd24fb0d6963f7d28e17f72", "d41d8cd98f00b204e9800998ecf8427e");
        check(new SHA256(), "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
    }
}
