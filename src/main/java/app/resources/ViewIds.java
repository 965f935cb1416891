/*
 * Groups two fixed int constants for callers to reference by name.
 */
package app.resources;

public final class ViewIds {
  public static final int firstViewId = 2131361799;

  public static final int secondViewId = 2131361800;
}
