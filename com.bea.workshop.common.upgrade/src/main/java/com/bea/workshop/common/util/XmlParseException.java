/*
 * Checked exception wrapping a parser failure and reusing its message, so the cause must not be
 * null.
 */
package com.bea.workshop.common.util;

/**
 * Thrown when a text cannot be parsed as XML.
 */
public final class XmlParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
