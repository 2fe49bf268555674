package com.pelriro;

/**
 * Action and result extra of the local broadcasts that tell the catalog a download has finished.
 */
public class MyIntentService {

    public static final String ACTION = "com.pelriro.RESPONSE";
    public static final String RESULT = "resultado";
}
