/*
 * Stand-in for com.startapp.a.a.a.a of the StartApp SDK (not served by any registry). It is only a return type of
 * com.startapp.a.a.g.c and g.b; nothing in the project reads it, so it has no members.
 */
package com.startapp.a.a.a;

/**
 * <p>What a {@link com.startapp.a.a.g.a recipe} names besides its decoder.</p>
 */
public final class a {
}
