/*
 * Stand-in for com.startapp.a.a.g.a of the StartApp SDK (not served by any registry): the recipes that
 * com.startapp.a.a.g.c maps.
 */
package com.startapp.a.a.g;

/**
 * <p>A bloom recipe.</p>
 *
 * @see c
 */
public enum a {
    ZERO, THREE, FOUR, FIVE
}
