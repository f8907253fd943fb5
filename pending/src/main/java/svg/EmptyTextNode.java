/*
 * Provides one shared instance, EMPTY, of a class declaring no other members.
 */
package svg;

public final class EmptyTextNode extends RowClickListener
{
   public static final EmptyTextNode EMPTY = new EmptyTextNode();
}
