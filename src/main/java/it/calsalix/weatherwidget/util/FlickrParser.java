/*
 * Pulls the attributes of a place out of an XML reply: the constructor keeps the text, and parse
 * reads the first place element under the root and copies nine of its attributes into public
 * string fields. The fields start empty and keep their earlier values when there is no place
 * element or parsing fails. Errors are printed, not thrown.
 */
package it.calsalix.weatherwidget.util;

import it.calsalix.weatherwidget.log.WLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlickrParser {
	private static final String TAG = "FlickrParser";
	public String woeid = "";
	public String latitude = "";
	public String longitude = ""; 
	public String place_url = "";
	public String place_type = "";
	public String place_type_id = "";
	public String timezone = "";
	public String name = "";
	public String woe_name = "";
	
	private String xml = "";

	public FlickrParser(String _xml) {
		xml = _xml;
	}

	public void parse() {
		WLog.i(TAG, "Parse " + xml);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports it
		try {
			// If the parser does not support this feature, it falls back to not expanding entity
			// references.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			dbf.setExpandEntityReferences(false);
		}
		try {
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // The string is encoded as UTF-8 bytes before parsing.
		    InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		    Document dom = db.parse(is);
		    // Searches all descendants in document order; only the first match is used.
		    NodeList places = dom.getDocumentElement().getElementsByTagName("place");
		    if(places != null && places.getLength() > 0) {
		    	Element el = (Element) places.item(0);
		    	// getAttribute returns an empty string for a missing attribute, so absent
		    	// attributes leave the field empty.
		    	woeid = el.getAttribute("woeid");
		    	latitude = el.getAttribute("latitude");
		    	longitude = el.getAttribute("longitude"); 
		    	place_url = el.getAttribute("place_url");
		    	place_type = el.getAttribute("place_type");
		    	place_type_id = el.getAttribute("place_type_id");
		    	timezone = el.getAttribute("timezone");
		    	name = el.getAttribute("name");
		    	woe_name = el.getAttribute("woe_name");
		    }
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
