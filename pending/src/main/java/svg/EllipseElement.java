/*
 * Holds an ellipse's centre and two radii as lengths and reports the name "ellipse".
 */
package svg;

public final class EllipseElement extends ConfigCoroutine
{
	public Length cx;
	public Length cy;
	public Length rx;
	public Length ry;

	@Override
	public final String getElementName()
	{
		return "ellipse";
	}
}
