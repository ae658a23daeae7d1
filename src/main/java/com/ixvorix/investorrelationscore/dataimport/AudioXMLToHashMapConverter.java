/*
 * Walks an RSS-style XML string with a pull parser and builds one audio import object per item
 * element, filling its title, link and publication date from the text inside those child tags. A
 * single state value records which child tag was just opened, so the next text event knows which
 * field to fill; every start and end tag clears it. Tags before the first item, such as a
 * channel-level title, are ignored because no current object exists yet.
 */
package com.ixvorix.investorrelationscore.dataimport;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AudioXMLToHashMapConverter {

    private static final String XML_TAG_ITEM = "item";
    private static final String XML_TAG_TITLE = "title";
    private static final String XML_TAG_DATE = "pubDate";
    private static final String XML_TAG_LINK = "link";

    /**
     * Names the field that the next text event is written to; UNDEFINED means the text is
     * discarded.
     */
    public enum ImportTag {
        UNDEFINED,
        TITLE,
        LINK,
        DATE
    }

    public AudioXMLToHashMapConverter() {
    }

    /**
     * Each item element becomes one object, added only when its closing tag is seen. Title, link
     * and pubDate are read only after an item has started; all other tags are ignored. A parse
     * error ends the parse: the items closed before it are returned.
     */
    public ArrayList<AudioImportObject> convertPListToMap(String plistString) {

        // Prepare import
        ArrayList<AudioImportObject> resultImportObjects = new ArrayList<>();

        XmlPullParserFactory pullParserFactory = null;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        pullParserFactory.setNamespaceAware(true);

        XmlPullParser xpp = null;

        // Start parsing
        int eventType = 0;
        try {
            xpp = pullParserFactory.newPullParser();
            xpp.setInput(new StringReader(plistString));
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // Save which tags of interest are followed by content
        ImportTag keyToReadNext = ImportTag.UNDEFINED;
        AudioImportObject audioImportObject = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Cleared first so that any other tag, nested or not, stops its text from landing
                // in the previous field.
                keyToReadNext = ImportTag.UNDEFINED;
                // Each item start replaces the current object; the previous one was already added
                // to the list when its end tag was seen.
                if (xpp.getName().equals(XML_TAG_ITEM)) {
                    audioImportObject = new AudioImportObject();
                } else if (audioImportObject != null && xpp.getName().equals(XML_TAG_TITLE)) {

                    keyToReadNext = ImportTag.TITLE;
                } else if (audioImportObject != null && xpp.getName().equals(XML_TAG_LINK)) {

                    keyToReadNext = ImportTag.LINK;
                } else if (audioImportObject != null && xpp.getName().equals(XML_TAG_DATE)) {

                    keyToReadNext = ImportTag.DATE;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(XML_TAG_ITEM) && audioImportObject != null) {
                    resultImportObjects.add(audioImportObject);
                }
                // Clearing here keeps whitespace between a closing tag and the next opening tag
                // out of the fields.
                keyToReadNext = ImportTag.UNDEFINED;
            } else if (eventType == XmlPullParser.TEXT) {
                if (audioImportObject != null) {
                    if (keyToReadNext == ImportTag.TITLE) {

                        String resultText = xpp.getText().trim();
                        audioImportObject.title = resultText;
                    } else if (keyToReadNext == ImportTag.DATE) {

                        String resultDate = xpp.getText().trim();
                        // The pattern expects an English day name, a comma, the day, an English
                        // month name, a four-digit year and a 24-hour time; Locale.ENGLISH keeps
                        // the names matching on devices set to another language. parse reads only
                        // a matching prefix, so a trailing zone offset is ignored and the time is
                        // taken in the device's default zone.
                        DateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
                        // Non-lenient parsing rejects out-of-range fields, such as a day of 32,
                        // instead of rolling them into the next month.
                        pubDateFormat.setLenient(false);
                        Date resultDateObject = null;
                        try {
                            resultDateObject = pubDateFormat.parse(resultDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // When parsing failed, the date is left null.
                        audioImportObject.date = resultDateObject;
                    } else if (keyToReadNext == ImportTag.LINK) {

                        String resultLink = xpp.getText().trim();
                        audioImportObject.link = resultLink;
                    }
                }
            }
            // Move on to next event; a parse error ends the parse with the items read so far
            try {
                eventType = xpp.next();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }
        }

        return resultImportObjects;
    }
}
