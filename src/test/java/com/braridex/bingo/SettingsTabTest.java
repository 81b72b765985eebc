/*
 * Tests SettingsTab: the profile form is filled from "bingoPrefs", each invalid submission is
 * refused with its own toast, a valid one is saved to both the server and the prefs, and the terms
 * and how-to-play buttons open their pages in SettingsWebView.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.braridex.B16.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTabTest extends BingoTestSupport
{
    private static void fill(SettingsTab settings, String username, String email)
    {
        ((TextView) settings.findViewById(R.id.settings_username)).setText(username);
        ((TextView) settings.findViewById(R.id.settings_email)).setText(email);
        ((TextView) settings.findViewById(R.id.settings_firstname)).setText("Sam");
        ((TextView) settings.findViewById(R.id.settings_lastname)).setText("Smith");
        // Every fill submits the same first and last name, so only the username and email vary
        // between cases.
        settings.findViewById(R.id.settings_button).performClick();
    }

    @Test
    public void theProfileIsShownCheckedAndSaved() throws Exception
    {
        // The stored values must appear in the four fields when the tab opens.
        prefs().edit().putString("username", "old").putString("email", "old@example.com")
                .putString("firstname", "Al").putString("lastname", "Jones").commit();
        // device2 already owns "taken", so device1 cannot claim it.
        server.users.put("device2", new HashMap<>(Map.of("unm", "taken")));

        SettingsTab settings = startTab("settings");
        assertEquals("old", ((TextView) settings.findViewById(R.id.settings_username)).getText().toString());
        assertEquals("old@example.com", ((TextView) settings.findViewById(R.id.settings_email)).getText().toString());
        assertEquals("Al", ((TextView) settings.findViewById(R.id.settings_firstname)).getText().toString());
        assertEquals("Jones", ((TextView) settings.findViewById(R.id.settings_lastname)).getText().toString());

        fill(settings, "sam", "not an email");
        waitForToast("Invalid Email Address. Please Try Again.");
        fill(settings, "taken", "sam@example.com");
        waitForToast("That Username Already Exists. Your Changes Have Not Been Saved.");
        fill(settings, "sam!", "sam@example.com");
        waitForToast("Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.");
        fill(settings, "", "sam@example.com");
        waitForToast("Please Enter a Username");
        // No rejected submission has reached the server, because device1 has no user entry.
        assertFalse(server.users.containsKey("device1"));
        // The local username is still "old", since no refusal wrote to the prefs.
        assertEquals("old", prefs().getString("username", null));

        fill(settings, "sam", "sam@example.com");
        waitForToast("Your Changes Have Been Saved");
        // The server stores the profile under the keys unm, e and l for this device.
        assertEquals("sam", server.users.get("device1").get("unm"));
        assertEquals("sam@example.com", server.users.get("device1").get("e"));
        assertEquals("Smith", server.users.get("device1").get("l"));
        assertEquals("sam", prefs().getString("username", null));
        assertEquals("sam@example.com", prefs().getString("email", null));
        assertEquals("Sam", prefs().getString("firstname", null));
        assertEquals("Smith", prefs().getString("lastname", null));
    }

    @Test
    public void termsAndHowToPlayOpenTheirPages() throws Exception
    {
        // The stored affid is expected to show up as afid=42 in the page address.
        prefs().edit().putString("affid", "42").commit();
        SettingsTab settings = startTab("settings");
        String[] pages = { "termsofservice", "howtoplay" };
        int[] buttons = { R.id.settings_button_tos, R.id.settings_button_htp };
        for (int i = 0; i < 2; i++)
        {
            settings.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            // Only create is run, so the page load depends on SettingsWebView's worker thread.
            WebView browser = Robolectric.buildActivity(SettingsWebView.class, intent).create().get()
                    .findViewById(R.id.settingswebview_wv);
            // Once the worker thread sleeps, it has posted the page to the UI thread, which has not run it.
            for (int wait = 0; wait < 500 && threadIn(SettingsWebView.class.getName(), "sleep") == null; wait++)
            {
                Thread.sleep(10);
            }
            // The worker is asleep, so it has already posted the load, but the UI thread has not
            // run it; no URL may be loaded yet.
            assertNull(shadowOf(browser).getLastLoadedUrl());
            waitFor(() -> shadowOf(browser).getLastLoadedUrl() != null);
            // Each page is expected with osid=2 and the stored affid in its query.
            assertEquals("http://bingo.example/app/text/" + pages[i] + ".php?osid=2&afid=42", shadowOf(browser).getLastLoadedUrl());
        }
    }
}
