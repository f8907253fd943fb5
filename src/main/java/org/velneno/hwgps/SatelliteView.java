/*
 * Draws a bar chart of satellite signal strengths from the list handed in through setLocation.
 * Each satellite with a positive snr gets one bar, coloured by its status, with its value above
 * and its name below. The bars are scaled against the strongest signal. A blue frame is drawn on
 * every call, even when the list is empty.
 */
package org.velneno.hwgps;

import gnss.SatelliteInfo;
import gnss.SatelliteList;
import gnss.SnrMapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SatelliteView extends View {
    public static final int DEFAULT_INDEX = 0;

    public final Paint strokePaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint fillPaint = new Paint();
    public SatelliteList satellites = new SatelliteList();


    public SatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLUE);
        strokePaint.setStrokeWidth(4f);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20f);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(1f);
    }

    @Override
    public final void onDraw(Canvas canvas) {

        if (!satellites.items.isEmpty()) {
            var sats = satellites.items;
            super.onDraw(canvas);
            int maxSnr = sats.stream()
                    .mapToInt(new SnrMapper())
                    .max()
                    .orElse(0);

            // Round the scale maximum to the nearest multiple of ten above the strongest signal.
            int snr = maxSnr + 15;
            int modulo = snr % 10;
            // With maxSnr 37: snr 52, modulo 2, scaleMax 50; with maxSnr 40: snr 55, modulo 5,
            // scaleMax 60.
            int scaleMax = modulo >= 5 ? snr + (10 - modulo) : snr - modulo;

            int space = 20;
            // n bars share the width with n+1 gaps of 20 px, e.g. width 1000 and 4 satellites
            // gives (1000-100)/4 = 225 px per bar.
            int width = ((getWidth() - ((sats.size() + 1) * space)) / sats.size());
            // Pixels per snr unit, rounded down by integer division, e.g. 500 px over a scaleMax
            // of 50 gives 10.
            int height = (getHeight() / scaleMax);

            for (int i = 0; i < sats.size(); i++) {
                var sat = sats.get(i);
                // Skipped satellites still keep their slot, because i advances and positions
                // derive from i.
                if (sat.snr != null && sat.snr > 0) {
                    // Only ordinals 0 to 2 set a colour; any other keeps the fill colour of the
                    // previous bar.
                    switch (sat.status.ordinal()) {
                        case 0: {
                            fillPaint.setColor(Color.BLUE);
                            break;
                        }
                        case 1: {
                            fillPaint.setColor(Color.GREEN);
                            break;
                        }
                        case 2: {
                            fillPaint.setColor(Color.YELLOW);
                            break;
                        }
                    }

                    // For i = 1 and width 225: left = 225+20+20 = 265 and right = 450+40 = 490, a
                    // bar 225 px wide.
                    int left = (i * width + space) + (i * space);
                    int right = (i + 1) * width + (i + 1) * space;
                    float center = width / 2 + left;

                    canvas.drawText(sat.snr.toString(), center - textPaint.getTextSize() / 2, (getHeight() - sat.snr * height) - textPaint.getTextSize() / 2f - 50f - 2, textPaint);
                    // The bar's base sits 60 px above the bottom, and its top is snr*height plus
                    // 10 px above the bottom 50-px label strip.
                    canvas.drawRect(left, getHeight() - 50 - sat.snr * height - 10, right, (getHeight() - 60), fillPaint);
                    canvas.drawText(sat.name, center - textPaint.getTextSize() / 2, getHeight() - 10, textPaint);
                }
            }
        }
        // The frame ends 50 px above the bottom, so the satellite names drawn at getHeight()-10
        // fall below it.
        canvas.drawRect(4, 4, getWidth() - 4, getHeight() - 50 - 4, strokePaint);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setLocation(SatelliteList satellites) {
        this.satellites = satellites;
    }
}
