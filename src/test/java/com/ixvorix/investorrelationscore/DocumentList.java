package com.ixvorix.investorrelationscore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Test helper: a new app process on the phone, its library's category list and document rows. */
final class DocumentList {

    final LibraryActivity library;

    private DocumentList(LibraryActivity library) {
        this.library = library;
    }

    /** Starts LibraryActivity (the launcher) and waits until the library has loaded. */
    static DocumentList startLibrary() throws Exception {
        LibraryActivity library = AppDriver.startLibrary();
        return new DocumentList(library);
    }

    /** Taps the category of that title in the category list: its document list opens. */
    void openCategory(String title) {
        ListView categories = library.findViewById(R.id.listView);
        layout(categories);
        for (int i = 0; i < categories.getCount(); i++) {
            if (((IRCategoryObject) categories.getItemAtPosition(i)).getTitle().equals(title)) {
                categories.performItemClick(categories.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no category " + title);
    }

    /** Back from the document list to the category list. */
    void back() {
        library.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the document list showing that title, as laid out now. */
    View row(String title) {
        ListView list = library.findViewById(R.id.list_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The document shown in the row of that title. */
    IRDocumentObject document(String title) {
        ListView list = library.findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            IRDocumentObject document = (IRDocumentObject) list.getItemAtPosition(i);
            if (document.getTitle().equals(title)) {
                return document;
            }
        }
        throw new AssertionError("no document " + title);
    }

    void tapRow(String title) {
        tap(row(title));
    }

    void tapStatusIcon(String title) {
        tap(row(title).findViewById(R.id.statusIcon));
    }

    /** The activity the app asked for last, waiting for it while the app works. */
    static Intent startedActivity() throws Exception {
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app's files directory, where downloads are stored. */
    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** A finger's short touch: down and up on the same spot. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

}
