/*
 * Turns a JSON response string into a list of VideoImportObject entries. convertJsonToMap parses
 * the root and reads its "items" array. For each item, the private getters walk the nested
 * "snippet" object to pull the publish timestamp, video id, high-resolution thumbnail URL and
 * title. The timestamp is parsed into a Date, and the four values are copied onto a new
 * VideoImportObject. The class keeps no state besides its key constants, so one instance can be
 * reused across calls.
 */
package com.ixvorix.investorrelationscore.dataimport;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoXMLToHashMapConverter {

    /**
     * These are the JSON key names used by the getters, and every item path starts at the
     * "snippet" object.
     */
    private static final String SNIPPET_STRING = "snippet";
    private static final String TITLE_STRING = "title";
    private static final String PUBLISCHED_AT_STRING = "publishedAt";
    private static final String THUMBNAILS_STRING = "thumbnails";
    private static final String HIGH_STRING = "high";
    private static final String URL_STRING = "url";
    private static final String RESSOURCE_ID_STRING = "resourceId";
    private static final String VIDEO_ID_STRING = "videoId";

    public VideoXMLToHashMapConverter(){}

    /**
     * Returns an empty list, never null, when the string is not valid JSON or has no "items"
     * array; in that case it only prints a message.
     */
    public ArrayList<VideoImportObject> convertJsonToMap(String jsonString)
    {
        ArrayList<VideoImportObject> videoImportObjects = new ArrayList<>();

        JSONArray jsonArray = null;
        try{
            JSONObject rootJsonObject = new JSONObject(jsonString);

            jsonArray = rootJsonObject.getJSONArray("items");
        }
        catch(Exception e)
        {
            System.out.println("items property could not be found");
        }

        if(jsonArray != null){
            // Each item is handled on its own, so a malformed item does not stop the rest of the
            // array from being read.
            for(int i = 0; i < jsonArray.length(); i++)
            {
                VideoImportObject videoImportObject = new VideoImportObject();
                String title = null;
                String videoURL = null;
                Date date = null;
                String videoID = null;
                boolean isStringJsonException = false;
                try
                {
                    JSONObject singleJsonObject = (JSONObject) jsonArray.get(i);

                    try{
                        // All four lookups share one try, so the first missing key stops the rest
                        // and marks the item as failed; for example, an item lacking
                        // snippet.thumbnails.high keeps a null URL and title and is not added.
                        String dateString = getDateFromStringJson(singleJsonObject);
                        videoID = getVideoIDFromStringJson(singleJsonObject);
                        videoURL = getVideoURLFromStringJson(singleJsonObject);
                        title = getVideoTitleFromStringJson(singleJsonObject);

                        // The 'Z' is matched as literal text, and it means UTC, so the timestamp
                        // is read in UTC. A new formatter per item keeps SimpleDateFormat from
                        // being shared.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Strict parsing rejects out-of-range fields, such as a month of 13,
                        // instead of rolling them over into the next year.
                        df.setLenient(false);
                        try {
                            date = df.parse(dateString);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    catch (JSONException ex){
                        isStringJsonException = true;
                        ex.printStackTrace();
                    }
                    videoImportObject.title = title;
                    videoImportObject.date = date;
                    // The thumbnail URL goes to imageLink, while link receives the bare video id
                    // rather than a full URL.
                    videoImportObject.imageLink = videoURL;
                    //TODO: should the videoId or the videoURL be in the videoLink Objects
                    videoImportObject.link = videoID;

                    // items with missing fields are skipped
                    if(!isStringJsonException)
                        videoImportObjects.add(videoImportObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return videoImportObjects;
    }

    /**
     * Unlike the other getters this one is public; each getter throws JSONException when any key
     * on its path is missing or of the wrong type.
     */
    public String getVideoTitleFromStringJson(JSONObject singleJsonObject) throws JSONException {
        return singleJsonObject.getJSONObject(SNIPPET_STRING).getString(TITLE_STRING);
    }

    private String getDateFromStringJson(JSONObject singleJsonObject) throws JSONException {
        return singleJsonObject.getJSONObject(SNIPPET_STRING).getString(PUBLISCHED_AT_STRING);
    }

    private String getVideoIDFromStringJson(JSONObject singleJsonObject) throws JSONException {

        return singleJsonObject.getJSONObject(SNIPPET_STRING)
                .getJSONObject(RESSOURCE_ID_STRING)
                .getString(VIDEO_ID_STRING);
    }

    private String getVideoURLFromStringJson(JSONObject singleJsonObject) throws JSONException {

        return singleJsonObject.getJSONObject(SNIPPET_STRING)
                .getJSONObject(THUMBNAILS_STRING)
                .getJSONObject(HIGH_STRING)
                .getString(URL_STRING);
    }
}
