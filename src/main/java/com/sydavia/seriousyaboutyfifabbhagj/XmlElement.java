package com.sydavia.seriousyaboutyfifabbhagj;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The root element of an XML reply, such as the back-end's {@code <boolean>true</boolean>}.
 */
public class XmlElement {
    private String text = "";

    /**
     * A reply that is not XML leaves the text empty.
     */
    public XmlElement(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                text = parser.nextText();
            }
        } catch (Exception e) {
            text = "";
        }
    }

    public String getText() {
        return text;
    }
}
