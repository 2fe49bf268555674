package com.pelriro.util;

/**
 * Part of the billing stand-in (see IabHelper): a failed store call.
 */
public class IabException extends Exception {

    public IabException(String message) {
        super(message);
    }
}
