/*
 * Runs GamesBingo against game 13 at venue 1 on the test server. The tests check what the board
 * shows and how its background polling behaves when the match moves on, when the game ends, when a
 * fetch fails and when the screen is left. addGame seeds the server before each test. leaveBoard
 * then pauses the board and waits until no polling thread is left, so one test's loop cannot hold
 * up the next. Tests find the loop by its stack frames and interrupt its sleep, which forces the
 * next poll at once.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bingoserver.BingoServer;

import com.braridex.B16.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GamesBingoTest extends BingoTestSupport
{
    /**
     * threadIn matches this as a class-name prefix, so frames from GamesBingo's updateBoard nested
     * class mark a thread as the polling loop.
     */
    private static final String POLLING_LOOP = GamesBingo.class.getName() + "$updateBoard";
    private BingoServer.Game game;
    private ActivityController<GamesBingo> controller;

    @Before
    public void addGame()
    {
        server.addVenue("1", "The Bar", "1 Main St", "Town", 40, -75);
        game = server.addGame("13", "1", "Live", "03:00:00", "Hawks", "Bears");
        // The home score of 1 and the already-happened event 0 are what the first test expects as
        // "1" at view 3001 and a visible marker 2000.
        game.hscr = 1;
        game.happened.add(0);
    }

    /** Opens the board as GamesTab and GamesPrizes do, and waits for its squares. */
    private GamesBingo openBoard() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamesBingo.class).putExtra("aseid", 13);
        // Window focus is delivered as well as setup, because the tests drive the board's loading
        // through onWindowFocusChanged.
        controller = Robolectric.buildActivity(GamesBingo.class, intent).setup().windowFocusChanged(true);
        GamesBingo board = controller.get();
        // View 1000 showing "Hawks\r\nGoal" is the sign that the first board fetch has been
        // applied.
        waitFor(() -> board.findViewById(1000) != null && "Hawks\r\nGoal".equals(text(board, 1000)));
        return board;
    }

    /** Leaves the board and waits for its polling loop to end, which frees AsyncTask's queue. */
    @After
    public void leaveBoard() throws InterruptedException
    {
        controller.pause();
        // Each check interrupts a sleeping loop and returns false. The condition holds only once
        // no sleeping loop is found and, by short-circuit, no thread is still inside
        // doInBackground.
        waitFor(() -> !wakePollingLoop() && threadIn(POLLING_LOOP, "doInBackground") == null);
    }

    private static String text(GamesBingo board, int id)
    {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    private static boolean shows(GamesBingo board, String text)
    {
        // Only direct children of the master layout are scanned, so text inside nested views is
        // not found.
        RelativeLayout layout = (RelativeLayout) board.findViewById(R.id.gamesbingo_masterlayout);
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString()))
            {
                return true;
            }
        }
        return false;
    }

    /** Interrupts the wait of the board's polling loop, if the loop is waiting. */
    private static boolean wakePollingLoop()
    {
        // Matching "sleep" finds the loop only while it is inside Thread.sleep, not while it is
        // fetching.
        Thread loop = threadIn(POLLING_LOOP, "sleep");
        if (loop != null)
        {
            loop.interrupt();
        }
        return loop != null;
    }

    /** Cuts short the wait of the board's polling loop, once the loop is waiting. */
    private static void nextPoll() throws InterruptedException
    {
        // waitFor keeps retrying until a sleeping loop exists. A call made while a fetch is still
        // running therefore waits for that fetch to finish first.
        waitFor(GamesBingoTest::wakePollingLoop);
    }

    private static void touch(View view)
    {
        // This sends only an ACTION_DOWN at (1,1) with time 0; no matching up event follows.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void theBoardShowsTeamsScoresSquaresAndFollowsTheMatch() throws Exception
    {
        GamesBingo board = openBoard();
        assertTrue(shows(board, "Hawks"));
        assertTrue(shows(board, "Bears"));
        // View 3001 shows the home score hscr (1) and view 3002 the away score ascr (0, rising to
        // 3 later).
        assertEquals("1", text(board, 3001));
        assertEquals("0", text(board, 3002));
        assertEquals("Bears\r\nGoal", text(board, 1001));
        assertEquals("", text(board, 10012));
        assertEquals("Hawks\r\nSave", text(board, 10013));
        assertEquals(View.VISIBLE, board.findViewById(2000).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(20012).getVisibility());
        // Marker 2001 starts invisible because event 1 has not happened yet.
        assertEquals(View.INVISIBLE, board.findViewById(2001).getVisibility());

        game.happened.add(1);
        game.ascr = 3;
        nextPoll();
        // After event 1 is added, the next poll must both reveal marker 2001 and show the away
        // score of 3.
        waitFor(() -> board.findViewById(2001).getVisibility() == View.VISIBLE && "3".equals(text(board, 3002)));
        assertFalse(board.findViewById(2001).isEnabled());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Revealing the new marker is expected to vibrate for 2500 ms.
        assertEquals(2500, shadowOf(vibrator).getMilliseconds());

        game.happened.add(2);
        game.happened.add(3);
        game.happened.add(4);
        nextPoll();
        // With events 0 through 4 all happened, the board must show the bingo message and clear
        // runTimer, which ends polling.
        waitFor(() -> shows(board, "BINGO!\r\n\r\nCheck The Prizes Tab"));
        assertFalse(board.runTimer);
    }

    @Test
    public void aFinishedGameShowsGameOverAndStopsPolling() throws Exception
    {
        // gmo is set before the board opens, so the very first fetch already reports the game as
        // over.
        game.gmo = 1;
        GamesBingo board = openBoard();
        waitFor(() -> shows(board, "GAME OVER\r\n\r\nPlease Try Again"));
        assertFalse(board.runTimer);
    }

    @Test
    public void aTappedMarkerDimsForAWhileAndTheInfoIconOpensThePrizes() throws Exception
    {
        GamesBingo board = openBoard();
        ImageView marker = (ImageView) board.findViewById(2000);
        touch(marker);
        // A touched marker must go disabled at alpha 30 and then return to enabled at 255. Each
        // wait allows up to 500 tries of 20 ms, about 10 s.
        waitFor(() -> !marker.isEnabled() && marker.getImageAlpha() == 30);
        waitFor(() -> marker.isEnabled() && marker.getImageAlpha() == 255);

        RelativeLayout layout = (RelativeLayout) board.findViewById(R.id.gamesbingo_masterlayout);
        // Child 0 of the master layout is the info icon that this test touches.
        touch(layout.getChildAt(0));
        Intent prizes = nextStarted(board);
        assertEquals(GamesPrizes.class.getName(), prizes.getComponent().getClassName());
        assertEquals(13, prizes.getIntExtra("aseid", 0));
        // The default of 2 differs from the expected 1, so the assertion only passes if the board
        // really sent rows=1.
        assertEquals(1, prizes.getIntExtra("rows", 2));
    }

    @Test
    public void leavingTheBoardWhileItLoadsNeitherCrashesNorStopsItForGood() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamesBingo.class).putExtra("aseid", 13);
        // The focus calls go straight to the board, so the UI thread does not run before it is left.
        controller = Robolectric.buildActivity(GamesBingo.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        controller.get().onBackPressed();
        // Pressing Back before the UI thread has run the load must finish the activity without
        // throwing.
        assertTrue(controller.get().isFinishing());

        controller = Robolectric.buildActivity(GamesBingo.class, intent).setup();
        GamesBingo board = controller.get();
        board.onWindowFocusChanged(true);
        // Focus is gained, lost, and then the board is paused, all before any load result has been
        // applied.
        board.onWindowFocusChanged(false);
        controller.pause();
        waitFor(() -> board.findViewById(1000) != null && "Hawks\r\nGoal".equals(text(board, 1000)));
        RelativeLayout layout = (RelativeLayout) board.findViewById(R.id.gamesbingo_masterlayout);
        // 1 + 25 * 2 + 4 = 55 children: the load still completes after the pause.
        assertEquals(1 + 25 * 2 + 4, layout.getChildCount());
        game.ascr = 3;
        controller.resume().windowFocusChanged(true);
        waitFor(() -> "3".equals(text(board, 3002)));
        // After resuming, the update arrives and the count stays at 55, so the views were updated
        // in place rather than added twice.
        assertEquals(1 + 25 * 2 + 4, layout.getChildCount());
    }

    @Test
    public void aFailedUpdateClosesItsSpinnerAndPollingGoesOn() throws Exception
    {
        GamesBingo board = openBoard();
        // With the server stopped, the next poll fails. The test waits for a new spinner dialog
        // and requires it to be closed.
        server.stop();
        Dialog before = ShadowDialog.getLatestDialog();
        nextPoll();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());

        server.start();
        game.ascr = 3;
        nextPoll();
        // After the restart the same loop must poll again and apply the score of 3, with its
        // spinner closed.
        waitFor(() -> "3".equals(text(board, 3002)) && !ShadowDialog.getLatestDialog().isShowing());
    }
}
