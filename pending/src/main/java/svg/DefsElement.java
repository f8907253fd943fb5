/*
 * Reports the SVG element name "defs" and adds no fields of its own.
 */
package svg;

public final class DefsElement extends LocationSnapshot implements LogTag
{
	@Override
	public final String getElementName()
	{
		return "defs";
	}
}
