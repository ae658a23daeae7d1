/*
 * Builds the library activity through its full setup under Robolectric, then checks that the
 * navigation drawer list has five entries with "Library" first, and that the language switch label
 * is on screen.
 */
package com.ixvorix.investorrelationscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.investorrelationscore.ui.activities.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {

    @Test
    public void libraryShowsDrawerEntriesAndLanguageButton() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_menu_list);
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("Library", drawer.getAdapter().getItem(0).toString());
        TextView language = activity.findViewById(R.id.language_switch_text);
        // isShown is true only when this view and every ancestor are visible and attached to a
        // window, so a hidden parent also fails the check.
        assertTrue(language.isShown());
    }
}
