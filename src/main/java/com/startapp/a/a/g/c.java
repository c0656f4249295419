/*
 * Maps four recipe constants to handler objects and delegates to them: a(recipe) returns the
 * handler's b() and b(recipe) returns its a().
 */
package com.startapp.a.a.g;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Holds the {@link b} implementation for each {@link a} recipe</p>
 * 
 * @see a
 */
public final class c {

    private final Map<a, b> implementations;

    public c() {
        implementations = new HashMap<a, b>();
        implementations.put(a.ZERO, new g());
        implementations.put(a.THREE, new f());
        implementations.put(a.FOUR, new e());
        implementations.put(a.FIVE, new d());
    }

    public final com.startapp.a.a.a.a a(a recipe) {
        // A recipe with no entry, including null, gets null from the map, and this call throws
        // NullPointerException.
        return implementations.get(recipe).b();
    }
    
    public final com.startapp.a.a.d.a b(a recipe) {
        return implementations.get(recipe).a();
    }
    
}
