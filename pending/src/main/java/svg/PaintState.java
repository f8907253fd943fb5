/*
 * Holds the fill and stroke paints, flags saying whether each is used, their paint sources, an
 * opacity flag and a style set. The default constructor sets up both paints with the same flags,
 * hinting and default typeface, so they differ only in fill versus stroke style. The copy
 * constructor builds new Paint and LocatorDecision objects from the source's ones rather than
 * sharing them, and clones the style set.
 */
package svg;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

public final class PaintState
{
	public final Paint fillPaint;
	public final Paint strokePaint;
	public boolean hasFill;
	public LocatorDecision fill;
	public boolean hasStroke;
	public LocatorDecision stroke;
	public boolean inheritOpacity;
	public final CheckChangeListener styles;

	public PaintState()
	{
		this.fillPaint = new Paint();
		this.fillPaint.setFlags(193);
		this.fillPaint.setHinting(0);
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setTypeface(Typeface.DEFAULT);
		this.strokePaint = new Paint();
		this.strokePaint.setFlags(193);
		this.strokePaint.setHinting(0);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setTypeface(Typeface.DEFAULT);
		this.styles = CheckChangeListener.createDefault();
	}

	public PaintState(PaintState other)
	{
		this.hasFill = other.hasFill;
		this.hasStroke = other.hasStroke;
		this.fillPaint = new Paint(other.fillPaint);
		this.strokePaint = new Paint(other.strokePaint);
		// fill and stroke stay null in the copy when they are null in the source.
		LocatorDecision decision = other.fill;
		if (decision != null)
		{
			this.fill = new LocatorDecision(decision);
		}
		decision = other.stroke;
		if (decision != null)
		{
			this.stroke = new LocatorDecision(decision);
		}
		this.inheritOpacity = other.inheritOpacity;
		CheckChangeListener copied;
		// If cloning the style set throws, the error is logged and the copy starts from a default
		// style set instead of failing.
		try
		{
			copied = (CheckChangeListener) other.styles.clone();
		}
		catch (CloneNotSupportedException e)
		{
			Log.e("SVGAndroidRenderer", "Unexpected clone error", e);
			copied = CheckChangeListener.createDefault();
		}
		this.styles = copied;
	}
}
