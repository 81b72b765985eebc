package com.braridex.bingo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import bingoserver.BingoServer;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against a fresh game server stand-in, as device "device1". */
@RunWith(RobolectricTestRunner.class)
public abstract class BingoTestSupport
{
    /**
     * JUnit makes a new instance for each test, so every test gets an empty server.
     */
    protected BingoServer server = new BingoServer();

    @Before
    public void startServer() throws Exception
    {
        server.start();
        // JSONHelper sends this id as "did", and the server stores users under it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    protected static SharedPreferences prefs()
    {
        // Mode 0 is MODE_PRIVATE. This is the same "bingoPrefs" file the app uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("bingoPrefs", 0);
    }

    /** Runs the UI thread until the app's worker threads have brought about the condition. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked up to 500 times, 20 ms apart, about 10 s in all. Each pass runs
        // the main looper, so work the app posted with runOnUiThread gets done.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** A thread that runs code of the named class and is in a method whose name starts so, or null. */
    protected static Thread threadIn(String className, String method)
    {
        // The method prefix and the class prefix may match in different frames of the same stack.
        // The first matching thread is returned, in no set order.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
        {
            StackTraceElement[] frames = thread.getValue();
            if (Arrays.stream(frames).anyMatch(frame -> frame.getMethodName().startsWith(method))
                    && Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith(className)))
            {
                return thread.getKey();
            }
        }
        return null;
    }

    protected static void waitForToast(String text) throws InterruptedException
    {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception
    {
        // The class comes from the intent's component name. The cast trusts the caller's type.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the launcher and the activity of its tab with that tag. */
    protected static <T extends Activity> T startTab(String tag) throws Exception
    {
        TabHost tabHost = Robolectric.buildActivity(MainActivity.class).setup().get().getTabHost();
        // The tab's intent is started on its own, the same way start does.
        return start(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent());
    }

    protected static String row(ListActivity screen, int position)
    {
        ListView list = screen.getListView();
        // A null convertView builds a new row. The row view must be a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    protected static void click(ListActivity screen, int position)
    {
        ListView list = screen.getListView();
        // The row's id is passed as its position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The next activity that the given one started. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException
    {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns. The array keeps the first non-null
        // one so the lambda can hand it back.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
