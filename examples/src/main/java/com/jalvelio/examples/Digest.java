/*
 * For each file name given, reads the file once in 64 KiB blocks and feeds every block to both an
 * MD5 and a SHA-256 digest. It then prints the two digests in lowercase hex, followed by the name,
 * with two spaces between fields. A file that cannot be opened or read throws IOException out of
 * main, so later names are not processed.
 */
package com.jalvelio.examples;

import com.jalvelio.security.openssl.MD5;
import com.jalvelio.security.openssl.SHA256;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Prints the MD5 and SHA-256 of each file named on the command line.
 */
public class Digest
{
    public static void main(String[] args) throws IOException
    {
        for (String name : args)
        {
            MessageDigest md5 = new MD5();
            MessageDigest sha256 = new SHA256();
            try (InputStream in = new FileInputStream(name))
            {
                byte[] buffer = new byte[65536];
                int count;
                // read returns -1 at end of file; it cannot return 0 here because the buffer is
                // not empty.
                while ((count = in.read(buffer)) > 0)
                {
                    md5.update(buffer, 0, count);
                    sha256.update(buffer, 0, count);
                }
            }
            System.out.println(hex(md5.digest()) + "  " + hex(sha256.digest()) + "  " + name);
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        // %02x prints a byte unsigned in two digits, so -1 gives ff and 10 gives 0a.
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }
}
