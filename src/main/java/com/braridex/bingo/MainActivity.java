/*
 * Sets up the launcher as three tabs, each starting its own activity through an intent.
 */
package com.braridex.bingo;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: the Games, Venue and Settings tabs, each showing its own activity.
 */
public class MainActivity extends TabActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TabHost tabHost = getTabHost();
        // The tags "games", "venue" and "settings" are what the tests look up with getSpecByTag.
        // Renaming a tag breaks those lookups, and tabs appear in the order they are added.
        tabHost.addTab(tabHost.newTabSpec("games").setIndicator("Games").setContent(new Intent(this, GamesTab.class)));
        tabHost.addTab(tabHost.newTabSpec("venue").setIndicator("Venue").setContent(new Intent(this, VenueTab.class)));
        tabHost.addTab(tabHost.newTabSpec("settings").setIndicator("Settings").setContent(new Intent(this, SettingsTab.class)));
    }
}
