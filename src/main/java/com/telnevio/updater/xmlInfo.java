/*
 * Reads an update description XML file into a map from each oem element's id attribute to a map of
 * its child element names and text. parseXML opens the file and hands the stream to
 * OemParser.parse, closing the stream whatever happens. A missing file or any read or parse error
 * yields an empty map, never null.
 */
package com.telnevio.updater;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class xmlInfo {
    static final String TAG = "xmlInfo";

    public static HashMap<String, HashMap<String, String>> parseXML(String path) {
        HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();
        Log.i(TAG, "parseXML for "+path);
        try {
            FileInputStream inputStream = null;
            File file = new File(path);
            if(file.exists() == false) {
                Log.i(TAG, "file doesn't exist!!!");
                // Returns the empty map rather than null so callers can use the result unchecked.
                return map;
            }
            inputStream = new FileInputStream(file);
            try {
                map = OemParser.parse(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            // Exceptions are only printed; the map stays empty, since it is replaced only after
            // parse returns.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    private static class OemParser {
        public static HashMap<String, HashMap<String, String>> parse(InputStream is) throws Exception {
            HashMap<String, HashMap<String, String>> map =
                new HashMap<String, HashMap<String, String>>();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);
            Element root = dom.getDocumentElement();

            // getElementsByTagName searches all descendants, so oem elements nested anywhere under
            // the root are collected in document order.
            NodeList oemNodes = root.getElementsByTagName("oem");

            for (int j = 0; j < oemNodes.getLength(); j++) {
                Element oemElement = (Element)oemNodes.item(j);
                // A repeated id replaces the earlier entry in the outer map.
                String id = oemElement.getAttribute("id");
                HashMap<String, String> container = new HashMap<String, String>();
                if (id != null) {
                    map.put(id, container);
                    NodeList childNodes = oemElement.getChildNodes();
                    // Only direct element children are read; text and comment nodes are skipped, a
                    // repeated tag keeps the last value, and getTextContent joins the text of
                    // nested elements. Example: <oem id="x"><version>9</version></oem> gives
                    // {x={version=9}}.
                    for (int i = 0; i < childNodes.getLength(); i++) {
                        Node node = childNodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element childNode = (Element) node;
                            String name = childNode.getNodeName();
                            String text = childNode.getTextContent();
                            Log.d(TAG, id + " : <" + name + "> = " + text);
                            container.put(name, text);
                        }
                    }
                }
            }

            return map;

        }
    }
}
