package com.jalvelio.security.openssl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the JNI library that the build compiles from src/main/c and keeps beside this class.
 */
final class Native
{
    private static final String LIBRARY = "libjalvelio_openssl.so";

    private static UnsatisfiedLinkError failure;
    private static boolean loaded;

    private Native()
    {
    }

    /**
     * Loads the library once; every later call repeats the first outcome.
     *
     * @throws UnsatisfiedLinkError when the library is missing or cannot be loaded
     */
    static synchronized void CheckLibrary()
    {
        if (!loaded && failure == null)
        {
            try (InputStream in = Native.class.getResourceAsStream(LIBRARY))
            {
                if (in == null)
                    throw new IOException(LIBRARY + " is not on the class path beside " + Native.class.getName());
                final File file = File.createTempFile("jalvelio_openssl", ".so");
                file.deleteOnExit();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(file.getAbsolutePath());
                loaded = true;
            }
            catch (IOException | UnsatisfiedLinkError e)
            {
                failure = new UnsatisfiedLinkError("OpenSSL digest library could not be loaded: " + e.getMessage());
                failure.initCause(e);
            }
        }
        if (failure != null)
            throw failure;
    }
}
