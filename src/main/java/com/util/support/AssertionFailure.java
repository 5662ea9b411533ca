/*
 * Unchecked exception thrown by the assertion helpers when a checked condition fails.
 */
package com.util.support;

public class AssertionFailure extends ChainedException {

    public AssertionFailure() {
        super();
    }

    public AssertionFailure(String message) {
        super(message);
    }

}
