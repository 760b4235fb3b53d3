/*
 * Computes SHA-256 digests through MessageDigest by delegating to native methods that share one
 * context handle per instance. The handle comes from _init at construction and goes to _release in
 * finalize. Updates feed bytes into that context, and engineDigest collects 32 bytes from it.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public class SHA256
    extends MessageDigest
{
    private final long _ctx = _init();

    static
    {
        Native.CheckLibrary();
    }

    public SHA256()
    {
        super ("SHA-256");
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        super.finalize();
        _release(_ctx);
    }

    @Override
    protected int engineGetDigestLength()
    {
        // 32 bytes is the 256-bit SHA-256 output; engineDigest allocates a buffer of this same
        // size.
        return 32;
    }

    @Override
    protected void engineUpdate(
            byte input)
    {
        _update(_ctx, input);
    }

    @Override
    protected void engineUpdate(
            byte[] input,
            int offset,
            int len)
    {
        _update(_ctx, input, offset, len);
    }

    @Override
    protected byte[] engineDigest()
    {
        // Sized to match engineGetDigestLength; _digest writes the result into this array.
        final byte[] output = new byte[32];

        _digest(_ctx, output);
        return output;
    }

    @Override
    protected void engineReset()
    {
        _reset(_ctx);
    }

    private native long _init();

    private native void _release(
            long ctx
    );

    private native void _reset(
            long ctx
    );

    private native void _digest(
            long ctx,
            byte[] digest
    );

    private native void _update(
            long ctx,
            byte message
    );

    private native void _update(
            long ctx,
            byte[] message,
            int offset,
            int len
    );
}
