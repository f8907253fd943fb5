/*
 * Finds the entry nearest a touch point. The touch's x pixel becomes an x value, and each visible
 * data set adds its entries at that x, or at its nearest entry's x, as candidates with pixel
 * positions. Among the candidates on the vertically nearer axis, the closest wins if it lies
 * within the chart's maximum highlight distance. Subclasses change the result by overriding
 * getChartData and distance.
 */
package app.chart.highlight;

import app.chart.BarLineChartBase;
import app.geometry.PointD;
import app.parcel.AxisChartData;
import app.parcel.ChartData;
import app.parcel.DataSet;
import app.parcel.Entry;
import app.ui.tint.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ChartHighlighter implements Highlighter {
    /**
     * Reused buffer, cleared at the start of each getHighlight call, so its contents belong only
     * to the latest call.
     */
    public final ArrayList<Highlight> candidates = new ArrayList();

    public final BarLineChartBase chart;

    @Override
    public Highlight getHighlight(float x, float y) {
        Transformer transformer = this.chart.leftAxisTransformer;
        PointD point = (PointD) PointD.pool.get();
        point.x = 0.0;
        point.y = 0.0;
        transformer.pixelsToValue(x, y, point);
        // Only the x value drives the lookup; the touch y is compared later in pixels.
        float xVal = (float) point.x;
        PointD.recycle(point);
        this.candidates.clear();
        ChartData mChartData = this.getChartData();
        if (mChartData == null) {
            return null;
        } else {
            int i = 0;

            for (int k = mChartData.getDataSetCount(); i < k; ++i) {
                DataSet dataSet = mChartData.getDataSetByIndex(i);
                if (dataSet.visible) {
                    List barEntries = (List)(new ArrayList());
                    List entries = dataSet.getEntriesForXValue(xVal);
                    // When no entry sits exactly at xVal, the search falls back to every entry
                    // sharing the x of the nearest entry, if the set has one.
                    if (entries.size() == 0) {
                        Entry closest = dataSet.getEntryForXValue(xVal, Float.NaN, 3);
                        if (closest != null) {
                            entries = dataSet.getEntriesForXValue(closest.x);
                        }
                    }

                    if (entries.size() != 0) {
                        Iterator iterator = entries.iterator();

                        while(iterator.hasNext()) {
                            Entry entry = (Entry)iterator.next();
                            // Each candidate is placed with the transformer of its own set's axis,
                            // so pixel positions from different axes share the screen's
                            // coordinates.
                            PointD pixels = this.chart.getTransformer(dataSet.axis).valuesToPixels(entry.x, entry.getY());
                            barEntries.add(new Highlight(entry.x, entry.getY(), (float)pixels.x, (float)pixels.y, i, dataSet.axis));
                        }

                        this.candidates.addAll((Collection)barEntries);
                    }
                }
            }

            if (this.candidates.isEmpty()) {
                return null;
            } else {
                float pointerDistance1 = minDistance(this.candidates, y, 1);
                float pointerDistance2 = minDistance(this.candidates, y, 2);
                // Picks the axis whose nearest candidate is vertically closer to the touch; for
                // example 30 px on axis 1 and 10 px on axis 2 gives 2, and ties also go to 2.
                int stackIndex = pointerDistance1 < pointerDistance2 ? 1 : 2;
                // A candidate must be strictly nearer than this limit, and each accepted one
                // lowers the limit, so the earliest of equally near candidates on the chosen axis
                // wins.
                float maxDistance = chart.getMaxHighlightDistance();
                Highlight closest = null;
                Highlight high;
                int j = 0;

                for (int count = this.candidates.size(); j < count; ++j) {
                    high = (Highlight)this.candidates.get(j);
                    if (high.axis == stackIndex) {
                        float cDistance = this.distance(x, y, high.xPx, high.yPx);
                        if (cDistance < maxDistance) {
                            closest = high;
                            maxDistance = cDistance;
                        }
                    }
                }

                // Null when no candidate on the chosen axis falls within the limit.
                return closest;
            }
        }
    }

    public float distance(float x1, float y1, float x2, float y2) {
        return (float)Math.hypot((double)(x1 - x2), (double)(y1 - y2));
    }

    public AxisChartData getChartData() {
        return this.chart.getData();
    }

    /**
     * Returns Float.MAX_VALUE when no highlight carries the given axis.
     */
    public static float minDistance(ArrayList<Highlight> closest, float y1, int axis) {
        float distance = Float.MAX_VALUE;
        int i = 0;

        for (int k = closest.size(); i < k; ++i) {
            Highlight high = closest.get(i);
            if (high.axis == axis) {
                float cDistance = Math.abs(high.yPx - y1);
                if (cDistance < distance) {
                    distance = cDistance;
                }
            }
        }

        return distance;
    }

    public ChartHighlighter(BarLineChartBase chart) {
        this.chart = chart;
    }
}
