/*
 * Logs app interactions to Firebase Analytics, each as a "select_content" event. The constructor
 * obtains the analytics instance from a Context. Each send method then builds a Bundle of string
 * parameters from its argument and logs it. Contact and calendar events carry four process fields,
 * while screen events carry only a "page" value.
 */
package com.ixvorix.investorrelationscore.tools;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsTracking {

    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseAnalyticsTracking(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendContactEvent(String attribute) {

        Bundle bundle = new Bundle();
        bundle.putString("nm_process", "Slideshow Interactions");
        bundle.putString("nm_process_step", "01. Slideshow Interaction");
        // String concatenation turns a null attribute into "Person= null" rather than failing.
        bundle.putString("nm_process_attribute", "Person= " + attribute);
        bundle.putString("nm_process_category", "self-service");
        firebaseAnalytics.logEvent("select_content", bundle);

    }

    public void sendCalendarEvent(String attribute) {

        Bundle bundle = new Bundle();
        bundle.putString("nm_process", "Calendar Interactions");
        bundle.putString("nm_process_step", "01. Calendar Interaction");
        bundle.putString("nm_process_attribute", "Calendar Item= " + attribute);
        bundle.putString("nm_process_category", "self-service");
        firebaseAnalytics.logEvent("select_content", bundle);
    }

    public void sendMenuScreenEvent(String attribute) {
        Bundle bundle = new Bundle();
        // For example, "Home" becomes the page "IRApp/Home".
        bundle.putString("page", "IRApp/" + attribute);
        firebaseAnalytics.logEvent("select_content", bundle);
    }

    public void sendNewsDetailsScreenEvent(String newsTitle) {
        Bundle bundle = new Bundle();
        // Unlike menu pages, the news title follows a " - " separator with no "IRApp/" prefix.
        bundle.putString("page", "Newsdetail - " + newsTitle);
        firebaseAnalytics.logEvent("select_content", bundle);
    }
}
