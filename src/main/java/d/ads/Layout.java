/*
 * Serializable value pairing a resource ID with an AdUnitId. Two layouts are equal only when both
 * resId and adUnitId match, with Objects.equals treating two null adUnitIds as equal.
 */
package d.ads;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public final class Layout implements Serializable {
  private static final long serialVersionUID = 0L;

  private static final String ID = "d6d5511e-f3ee796d-bc2bfa79-1b2b6330";

  public final int resId;

  public final AdUnitId adUnitId;

  public Layout(int resId, AdUnitId adUnitId) {
    this.resId = resId;
    this.adUnitId = adUnitId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Layout)) return false;

    final Layout i = (Layout) o;

    return resId == i.resId && Objects.equals(adUnitId, i.adUnitId);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode uses adUnitId.hashCode, so equal AdUnitIds give equal hashes, and a null
    // adUnitId contributes 0.
    return Arrays.hashCode(new Object[]{ID, resId, adUnitId});
  }
}
