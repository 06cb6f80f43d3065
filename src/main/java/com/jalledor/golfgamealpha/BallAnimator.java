/*
 * Shows a running distance readout in a rounded box near the bottom centre of a GraphicLayer.
 * YardageTracker gets its distance in one of two ways: from the Tools quick-distance reference
 * that reset sets, or by stepping through a ball-flight path by time after setRefBF. The timed
 * update asks the layer to redraw only the box, and the layer's own draw then calls draw here.
 * Only the GraphicLayer constructor sets up the paint and the box, so draw needs that constructor.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class BallAnimator {

    // Tracks the total yardage traversed from
    // a point source.
    public static class YardageTracker implements GraphicBallFlightAnnotation{
        private int xTxtAnchor;
        private int yTxtAnchor;
        private Paint p;
        private double yardsTraversed;
        private int x1,x2,y1,y2;
        private GraphicLayer graphics;
        private List<BallFlight.DataPoint> refPath = null;
        private int bfIdx;

        public YardageTracker(LatLng pt){
            super();
            reset(pt);
        }

        public YardageTracker(GraphicLayer pl){
            reset(new LatLng(0,0));

            graphics = pl;
            p = new Paint();
            p.setStyle(Paint.Style.FILL);
            // The box spans 95% to 99.5% of the layer height, and its text is sized to fit that
            // band.
            y1 = graphics.yPixPct(0.95);
            y2 = graphics.yPixPct(0.995);
            int txtSize = (int) Tools.setTargetTextSizeByHt(p, "0000.0 yds", y2-y1);

            // The value returned by the text sizing becomes the box width, centred at half the
            // layer width.
            x1 = graphics.xPixPct(0.5);
            x2 = x1 + txtSize/2;
            x1 = x1 - txtSize/2;

            // The text is right-aligned a twentieth of the box width inside the right edge, shrunk
            // by 10%, with its baseline at the box's vertical centre plus half the text height.
            xTxtAnchor = x2 - txtSize/20;
            p.setTextSize(p.getTextSize() * 0.9f);
            yTxtAnchor = ((y1+y2)/2) + (int) (Tools.getTextHeight(p, "0000.0 yds")/2);
            p.setTextAlign(Paint.Align.RIGHT);
        }

        public void reset(LatLng base){
            yardsTraversed = 0;
            Tools.setQuickDistRef(base);
        }

        public void update(double lat, double lng){
            yardsTraversed = Tools.quickDistYds(lat, lng);
        }

        public double getYardsTraversed(){
            return yardsTraversed;
        }

        public void setRefBF(List<BallFlight.DataPoint> df){
            refPath = df;
            bfIdx = 0;
        }

        public void update(double t){
            // The index only moves forward, to the last point whose time is <= t, and stops at the
            // final point. So t must not go back between calls unless setRefBF resets it. With an
            // empty path, get(0) throws.
            while((bfIdx<(refPath.size()-1)) && (refPath.get(bfIdx+1).time <= t))
                this.bfIdx++;

            BallFlight.DataPoint dp = refPath.get(bfIdx);
            // The readout is the horizontal distance from the start; for example, dX 3 and dY 4
            // give 5 yds.
            yardsTraversed = Math.sqrt(dp.dX*dp.dX + dp.dY*dp.dY);
            graphics.postInvalidate(x1, y1, x2, y2);
        }

        // The assumption is that this will be called
        // from the overall graphics draw call.
        public void draw(Canvas canvas){
            //---draw a rectangle---
            p.setColor(Color.argb(175, 190, 190, 190));
            // The corner radius is a tenth of the box width.
            canvas.drawRoundRect(
                    new RectF(x1, y1, x2, y2),
                    (x2-x1)/10,
                    (x2-x1)/10,
                    p);

            // Adding 0.05 before truncating to one decimal rounds the value
            String yardsStr = "" + (yardsTraversed + 0.05);
            // The text is cut one digit after the point; for example, 123.456 becomes 123.506 and
            // then "123.5 yds". A string with no point gets ".0" added.
            int decIdx = yardsStr.indexOf(".");
            if(decIdx == -1){
                yardsStr = yardsStr + ".";
                decIdx = yardsStr.length()-1;
            }
            if(decIdx == yardsStr.length()-1)
                yardsStr = yardsStr + "0";
            else
                yardsStr = yardsStr.substring(0, decIdx+2);
            yardsStr = yardsStr + " yds";

            p.setColor(Color.BLACK);
            canvas.drawText(yardsStr, xTxtAnchor, yTxtAnchor, p);
        }
    }

}
