package com.weltevo.runningcaloriecounter.common;

/**
 * applyLocale never returns normally, so code after a call to it does not run.
 */
public class LocaleHandler {
    
    // Always throws a NullPointerException
    public void applyLocale(String target) {
        throw null;
    }
}
