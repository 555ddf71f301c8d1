/*
 * An unchecked exception that carries a KD error code, which callers read from the public error
 * field.
 */
package com.g5e;

/**
 * A KD error code for the engine, numbered as in OpenKODE: 5 means not yet, try again, and 24
 * means no such entry.
 */
public class KDNativeError extends RuntimeException
{
    public KDNativeError(int error)
    {
        super("KD error " + error);
        this.error = error;
    }

    public final int error;
}
