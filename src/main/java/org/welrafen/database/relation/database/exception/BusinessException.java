/*
 * Unchecked exception that carries only a message and records no stack trace.
 */
package org.welrafen.database.relation.database.exception;

public class BusinessException extends RuntimeException {
    public BusinessException(String s) {
        super(s);
    }

    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
