/*
 * Checks the venue tab against the in-memory server. On first start the tab shows a "Location"
 * dialog listing the venues, and picking one stores its id, name and both address lines in
 * preferences. A fresh start of the tab then shows that venue without asking again, and the games
 * tab lists only that venue's games.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.braridex.B16.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VenueTabTest extends BingoTestSupport
{
    /**
     * Looks up a view in the tab by resource id and returns its text; the view must be a TextView
     * or the cast fails.
     */
    private static String text(VenueTab venue, int id)
    {
        return ((TextView) venue.findViewById(id)).getText().toString();
    }

    @Test
    public void theChosenVenueIsStoredShownAndPicksTheGames() throws Exception
    {
        server.addVenue("1", "The Bar", "1 Main St", "Town", 40, -75);
        server.addVenue("2", "The Pub", "2 High St", "City", 41, -74);
        // One game at each venue, so the games list shows whether the chosen venue filters it.
        server.addGame("11", "1", "At the bar", "01:00:00", "A", "B");
        server.addGame("12", "2", "At the pub", "02:00:00", "C", "D");

        startTab("venue");
        // Waits for the dialog instead of assuming it is shown as soon as the tab starts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location", shadowOf(dialog).getTitle().toString());
        // Index 1 is the second venue added, so clicking it should pick The Pub.
        assertEquals("The Pub", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("2", prefs().getString("venue_id", null));
        assertEquals("The Pub", prefs().getString("venue_name", null));
        assertEquals("2 High St", prefs().getString("venue_address1", null));
        assertEquals("City", prefs().getString("venue_address2", null));

        // Clears the record of the last dialog, so the null check below proves the second start
        // opens no new one.
        ShadowAlertDialog.reset();
        VenueTab venue = startTab("venue");
        assertEquals("The Pub", text(venue, R.id.venue_name));
        assertEquals("2 High St", text(venue, R.id.venue_address1));
        assertEquals("City", text(venue, R.id.venue_address2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GamesTab games = startTab("games");
        // A count of 1 rather than 2 shows that the game at The Bar was left out.
        waitFor(() -> games.getListView().getCount() == 1);
        assertEquals("At the pub", games.ase_name_array.get(0));
    }
}
