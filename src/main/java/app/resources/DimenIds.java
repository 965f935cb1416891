/*
 * Groups four fixed int constants that callers reference by name instead of by literal value.
 */
package app.resources;

public final class DimenIds {
  public static final int firstDimenId = 2131165648;

  public static final int secondDimenId = 2131165650;

  public static final int thirdDimenId = 2131165658;

  public static final int fourthDimenId = 2131165659;
}
