/*
 * Narrows the generic nearest-entry search for bar charts. It starts from the parent's pick and
 * measures distance along x only. For stacked sets it drops the pick unless the touch point,
 * converted to values, finds an entry. Its data comes from the chart's bar data rather than the
 * chart's general data.
 */
package app.chart.highlight;

import app.chart.BarLineChartBase;
import app.chart.provider.BarChart;
import app.geometry.PointD;
import app.parcel.AxisChartData;
import app.parcel.BarDataSet;
import app.ui.tint.Transformer;

public final class BarHighlighter extends ChartHighlighter {
    @Override
    public final Highlight getHighlight(float x, float y) {
        Highlight highlight = super.getHighlight(x, y);

        if (highlight == null) {
            return null;
        }

        Transformer transformer = super.chart.leftAxisTransformer;
        // The pooled point must go back through recycle on each return path below.
        PointD point = (PointD) PointD.pool.get();
        point.x = 0.0;
        point.y = 0.0;
        transformer.pixelsToValue(x, y, point);
        BarDataSet barDataSet;
        barDataSet = (BarDataSet) ((BarChart) super.chart).getBarData().getDataSetByIndex(highlight.dataSetIndex);
        // Sets with a stack size of one or less return the parent's pick unchanged.
        if (barDataSet.stackSize > 1) {
            // A stacked set keeps the highlight only when an entry lies under the touch point
            if (barDataSet.getEntryForXValue((float) point.x, (float) point.y, 3) == null) {
                highlight = null;
            }
            PointD.recycle(point);
            return highlight;
        }

        PointD.recycle(point);
        return highlight;
    }

    @Override
    public final float distance(float x1, float y1, float x2, float y2) {
        // Only the horizontal gap counts, so a touch above or below a bar ranks by x alone; for
        // example a touch at x 100 and a bar at x 104 give 4 whatever the y.
        return Math.abs(x1 - x2);
    }

    @Override
    public final AxisChartData getChartData() {
        return ((BarChart) super.chart).getBarData();
    }

    public BarHighlighter(BarLineChartBase chart) {
        super(chart);
    }
}
