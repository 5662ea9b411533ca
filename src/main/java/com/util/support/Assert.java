package com.util.support;

/**
 * Static checks that throw AssertionFailure, an unchecked exception, whenever a condition does not
 * hold.
 */
public class Assert {
    /**
     * Assert boolean expression is true.
     */
    public static void isTrue(boolean expression, String failMessage) {
        if (!expression) {
            Assert.fail(failMessage);
        }
    }

    /**
     * Assert value is not null
     */
    public static void notNull(Object value, String failMessage) {
        isTrue(value != null, failMessage);
    }

    /**
     * Throw an AssertionFailure with the given message.
     */
    public static void fail(String failMessage) {
        throw new AssertionFailure(failMessage);
    }

}
