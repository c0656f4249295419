/*
 * Reads bytes laid out as one ignored int, an int count, then that many longs. a(byte[]) skips the
 * first int, and a(DataInput) checks the count before sizing and filling the result.
 */
package com.startapp.a.a.e;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Some redundant bytes exist in the content,
 * these methods are used for reading the bloom and skipping those bytes</p>
 */
public final class e extends d {
    
    @Override
    protected final DataInput a(byte[] bytes) {
        DataInput input = super.a(bytes);
        try {
            input.readInt();
            return input;
        } catch (IOException ex) {
            // d.a(String) catches this exception and returns null.
            throw new RuntimeException("problem incrementInputStreamForBackwordCompatability", ex);
        }
    }
    
    @Override
    protected final com.startapp.a.a.a.b a(DataInput input) throws IOException {
        long pages = input.readInt();
        if (pages < 0) {
            throw new IOException("HighPageCountException: negative page count " + pages);
        }
        // Each long takes 8 bytes, so a count of 3 needs at least 24 remaining bytes. The check
        // runs because DataInputStream is an InputStream.
        if (input instanceof InputStream && pages > ((InputStream) input).available() / 8) {
            throw new IOException("HighPageCountException: page count " + pages + " exceeds content");
        }
        // Shifting by 6 passes count*64, so a count of 3 gives 192.
        com.startapp.a.a.a.b bloom = new com.startapp.a.a.a.b(pages << 6);
        a(input, bloom, pages);
        return bloom;
    }

}
