/*
 * Tests GamesTab: how today's games are listed, the toasts for an empty list and for an
 * unreachable server, and which screen or message opening a game leads to, depending on the game's
 * state, whether a username is stored, and whether this device already has a board.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import bingoserver.BingoServer;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GamesTabTest extends BingoTestSupport
{
    @Test
    public void listsTodaysGamesInLocalTimeWithTheirPeriods() throws Exception
    {
        // Asia/Kolkata is UTC+5:30, so server times of 01:00:00 and 13:15:00 must show as 6:30AM
        // and 6:45PM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        server.addVenue("1", "The Bar", "1 Main St", "Town", 40, -75);
        server.addGame("11", "1", "Hawks vs Bears", "01:00:00", "Hawks", "Bears");
        BingoServer.Game second = server.addGame("12", "1", "Lions vs Tigers", "13:15:00", "Lions", "Tigers");
        // Period 2 with hname "Half" reads "2nd Half bingo". The first game keeps the defaults,
        // which read "Full Game bingo".
        second.period = 2;
        second.hname = "Half";

        GamesTab games = startTab("games");
        waitFor(() -> games.getListView().getCount() == 2);

        assertEquals("Hawks vs Bears\r\n6:30AM        Full Game bingo", row(games, 0));
        assertEquals("Lions vs Tigers\r\n6:45PM        2nd Half bingo", row(games, 1));
    }

    @Test
    public void noGamesAndAnUnreachableServerAreToasted() throws Exception
    {
        startTab("games");
        waitForToast("No Games Today");

        server.stop();
        startTab("games");
        // showedToast checks every toast shown, not just the latest.
        waitFor(() -> ShadowToast.showedToast("Connection Error. Please Try Again"));
    }

    @Test
    public void openingAGameReachesEachOfItsEnds() throws Exception
    {
        server.addVenue("1", "The Bar", "1 Main St", "Town", 40, -75);
        // The three games cover the cases: ended (gmo=1), not yet ready (ready=0), and live.
        server.addGame("11", "1", "Ended", "01:00:00", "A", "B").gmo = 1;
        server.addGame("12", "1", "Later", "02:00:00", "C", "D").ready = 0;
        server.addGame("13", "1", "Live", "03:00:00", "E", "F");
        GamesTab games = startTab("games");
        waitFor(() -> games.getListView().getCount() == 3);

        click(games, 2);
        // With no stored username, even the live game first sends the player to GamesUsername.
        Intent username = nextStarted(games);
        assertEquals(GamesUsername.class.getName(), username.getComponent().getClassName());
        assertEquals(13, username.getIntExtra("aseid", 0));

        // Once a username is stored, the list's own checks decide where a click goes.
        prefs().edit().putString("username", "sam").commit();
        click(games, 0);
        waitForToast("This bingo game has ended");
        click(games, 1);
        waitForToast("This bingo game is not yet available. Please join at The Bar");

        click(games, 2);
        assertEquals(GamesPrizes.class.getName(), nextStarted(games).getComponent().getClassName());

        // A board entry keyed "5" that links game 13 to device1 makes the live game open
        // GamesBingo instead of the prizes screen.
        server.boards.put("5", new String[] { "13", "device1" });
        click(games, 2);
        Intent board = nextStarted(games);
        assertEquals(GamesBingo.class.getName(), board.getComponent().getClassName());
        assertEquals(13, board.getIntExtra("aseid", 0));

        // a board at one game is not taken for the next game opened
        server.boards.clear();
        // With the boards cleared, the same click goes back to GamesPrizes.
        click(games, 2);
        assertEquals(GamesPrizes.class.getName(), nextStarted(games).getComponent().getClassName());
    }
}
