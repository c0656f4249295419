/*
 * Turns a string token into a decoded result. The token reader yields bytes, a(byte[]) wraps them
 * in a DataInput, and the subclass's a(DataInput) builds the result. Any exception becomes a null
 * return.
 */
package com.startapp.a.a.e;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>Base class for bloom decoder.</p>
 * <p>Subclasses should redefine the {@link #a(DataInput)} method.</p>
 */
public abstract class d implements com.startapp.a.a.d.a {
    
    private final c tokenReader = new c();
    
    /**
     * Returns null if token is invalid.
     */
    public final com.startapp.a.a.a.b a(String token) {
        try {
            byte[] bytes = tokenReader.a(token);
            if (null == bytes) {
                return null;
            }
            return a(a(bytes));
        } catch (Exception e) {
            // Only failures whose message names HighPageCountException are logged, together with
            // the token; all others return null silently.
            if(e.getMessage() != null && e.getMessage().contains("HighPageCountException")){
                System.err.println("HighPageCountException (PLM-2573) " + e.getMessage() + ", bad bloom token: "+ token);
            }
            return null;
        }
    }
    
    protected static void a(DataInput input, com.startapp.a.a.a.b bloom, long pages) throws IOException {
        int pageCount = bloom.c();
        for (int i = 0; i < pageCount; i++) {
            long[] page = bloom.a(i);
            // pages counts longs, at most 4096 per page. Because of the && order, pages is not
            // decremented when j reaches 4096, and once the count is used up the remaining pages
            // are left unread.
            for (int j = 0; j < 4096 && pages-- > 0; j++) {
                page[j] = input.readLong();
            }
        }
    }

    protected DataInput a(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new DataInputStream(in);
    }
    
    protected abstract com.startapp.a.a.a.b a(DataInput input) throws IOException;

}
