/*
 * Stand-in for com.startapp.a.a.g.d of the StartApp SDK (not served by any registry): the {@link b} of recipe
 * FIVE in com.startapp.a.a.g.c. The tree tells nothing that sets recipes apart, so each one reads tokens that carry
 * their own size.
 */
package com.startapp.a.a.g;

/**
 * <p>Recipe {@link a#FIVE}.</p>
 */
public final class d implements b {

    @Override
    public com.startapp.a.a.d.a a() {
        return new com.startapp.a.a.e.e();
    }

    @Override
    public com.startapp.a.a.a.a b() {
        return new com.startapp.a.a.a.a();
    }

}
