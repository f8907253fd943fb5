/*
 * Immutable record of a chosen entry: its data values, its pixel position, the index of its data
 * set and its axis number, as built by the highlighters.
 */
package app.chart.highlight;

/**
* Contains information about the closest value selected on a certain chart.
*/

public final class Highlight {
    public final float x;
    public final float y;
    public final float xPx;
    public final float yPx;
    public final int dataSetIndex;
    public final int axis;

    public final boolean isSameHighlight(Highlight highlight) {
        if (highlight == null) {
            return false;
        } else {
            // Two highlights match on data set index and x value alone; y, pixel position and axis
            // are ignored.
            if (this.dataSetIndex == highlight.dataSetIndex && this.x == highlight.x) {
                return true;
            }

            return false;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Highlight, x: ");
        builder.append(this.x);
        builder.append(", y: ");
        builder.append(this.y);
        builder.append(", dataSetIndex: ");
        builder.append(this.dataSetIndex);
        builder.append(", stackIndex (only stacked barentry): ");
        // The stack index part always prints -1.
        builder.append(-1);

        return builder.toString();
    }

    public Highlight(float x, float y, float xPixel, float yPixel, int dataSetIndex, int axis) {
        this.x = x;
        this.y = y;
        this.xPx = xPixel;
        this.yPx = yPixel;
        this.dataSetIndex = dataSetIndex;
        this.axis = axis;
    }
}
