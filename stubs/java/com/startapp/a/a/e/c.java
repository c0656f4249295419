/*
 * Stand-in for com.startapp.a.a.e.c of the StartApp SDK (not served by any registry): the token to bytes step of
 * the bloom decoders in this package.
 */
package com.startapp.a.a.e;

import android.util.Base64;

/**
 * <p>Reads a bloom token, the Base64 text of the bloom's bytes.</p>
 */
public final class c {

    /**
     * Returns null for a token that is not Base64.
     */
    public byte[] a(String token) {
        if (token == null) {
            return null;
        }
        try {
            return Base64.decode(token, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
