/*
 * Draws each text run it receives at the current cursor and baseline, using the fill paint, the
 * stroke paint or both as the shared state's flags allow, then moves the cursor right by the run's
 * width.
 */
package svg;

import android.graphics.Canvas;

import app.json.util.AbstractDecoder;

public class TextDrawer extends AbstractDecoder
{
	public final ValueFormatter state;
	public float cursorX;
	public float baseY;

	public TextDrawer(ValueFormatter state, float cx, float cy)
	{
		this.state = state;
		this.cursorX = cx;
		this.baseY = cy;
	}

	@Override
	public void logWarning(String s)
	{
		ValueFormatter local = state;
		if (local.shouldDraw())
		{
			PaintState my = (PaintState) local.paintState;
			if (my.hasFill)
				((Canvas) local.canvas).drawText(s, this.cursorX, this.baseY, my.fillPaint);
			if (my.hasStroke)
				((Canvas) local.canvas).drawText(s, this.cursorX, this.baseY, my.strokePaint);
		}
		// The cursor advances by the fill paint's measured width even when nothing is drawn, so
		// later runs keep their positions.
		this.cursorX += ((PaintState) local.paintState).fillPaint.measureText(s);
	}
}
