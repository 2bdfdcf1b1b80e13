/*
 * An immutable pair of an int code and a message, both set once in the constructor; toString shows
 * both for logs.
 */
package net.vallara.common.utils;

/**
 * The one error type of the framework: a code and a message, handed to failure callbacks.
 */
public class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A null message prints as null.
        return "ErrorInfo{code=" + code + ", message=" + message + "}";
    }
}
