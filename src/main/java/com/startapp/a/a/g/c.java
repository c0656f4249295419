package com.startapp.a.a.g;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Holds the {@link b} implementation for each {@link a} recipe</p>
 * 
 * @see a
 */
public final class c {

    private final Map<a, b> a_4;

    public c() {
        a_4 = new HashMap<a, b>();
        // Each recipe maps to exactly one implementation; a recipe not put here makes get return
        // null, so a() and b() would then throw.
        a_4.put(a.ZERO, new g());
        a_4.put(a.THREE, new f());
        a_4.put(a.FOUR, new e());
        a_4.put(a.FIVE, new d());
    }

    public final com.startapp.a.a.a.a a(a recipe) {
        return a_4.get(recipe).b();
    }
    
    public final com.startapp.a.a.d.a b(a recipe) {
        return a_4.get(recipe).a();
    }
    
}
