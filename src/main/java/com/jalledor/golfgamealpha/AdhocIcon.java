/*
 * Draws small overlay icons and adds a marker polygon to a Google map. The abstract base keeps an
 * anchor, a yards-per-pixel scale and a transform matrix, and each subclass supplies draw.
 * FlagIcon sizes its cup oval from a radius in yards and tilts it with the camera angle. mapOption
 * builds a four-point yellow polygon outward from the user's location with Tools.getEnd.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

public abstract class AdhocIcon {
    protected int anchorX;
    protected int anchorY;
    protected double ypp;
    protected Matrix mtx;

    public void _init(double ypp, int anchorX, int anchorY){
        this.ypp = ypp;
        setAnchor(anchorX, anchorY);
        // Set a default matrix:
        mtx = new Matrix();
        mtx.setTranslate(0, 0);
    }

    public void setAnchor(int anchorX, int anchorY){
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public abstract void draw(Canvas canvas, Paint p);

    public static class FlagIcon extends AdhocIcon{
        private float cupX;
        private float cupY;
        private double radius;
        /**
         * This field hides the inherited ypp, and draw reads only this one, which update sets.
         */
        private double ypp;
        private double camTiltDegs;

        // Radius is measured in YARDS
        public FlagIcon(double radius){
            this.radius = radius;
            // The -1000 defaults put the cup off-screen until update supplies a real position.
            this.cupX = -1000;
            this.cupY = -1000;
            // A nonzero default keeps the radius / ypp division in draw finite before the first
            // update.
            this.ypp = 0.01;
            this.camTiltDegs = 0;
        }

        public void update(float cupX,
                           float cupY,
                           double ypp,
                           double camTiltDegs){
            this.ypp = ypp;
            this.camTiltDegs = camTiltDegs;
            this.cupX = cupX;
            this.cupY = cupY;
        }

        public void draw(Canvas canvas, Paint p){
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            // Yards become pixels by dividing by yards per pixel, and the vertical radius shrinks
            // by the cosine of the tilt; for example, a radius of 0.06 yd at 0.01 ypp gives 6 px,
            // and a 60 degree tilt gives 3 px tall.
            float radPx = (float) (radius / ypp);
            float radPxY = (float) (radPx * Math.cos(camTiltDegs * (Math.PI / 180)));
            canvas.drawOval(new RectF(cupX - radPx, cupY - radPxY, cupX + radPx, cupY + radPxY), p);
        }
    }

    public void mapOption(GoogleMap map, LatLng userLoc, float heading){
        float userHeadingUp = heading;
        float sideHdg = (float) (userHeadingUp + Math.PI/2);
        float upHdg = (float) (userHeadingUp + Math.PI);
        // The polygon runs from the user 5 units along the heading, then 0.2 sideways at heading +
        // PI/2, then 1.3 along heading + PI, in the distance units Tools.getEnd uses.
        LatLng pt1 = Tools.getEnd(userLoc, userHeadingUp, (float) 5);
        LatLng pt2 = Tools.getEnd(pt1, sideHdg, (float) 0.2);
        LatLng pt3 = Tools.getEnd(pt2, upHdg, (float) 1.3);
        PolygonOptions maskOpt = new PolygonOptions()
                .add(userLoc, pt1, pt2, pt3)
                .fillColor(Color.YELLOW)
                .strokeColor(Color.YELLOW)
                .strokeWidth(2);
        map.addPolygon(maskOpt);
    }
}
