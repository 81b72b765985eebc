package com.braridex.bingo;

import org.junit.Test;

/**
 * The README's start: the launcher under Robolectric against the game server stand-in, with one
 * venue and two of today's games; prints the Games tab as a player sees it.
 */
public class StartApp extends BingoTestSupport
{
    @Test
    public void start() throws Exception
    {
        server.addVenue("1", "The Bar", "1 Main St", "Springfield", 40.0, -75.0);
        server.addGame("11", "1", "Hawks vs Bears", "18:00:00", "Hawks", "Bears");
        server.addGame("12", "1", "Lions vs Tigers", "20:30:00", "Lions", "Tigers").period = 2;

        GamesTab games = startTab("games");
        waitFor(() -> games.getListView().getCount() == 2);
        System.out.println("Games tab:");
        for (int i = 0; i < 2; i++)
        {
            System.out.println(row(games, i).replace("\r\n", " | "));
        }
    }
}
