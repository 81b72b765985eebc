/*
 * Tests GamesUsername: an accepted name is stored both locally and on the server, and the refused
 * cases each show their toast without storing anything.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.braridex.B16.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GamesUsernameTest extends BingoTestSupport
{
    private GamesUsername submit(String username) throws Exception
    {
        // Each submit starts a new screen for game 13, so the three refusals don't share state.
        GamesUsername screen = start(new Intent(RuntimeEnvironment.getApplication(), GamesUsername.class).putExtra("aseid", 13));
        ((TextView) screen.findViewById(R.id.gamesusername_textfield)).setText(username);
        screen.findViewById(R.id.gamesusername_button).performClick();
        return screen;
    }

    @Test
    public void anAcceptedNameIsStoredAndThePrizesOpen() throws Exception
    {
        GamesUsername screen = submit("sam");
        Intent prizes = nextStarted(screen);

        assertEquals(GamesPrizes.class.getName(), prizes.getComponent().getClassName());
        assertEquals(13, prizes.getIntExtra("aseid", 0));
        assertEquals("sam", prefs().getString("username", null));
        // The server keeps users by device id. "device1" is the Android ID that every test sets.
        assertEquals("sam", server.users.get("device1").get("unm"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedNameIsToastedAndNotStored() throws Exception
    {
        // device2 already holds "sam", so device1's claim comes back as taken.
        server.users.put("device2", new HashMap<>(Map.of("unm", "sam")));

        submit("sam");
        waitForToast("That Username Already Exists. Your Changes Have Not Been Saved.");
        submit("sam i am");
        waitForToast("Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.");
        submit("");
        waitForToast("Please Enter a Username");
        // After all three refusals, no username has been saved locally.
        assertNull(prefs().getString("username", null));
    }
}
