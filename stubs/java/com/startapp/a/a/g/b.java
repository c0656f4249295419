/*
 * Stand-in for com.startapp.a.a.g.b of the StartApp SDK (not served by any registry): what com.startapp.a.a.g.c
 * holds for each recipe.
 */
package com.startapp.a.a.g;

/**
 * <p>The parts of one {@link a} recipe.</p>
 */
public interface b {

    com.startapp.a.a.d.a a();

    com.startapp.a.a.a.a b();

}
