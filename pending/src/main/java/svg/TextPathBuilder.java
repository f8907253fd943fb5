/*
 * Walks text runs in one of two modes fixed by the constructor. Mode 0 appends each run's glyph
 * outline to a given Path, and mode 1 grows a RectF to cover each run's bounds. Both modes advance
 * the cursor by the fill paint's measured width per run, whether or not anything was added.
 * isEnabledFor returns false for text-path elements in both modes: mode 0 logs a warning, and mode
 * 1 first adds the bounds of the referenced path, with that path's transform applied.
 */
package svg;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import app.json.util.AbstractDecoder;

public final class TextPathBuilder extends AbstractDecoder
{
	public final ValueFormatter state;
	public final int mode;
	public float cursorX;
	public final float baseY;
	public final Object path; // Path in mode 0, RectF bounds in mode 1

	public TextPathBuilder(ValueFormatter state, float cx, float cy, Path path)
	{
		super();
		this.mode = 0;
		this.state = state;
		this.cursorX = cx;
		this.baseY = cy;
		this.path = path;
	}

	public TextPathBuilder(ValueFormatter state, float cx, float cy)
	{
		super();
		this.mode = 1;
		this.state = state;
		this.path = new RectF();
		this.cursorX = cx;
		this.baseY = cy;
	}

	@Override
	public final boolean isEnabledFor(LayoutRunnable obj)
	{
		Matrix matrix;
		switch (this.mode)
		{
			case 0:
				if (!(obj instanceof HttpProbeLambda))
					return true;
				Log.w("SVGAndroidRenderer", "Using <textPath> elements in a clip path is not supported.");
				return false;
			default:
				// A reference that findElementById cannot resolve is logged as a warning and
				// contributes no bounds.
				if (obj instanceof HttpProbeLambda)
				{
					HttpProbeLambda textPath = (HttpProbeLambda) obj;
					RouteCallback target = obj.document.findElementById(textPath.href);
					if (target == null)
					{
						ValueFormatter.warn("TextPath path reference '%s' not found", textPath.href);
						return false;
					}
					LevelRange pathElement = (LevelRange) target;
					Callback2 shape = new Callback2(pathElement.pathData);
					matrix = pathElement.transform;
					if (matrix != null)
					{
						shape.path.transform(matrix);
					}
					RectF rectF = new RectF();
					// The bounds are taken after the transform, so the union covers the path where
					// it is actually placed.
					shape.path.computeBounds(rectF, true);
					((RectF) this.path).union(rectF);
					return false;
				}
				return true;
		}
	}

	@Override
	public final void logWarning(String str)
	{
		Path path2;
		ValueFormatter state;
		switch (this.mode)
		{
			case 0:
				state = this.state;
				if (state.shouldDraw())
				{
					path2 = new Path();
					PaintState paintState = (PaintState) state.paintState;
					// The outline is built at the cursor and baseline, so it is already in
					// position when appended.
					paintState.fillPaint.getTextPath(str, 0, str.length(), this.cursorX, this.baseY, path2);
					((Path) this.path).addPath(path2);
				}
				this.cursorX += ((PaintState) state.paintState).fillPaint.measureText(str);
				return;
			default:
				state = this.state;
				if (state.shouldDraw())
				{
					// getTextBounds gives a box relative to the text origin on the baseline, so
					// offsetting places it; e.g. bounds (0,-10,20,2) at cursor 5 and baseline 50
					// become (5,40,25,52).
					Rect rect = new Rect();
					((PaintState) state.paintState).fillPaint.getTextBounds(str, 0, str.length(), rect);
					RectF rectF = new RectF(rect);
					rectF.offset(this.cursorX, this.baseY);
					((RectF) this.path).union(rectF);
				}
				this.cursorX += ((PaintState) state.paintState).fillPaint.measureText(str);
				return;
		}
	}
}
