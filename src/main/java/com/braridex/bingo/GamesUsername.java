/*
 * Collects a username, checks and claims it with the server on a worker thread, and on success
 * saves it in "bingoPrefs" and opens GamesPrizes for the same game id. onCreate must run before
 * the button's click handler, because it binds the text field and reads the game id that the
 * handler forwards. The worker thread keeps the network call off the UI thread and passes each
 * toast, the screen change and the button re-enable back through runOnUiThread. The button stays
 * disabled from the click until the thread's finally block.
 */
package com.braridex.bingo;

import com.braridex.B16.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Asks a first-time player for a username. Once the server takes it, it is stored in "bingoPrefs"
 * and the game's prizes open with the same "aseid".
 */
public class GamesUsername extends Activity
{
    TextView usernamefield;
    int aseid;
    private ProgressDialog activitySpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamesusername);

        usernamefield = (TextView) findViewById(R.id.gamesusername_textfield);
        // When the extra is missing this falls back to 9999, which is then passed to GamesPrizes
        // unchanged.
        aseid = getIntent().getIntExtra("aseid", 9999);
    }

    public void usernameButtonClicked(View v)
    {
        final Button usernameButton = (Button) findViewById(R.id.gamesusername_button);
        // Disabling the button first stops a second tap from starting a second request while this
        // one is still running.
        usernameButton.setEnabled(false);

        // The final false argument makes the spinner impossible to cancel, so the user can't leave
        // it while the request runs.
        activitySpinner = ProgressDialog.show(GamesUsername.this, null, "Saving Username", true, false);

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    String tvusername = usernamefield.getText().toString();

                    //CHECK IF USERNAME IS IN USE, AND TAKE IT IF NOT
                    JSONHelper JSON = new JSONHelper();
                    // URL-encoding keeps the name as a single query value; for example "sam i am"
                    // is sent as "sam+i+am", and the test server answers that with INVALID.
                    JSONArray rootArrayUsername = JSON.getJSON(GamesUsername.this, "q=upunm&unm=" + URLEncoder.encode(tvusername, "UTF-8"));

                    // Message stays null unless an element's response matches one of the cases
                    // below. If several elements match, the last one decides the text.
                    String message = null;
                    for(int i = 0; i < rootArrayUsername.length(); i++)
                    {
                        String response = rootArrayUsername.getJSONObject(i).getString("response");
                        // NO and EXISTS both mean the name is taken and get the same message.
                        if(response.equals("NO") || response.equals("EXISTS"))
                        {
                            message = "That Username Already Exists. Your Changes Have Not Been Saved.";
                        }
                        else if(response.equals("INVALID"))
                        {
                            message = "Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.";
                        }
                        else if(response.equals("EMPTY"))
                        {
                            message = "Please Enter a Username";
                        }
                    }

                    // The return skips saving and navigation, but the finally block still runs, so
                    // the spinner closes and the button comes back.
                    if(message != null)
                    {
                        // The copy is needed because message is reassigned in the loop, and an
                        // anonymous class can only capture a variable that is effectively final.
                        final String toastText = message;
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    //SAVE THE USERNAME IN PREFERENCES
                    SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the UI thread. The write happens before the prizes screen is started.
                    prefs.edit().putString("username", tvusername).commit();

                    //GO ON TO THE GAME'S PRIZES
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Intent myIntent = new Intent(GamesUsername.this, GamesPrizes.class);
                            myIntent.putExtra("aseid", aseid);
                            startActivityForResult(myIntent, 0);
                            // Finishing removes this screen, so pressing Back on the prizes screen
                            // does not return to the username form.
                            finish();
                        }
                    });
                }
                catch(Exception e)
                {
                    // Any exception lands here and nothing is stored: an encoding failure, a bad
                    // JSON reply, or an element without a "response" key (getString throws).
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), "Could Not Save. Please Try Again", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                finally
                {
                    activitySpinner.dismiss();
                    // The button is re-enabled on the UI thread after every outcome, so a refused
                    // or failed name can be changed and sent again.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            usernameButton.setEnabled(true);
                        }
                    });
                }
            }
        };
        thread.start();
    }
}
