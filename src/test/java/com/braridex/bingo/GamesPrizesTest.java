/*
 * Tests GamesPrizes: the prize row text built from the server's prize list, the join row that the
 * "rows" extra turns on, and the location and game-state checks made before joining opens the
 * board.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import bingoserver.BingoServer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class GamesPrizesTest extends BingoTestSupport
{
    private BingoServer.Game game;

    private void addGame()
    {
        server.addVenue("1", "The Bar", "1 Main St", "Town", 40, -75);
        game = server.addGame("13", "1", "Live", "03:00:00", "E", "F");
    }

    private static Intent prizes(int rows)
    {
        // A rows value of 2 asks for the join row under the prize row; a value of 1 leaves it out.
        return new Intent(RuntimeEnvironment.getApplication(), GamesPrizes.class).putExtra("aseid", 13).putExtra("rows", rows);
    }

    private void prize(String text, int count, String... winners)
    {
        // Each call appends a prize with its total count and its winners so far to game 13.
        BingoServer.Prize prize = new BingoServer.Prize();
        prize.text = text;
        prize.count = count;
        prize.winners.addAll(Arrays.asList(winners));
        game.prizes.add(prize);
    }

    @Test
    public void thePrizeRowListsPrizesWithTheirWinnersAfterEachResume() throws Exception
    {
        addGame();
        prize("Free Drink", 3, "sam", "ann");
        prize("T-Shirt", 1);
        ActivityController<GamesPrizes> controller = Robolectric.buildActivity(GamesPrizes.class, prizes(2)).setup();
        GamesPrizes screen = controller.get();
        // Worked example: Free Drink has a count of 3 and two winners, so it reads "(2 of 3 won)"
        // followed by a "- name" line for each winner. T-Shirt has none, so it reads "(0 of 1
        // won)".
        waitFor(() -> row(screen, 0).equals("Prizes for This Game\r\n\r\nFree Drink (2 of 3 won)\r\n- sam\r\n- ann\r\n\r\nT-Shirt (0 of 1 won)\r\n\r\n"));
        assertEquals("Join This Game", row(screen, 1));

        game.prizes.get(1).winners.add("bob");
        // The new winner only appears after pause and resume, which shows that the list is fetched
        // again on each resume.
        controller.pause().resume();
        waitFor(() -> row(screen, 0).endsWith("T-Shirt (1 of 1 won)\r\n- bob\r\n\r\n"));
    }

    @Test
    public void withoutPrizesAndWithOneRowThereIsNoJoinRow() throws Exception
    {
        addGame();
        GamesPrizes screen = start(prizes(1));
        // With no prizes and rows=1, the list holds only the "No Prizes" row.
        assertEquals(1, screen.getListView().getCount());
        assertEquals("No Prizes For This Game", row(screen, 0));
    }

    @Test
    public void joiningChecksTheDistanceAndTheGameBeforeTheBoardOpens() throws Exception
    {
        addGame();
        // thold is set to 200. With it, a fix at 41,-75, about 111 km from the venue at 40,-75, is
        // refused, while one at 40.001,-75, about 111 m away, gets past the location check.
        game.thold = 200;
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission granted, no location fix would reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GamesPrizes screen = start(prizes(2));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        moveTo(locations, 41, -75, 1);
        click(screen, 1);
        waitForToast("You must be at The Bar to play this game");

        // The second fix is stamped 31 s after boot, later than the first at 1 s.
        moveTo(locations, 40.001, -75, 31);
        game.gmo = 1;
        click(screen, 1);
        // The location now passes, so the refusal comes from gmo=1.
        waitForToast("This bingo game has ended");

        game.gmo = 0;
        click(screen, 1);
        Intent board = nextStarted(screen);
        assertEquals(GamesBingo.class.getName(), board.getComponent().getClassName());
        assertEquals(13, board.getIntExtra("aseid", 0));
        // Joining must open the board and also finish the prizes screen.
        assertTrue(screen.isFinishing());
    }

    /** A network fix, the given seconds after boot, delivered to the app. */
    private static void moveTo(LocationManager locations, double latitude, double longitude, int seconds)
    {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(50);
        location.setTime(System.currentTimeMillis());
        // Elapsed-realtime nanoseconds: for example, 31 seconds is 31000000000.
        location.setElapsedRealtimeNanos(seconds * 1000000000L);
        shadowOf(locations).simulateLocation(location);
        // Idling the main looper delivers the simulated fix before the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
