/*
 * Computes MD5 digests through the standard MessageDigest API by forwarding each engine call to
 * native methods. Each instance gets a native context handle from _init when it is constructed,
 * passes it to every update, digest and reset call, and hands it to _release when finalized.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public class MD5
    extends MessageDigest
{
    /**
     * Handle returned by _init during construction; every native call on this object receives it.
     */
    private final long _ctx = _init();

    static
    {
        // Runs once when the class is initialized, before any constructor can reach _init.
        Native.CheckLibrary();
    }

    public MD5()
    {
        super ("MD5");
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
        return 16;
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
        final byte[] output = new byte[16];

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
