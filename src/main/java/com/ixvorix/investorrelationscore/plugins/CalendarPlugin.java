/*
 * Handles the Cordova action createEvent: it reads a title, a description and a date string from
 * the JavaScript arguments, then opens the calendar app's insert screen prefilled as an all-day
 * event at that date. JSON or date-parse failures send the exception message through the error
 * callback and return at once. A launched insert, and any other action name, report success.
 */
package com.ixvorix.investorrelationscore.plugins;

import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Inserts a calendar event to calendar app.
 */
public class CalendarPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "CalendarPlugin";
    private static final String CREATE_EVENT = "createEvent";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (CREATE_EVENT.equals(action)) {
            Log.d(LOG_TAG, "Got create_event with args:" + args.toString());

            // The date string must match this pattern, parsed in the device's default locale and
            // time zone; a string like "2020-1-5" without the time part fails with a
            // ParseException.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar calendarDate = Calendar.getInstance();

            String title = "";
            String description = "";

            String dateString = "";
            Date date = null;

            try {
                title = args.getString(0);
                // Index 1 is skipped: the description is taken from index 2 and the date string
                // from index 3.
                description = args.getString(2);
                dateString = args.getString(3);

                date = formatter.parse(dateString);

                calendarDate.setTime(date);

            } catch (ParseException e) {
                callbackContext.error(e.getMessage());
                return true;
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return true;
            }

            Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarIntent.putExtra(CalendarContract.Events.TITLE, title);
            calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            // Begin and end are both the parsed instant, so the event has no length of its own
            // beyond the all-day flag.
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarDate.getTimeInMillis());
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarDate.getTimeInMillis());
            // Success is reported once the insert screen is launched, not when the user saves the
            // event.
            this.cordova.getActivity().startActivity(calendarIntent);

        }

        // Reached for every action, so action names this plugin does not know also get a success
        // callback and true.
        callbackContext.success();
        return true;
    }
}
