/*
 * Stand-in for com.startapp.a.a.d.a of the StartApp SDK (not served by any registry): the bloom decoder a recipe
 * names, implemented by com.startapp.a.a.e.d.
 */
package com.startapp.a.a.d;

/**
 * <p>Decodes a bloom token.</p>
 */
public interface a {

    /**
     * Returns null if token is invalid.
     */
    com.startapp.a.a.a.b a(String token);

}
