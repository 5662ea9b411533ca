package com.util.support;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A RuntimeException with nested cause.
 */
@SuppressWarnings("serial")
public class ChainedException extends RuntimeException {

    /**
     * The cause. If <code>null</code>, the cause is not known.
     */
    private Throwable cause;

    public ChainedException() {
        super();
    }

    public ChainedException(String message) {
        super(message);
    }

    /**
     * Gets the cause of the exception.
     */
    public Throwable getNestedCause() {
        // A cause that is this exception itself reads as null, so printing cannot recurse into
        // itself.
        return cause == this ? null : cause;
    }

    /**
     * Prints the stack trace of this exception.
     */
    @Override
    public void printStackTrace(PrintStream s) {
        // Holding the stream's lock keeps this trace and the nested trace together, unbroken by
        // other printers locking the same stream.
        synchronized (s) {
            super.printStackTrace(s);
            Throwable thisCause = getNestedCause();
            if (thisCause != null) {
                s.println("Caused by:");
                thisCause.printStackTrace(s);
            }
        }
    }

    /**
     * Prints the stack trace of this exception to the standard error stream.
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints the stack trace of this exception to the specified print writer.
     */
    @Override
    public void printStackTrace(PrintWriter s) {
        // Same as the PrintStream variant, for writers.
        synchronized (s) {
            super.printStackTrace(s);
            Throwable thisCause = getNestedCause();
            if (thisCause != null) {
                s.println("Caused by:");
                thisCause.printStackTrace(s);
            }
        }
    }

}
