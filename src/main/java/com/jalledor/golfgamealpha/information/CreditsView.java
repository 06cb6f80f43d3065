/*
 * A WebView that loads a fixed HTML page with one paragraph and a grey bottom border on table
 * cells as soon as it is constructed.
 */
package com.jalledor.golfgamealpha.information;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CreditsView extends WebView {
	public CreditsView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    String head = "<html><head>";
	    
	    head += "<style>td {border-bottom: 1px solid #bbbbbb;}</style>";
	    head += "</head><body>";
	    
	    String body = head;
	    
	    body += "<p>no</p>";
	    
	    body += "</body></html>";
	    
	    loadData(body, "text/html", null);
	}
}
