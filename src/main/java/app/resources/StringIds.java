/*
 * Groups four fixed int constants; the third and fourth hold values in reverse numeric order.
 */
package app.resources;

public final class StringIds {
  public static final int firstStringId = 2131624220;

  public static final int secondStringId = 2131624221;

  public static final int thirdStringId = 2131624223;

  public static final int fourthStringId = 2131624222;
}
