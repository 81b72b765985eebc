/*
 * Checks that the launcher's three tabs carry the expected labels and start the expected
 * activities.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BingoTestSupport
{
    @Test
    public void launcherShowsThreeTabsThatStartTheirActivities() throws Exception
    {
        TabHost tabHost = Robolectric.buildActivity(MainActivity.class).setup().get().getTabHost();
        String[] tags = { "games", "venue", "settings" };
        String[] labels = { "Games", "Venue", "Settings" };
        Class<?>[] activities = { GamesTab.class, VenueTab.class, SettingsTab.class };
        for (int i = 0; i < 3; i++)
        {
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            // Each tab's content intent is started as the system would start it, and the created
            // activity must be of the expected class.
            assertEquals(activities[i], start(shadowOf(spec).getContentAsIntent()).getClass());
        }
    }
}
