package com.startapp.a.a.e;

import java.io.DataInput;
import java.io.IOException;

/**
 * A decoder for a bloom whose size is given at construction.
 */
public final class a extends d {
    
    private final int rows;
    
    private final int cols;

    public a(int rows, int cols)
    {
        super();
        // The bloom size is fixed at rows times cols, not read from the content.
        this.rows = rows;
        this.cols = cols;
    }

    @Override
    protected final com.startapp.a.a.a.b a(DataInput input) throws IOException {
        com.startapp.a.a.a.b bloom = new com.startapp.a.a.a.b(rows * cols);
        // Reads as many longs as the bloom holds, bloom.b().
        a(input, bloom, bloom.b());
        return bloom;
    }

}
