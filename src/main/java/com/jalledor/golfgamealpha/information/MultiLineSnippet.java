/*
 * Builds the content of a Google Maps marker info window as a vertical stack: a bold, centered,
 * black title over a smaller gray snippet. Both texts come from the marker, and the map keeps its
 * own default window frame around this content.
 */
package com.jalledor.golfgamealpha.information;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MultiLineSnippet implements GoogleMap.InfoWindowAdapter {

    private Context ctxt;
    public MultiLineSnippet(Context ctxt){
        this.ctxt = ctxt;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default frame and makes it call getInfoContents for the
        // inner content.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout tv;

        // A new layout is built on every call from the stored context, so no views are shared
        // between markers.
        tv = new LinearLayout(ctxt);
        tv.setOrientation(LinearLayout.VERTICAL);


        TextView titleTv=new TextView(ctxt);

        titleTv.setTextColor(Color.BLACK);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setTypeface(null, Typeface.BOLD);
        titleTv.setText(marker.getTitle());

        TextView snippetTv=new TextView(ctxt);
        snippetTv.setTextSize(12);
        snippetTv.setTextColor(Color.GRAY);
        snippetTv.setText(marker.getSnippet());

        tv.addView(titleTv);
        tv.addView(snippetTv);

        return tv;
    }

}
