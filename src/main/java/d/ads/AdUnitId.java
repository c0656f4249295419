/*
 * Serializable value wrapping an Android resource ID for an ad unit; two instances are equal when
 * their resource IDs match, and hashCode mixes a fixed class constant with resId so equal
 * instances hash equally.
 */
package d.ads;

import java.io.Serializable;
import java.util.Arrays;

public final class AdUnitId implements Serializable {
  private static final long serialVersionUID = 0L;

  private static final String ID = "41150c21-06574459-d07c3b2e-a3c78459";

  public final int resId;

  public AdUnitId(int resId) {
    this.resId = resId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AdUnitId)) return false;

    final AdUnitId i = (AdUnitId) o;

    return resId == i.resId;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[]{ID, resId});
  }
}
