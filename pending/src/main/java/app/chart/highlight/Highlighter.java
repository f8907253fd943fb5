package app.chart.highlight;

/**
* Interface for best matching "highlight" operation.
*/
public interface Highlighter {
    /**
     * Returns a Highlight for the given x- and y-position.
     * @param x The x-position, in screen coordinates
     * @param y The y-position, in screen coordinates
     * @return the closest highlight, or null if there is none
     */
    Highlight getHighlight(float x, float y);
}
