// Stand-in for the framework's LogicException.
package com.af.v4.system.common.core.exception;

public class LogicException extends RuntimeException {
    private final String stack;

    public LogicException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
