/*
 * Builds an element tree from an XmlPullParser and answers path queries over it. build hangs
 * top-level elements under a node named "root", so queries from there start with "root" or "*".
 * xpath supports name steps, "*" and "//" for any depth, and returns matches in a LinkedHashSet
 * that keeps discovery order and drops duplicates; xpathSingle takes the first.
 */
package com.jalledor.golfgamealpha;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlNode {

	
	public String name, text;
	public HashMap<String,String> attrs;
	public ArrayList<XmlNode> children;
	public XmlNode parent;
	
	public XmlNode(String name, XmlNode parent)
	{
		init(name, parent);
	}
	
	public XmlNode(String name)
	{
		init(name, null);
	}
	
	/**
	 * Shared by both constructors; build relies on the parent link to climb back on END_TAG.
	 */
	public void init(String name, XmlNode parent)
	{
		this.name = name;
		this.text = null;
		this.attrs = new HashMap<String,String>();
		this.children = new ArrayList<XmlNode>();
		this.parent = parent;
	}
	
	/**
	 * The first step must match this node's name or "*", and the rest is matched against children
	 * recursively. For "root//hole", dropping "root" leaves "//hole", which reaches each child
	 * unchanged, so holes are found at any depth.
	 */
	public LinkedHashSet<XmlNode> xpath(String expr)
	{
	
		LinkedHashSet<XmlNode> found;
		
		found = new LinkedHashSet<XmlNode>();
		
		// A leading "//" searches twice: each child subtree gets the whole expression again, then
		// this node is tested without the prefix.
		if (expr.startsWith("//"))
		{			
			// descendants keep the "//" prefix so the search continues at every depth
			String descExpr = expr;
			expr = expr.substring(2);
			for (XmlNode child : children)
			{			
				for (XmlNode node : child.xpath(descExpr))
					found.add(node);
			}
		}
		
		String[] steps = expr.split("/");

		if (!steps[0].equals(name) && !steps[0].equals("*"))
			return found;
		
		if (steps.length == 1)
		{	
			found.add(this);
			return found;
		}
		
		expr = expr.substring(steps[0].length());
		
		if (!expr.startsWith("//"))
		{
			if (expr.startsWith("/"))
				expr = expr.substring(1);			
		}
		
		for (XmlNode child : children)
		{
			for (XmlNode node : child.xpath(expr))
				found.add(node);
		}
		
		return found;
		
	}
	
	public XmlNode xpathSingle(String expr)
	{
		LinkedHashSet<XmlNode> lst = xpath(expr);
		for (XmlNode nd : lst)
			return nd;
		return null;
	}

	
	public static XmlNode build(XmlPullParser parser)
		throws XmlPullParserException, IOException
	{
		
		// curNode tracks the open element: START_TAG attaches a child and descends into it, and
		// END_TAG climbs back to the parent.
		XmlNode root = new XmlNode("root"), curNode = root;
		
		int eventType = parser.getEventType(),
			i;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
                
            if (eventType == XmlPullParser.START_TAG) {
            	
            	XmlNode newNode = new XmlNode(parser.getName(), curNode);
            	curNode.children.add(newNode);
            	
            	for (i = 0; i < parser.getAttributeCount(); i++)
            		newNode.attrs.put(parser.getAttributeName(i),parser.getAttributeValue(i));
            	
                curNode = newNode;
                
            	
            } else if(eventType == XmlPullParser.END_TAG) {

            	curNode = curNode.parent;
            	
            } else if(eventType == XmlPullParser.TEXT) {

            	// Each TEXT event replaces the text, so in mixed content only the last run is
            	// kept, including text after a child's end tag.
            	curNode.text = parser.getText();
            	
            }
        	
            eventType = parser.next();
            
        }
		
		return root;
		
	}
	
}
