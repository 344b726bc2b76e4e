/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resources3;

public final class ResourceIds {
  public static final int resId = 2131755157;
}
