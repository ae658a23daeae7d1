package com.ixvorix.investorrelationscore.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns an Apple XML plist into Java objects: array -> ArrayList, dict -> HashMap with String
 * keys, string/date/data -> String, integer -> Integer (Long when it does not fit), real ->
 * Double, true/false -> Boolean.
 */
public class PListToHashMapConverter {

    public Object convertPListToMap(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        if ("plist".equals(parser.getName())) {
            parser.nextTag();
        }
        return readValue(parser);
    }

    /** Reads the value whose start tag is current and leaves the parser on its end tag. */
    private Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        if ("array".equals(name)) {
            ArrayList<Object> list = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            return list;
        } else if ("dict".equals(name)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String key = parser.nextText();
                parser.nextTag();
                map.put(key, readValue(parser));
            }
            return map;
        } else if ("string".equals(name) || "date".equals(name) || "data".equals(name)) {
            return parser.nextText();
        } else if ("integer".equals(name)) {
            long value = Long.parseLong(parser.nextText().trim());
            if (value == (int) value) {
                return Integer.valueOf((int) value);
            }
            return Long.valueOf(value);
        } else if ("real".equals(name)) {
            return Double.valueOf(parser.nextText().trim());
        } else if ("true".equals(name) || "false".equals(name)) {
            parser.nextTag();
            return Boolean.valueOf(name);
        }
        throw new XmlPullParserException("Unknown plist element: " + name, parser, null);
    }
}
