/*
 * Exposes one fixed int constant that callers reference by name.
 */
package app.resources;

public final class AttrIds
{
    public static final int attrId = 2130968578;
}
