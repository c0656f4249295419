/*
 * A final class holding one private string constant and nothing else.
 */
package app.adapters;

public final class Adapters {

  private static final String ID = "b198bf4f-d5ccd33c-f2ef4d7c-3db4dfdb.Adapters";

}

/* EOF */
