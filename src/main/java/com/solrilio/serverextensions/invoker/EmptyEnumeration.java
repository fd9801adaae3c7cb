/*
 * Enumeration whose hasMoreElements is always false and whose nextElement always throws, so it
 * holds no state and one instance can be shared.
 */
package com.solrilio.serverextensions.invoker;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumeration that never has any elements.
 */
public class EmptyEnumeration implements Enumeration {

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException("No more elements in enumeration.");
    }
}
