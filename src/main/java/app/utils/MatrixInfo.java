/*
 * Serializable holder for two translation factors and an effects flag. Custom writeObject and
 * readObject methods store exactly three primitive values in a fixed order.
 */
package app.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Holds matrix information.
 * 
 */
public final class MatrixInfo implements Serializable {

  private static final long serialVersionUID = 0L;

  public float imageViewXTranslateFactor;

  public float bitmapXTranslateFactor;

  public boolean useEffects;

  /**
   * Writes float, float, boolean; readObject must read in this same order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeFloat(imageViewXTranslateFactor);
    out.writeFloat(bitmapXTranslateFactor);
    out.writeBoolean(useEffects);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    imageViewXTranslateFactor = in.readFloat();
    bitmapXTranslateFactor = in.readFloat();
    useEffects = in.readBoolean();
  }

  /**
   * With no stream data, the fields keep their defaults of 0, 0 and false.
   */
  private void readObjectNoData() throws ObjectStreamException {}

}
