/*
 * Lets the user edit the username, email and first and last name kept in the "bingoPrefs"
 * preferences, and opens the terms-of-service or how-to-play page. onCreate and onResume copy the
 * stored values into four text fields. saveChangesButtonClicked checks the email locally, then on
 * a worker thread asks the server whether the username may be used and sends the update. On a
 * reply other than "NO" it writes the fields back to preferences. The worker posts every UI change
 * through runOnUiThread, and the save button stays disabled from the click until the worker posts
 * its reset.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsTab extends Activity
{
    /**
     * The four fields are bound once in onCreate and read again by onResume and by the save
     * thread, so they must be set before either of those runs.
     */
    TextView usernamefield;
    TextView emailfield;
    TextView firstnamefield;
    TextView lastnamefield;
    String userid;
    /**
     * Holds the dialog most recently shown; the save thread and stopSpinner dismiss whichever
     * dialog this field points to at that moment.
     */
    private ProgressDialog activitySpinner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingstab);
                
        usernamefield = (TextView) findViewById(R.id.settings_username);
        emailfield = (TextView) findViewById(R.id.settings_email);
        firstnamefield = (TextView) findViewById(R.id.settings_firstname);
        lastnamefield = (TextView) findViewById(R.id.settings_lastname);

        //GET PREVIOUS PREFERENCES
        SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
        // A key that was never written yields null, and setText(null) shows an empty field.
        userid = prefs.getString("user_id", null);
        String username = prefs.getString("username", null);
        String email = prefs.getString("email", null);
        String firstname = prefs.getString("firstname", null);
        String lastname = prefs.getString("lastname", null);
        
        //SET THE TEXT FIELDS
        usernamefield.setText(username);
        emailfield.setText(email);
        firstnamefield.setText(firstname);
        lastnamefield.setText(lastname);
        
        // Showing and at once dismissing a dialog leaves this field non-null from the start, so a
        // later dismiss through stopSpinner always has an object to act on.
        activitySpinner = ProgressDialog.show(SettingsTab.this, null, "Saving Changes", true, false);
        activitySpinner.dismiss();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        //GET PREVIOUS PREFERENCES
        SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
        // Runs after onCreate and on every return to the foreground, including coming back from
        // SettingsWebView, so unsaved text in the fields is replaced by the stored values.
        userid = prefs.getString("user_id", null);
        String username = prefs.getString("username", null);
        String email = prefs.getString("email", null);
        String firstname = prefs.getString("firstname", null);
        String lastname = prefs.getString("lastname", null);
        
        //SET THE TEXT FIELDS
        usernamefield.setText(username);
        emailfield.setText(email);
        firstnamefield.setText(firstname);
        lastnamefield.setText(lastname);
    }
    
    public void tosButtonClicked(View v)
    {
        //TERMS OF SERVICE
        Intent myIntent = new Intent(SettingsTab.this, SettingsWebView.class);
        // SettingsWebView loads the terms page for 1 and the how-to-play page for any other value.
        myIntent.putExtra("urlid", 1);
        startActivityForResult(myIntent, 0);   
    }
    
    public void htpButtonClicked(View v)
    {
        //HOW TO PLAY
        Intent myIntent = new Intent(SettingsTab.this, SettingsWebView.class);
        // Only 1 is tested by SettingsWebView, so 2 falls to its how-to-play branch.
        myIntent.putExtra("urlid", 2);
        startActivityForResult(myIntent, 0);   
    }
    
    public void saveChangesButtonClicked(View v)
    {
        //CHECK EMAIL ADDRESS
        Pattern emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        String tvemail = emailfield.getText().toString();

        Matcher matcher = emailPattern.matcher(tvemail);
        // On a failed match nothing else changes; the button stays enabled and no thread is
        // started.
        if(!matcher.matches())
        {
            //EMAIL ADDRESS IS NOT VALID
            Toast.makeText(getApplicationContext(), "Invalid Email Address. Please Try Again.", Toast.LENGTH_LONG).show();
        }
        else
        {
            final Button saveButton = (Button)findViewById(R.id.settings_button);
            // Disabling the button keeps a second click from starting another save thread while
            // this one runs.
            saveButton.setEnabled(false);
            saveButton.setText("Processing");
            
            activitySpinner = ProgressDialog.show(SettingsTab.this, null, "Saving Changes", true, false);
            
            Thread thread = new Thread()
            {
                @Override
                public void run() 
                {
                    try
                    {
                        // Read once here; this copy is what gets stored under "username" on
                        // success, while the update request below reads the field again.
                        String tvusername = usernamefield.getText().toString();
                        
                        //CHECK IF USERNAME IS IN USE
                        JSONHelper JSON = new JSONHelper();
                        // Values are URL-encoded as UTF-8, so a space is sent as "+" and an "&" as
                        // "%26", which keeps user text from splitting the query into extra
                        // parameters.
                        String api_usernamecheck = "q=upunm&unm=" + URLEncoder.encode(tvusername, "UTF-8");
                        JSONArray rootArrayUsername = JSON.getJSON(SettingsTab.this, api_usernamecheck);

                        // Each element of the reply is read for its "response" string; an element
                        // without that key makes getString throw, which ends in the catch below
                        // with nothing saved.
                        if(!JSON.JSONFailed(rootArrayUsername))
                        {
                            int lenUsernameData = rootArrayUsername.length();
                            for(int i = 0; i < lenUsernameData; i++)
                            {
                                JSONObject objUsername = rootArrayUsername.getJSONObject(i);
                                String response = objUsername.getString("response");
                                
                                // "NO" and "EXISTS" both mean the name is taken; like the two
                                // branches below, this ends the thread before the update request
                                // is sent.
                                if(response.equals("NO") || response.equals("EXISTS"))
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(getApplicationContext(), "That Username Already Exists. Your Changes Have Not Been Saved.", Toast.LENGTH_LONG).show();
                                            saveButton.setText("Save Changes");
                                            saveButton.setEnabled(true);
                                        }
                                    });
                                    // Returning inside try still runs the finally block, which
                                    // posts the button reset a second time; the stopSpinner post
                                    // after finally is skipped, so the dialog is dismissed here
                                    // directly.
                                    activitySpinner.dismiss();
                                    return;
                                }
                                else if(response.equals("INVALID"))
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(getApplicationContext(), "Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.", Toast.LENGTH_LONG).show();
                                            saveButton.setText("Save Changes");
                                            saveButton.setEnabled(true);
                                        }
                                    });
                                    activitySpinner.dismiss();
                                    return;
                                }
                                else if(response.equals("EMPTY"))
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(getApplicationContext(), "Please Enter a Username", Toast.LENGTH_LONG).show();
                                            saveButton.setText("Save Changes");
                                            saveButton.setEnabled(true);
                                        }
                                    });
                                    activitySpinner.dismiss();
                                    return;
                                }
                            }
                        }
                      //SAVE
                      String api_updateuser = "q=updateu&unm=" + URLEncoder.encode(usernamefield.getText().toString(), "UTF-8") + "&e=" + URLEncoder.encode(emailfield.getText().toString(), "UTF-8") + "&f=" + URLEncoder.encode(firstnamefield.getText().toString(), "UTF-8") + "&l=" + URLEncoder.encode(lastnamefield.getText().toString(), "UTF-8");
                      // Reached when JSONFailed flags the check reply or when none of its elements
                      // held a blocking response; the update request is sent in both cases.
                      JSONArray rootArrayEvents = JSON.getJSON(SettingsTab.this, api_updateuser);
                      
                      // A flagged update reply gets its own toast in the else branch, while the
                      // button and dialog are reset further down as on the other paths.
                      if(!JSON.JSONFailed(rootArrayEvents))
                      {
                            int lenEventData = rootArrayEvents.length();
                            for(int i = 0; i < lenEventData; i++)
                            {
                                JSONObject objEvent = rootArrayEvents.getJSONObject(i);
                                String response = objEvent.getString("response");
                                
                                // Each element is handled on its own, so a reply with several
                                // elements can post several toasts and write the preferences more
                                // than once.
                                if(response.equals("NO"))
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(getApplicationContext(), "Could Not Save. Please Try Again.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                else
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(getApplicationContext(), "Your Changes Have Been Saved", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    
                                    // The email and both names are read from the fields again
                                    // here, after the reply has arrived.
                                    String tvemail = emailfield.getText().toString();
                                    String tvfirstname = firstnamefield.getText().toString();
                                    String tvlastname = lastnamefield.getText().toString();
                                    
                                    //SAVE CHANGES IN PREFERENCES
                                    SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    if (tvusername != null) { prefsEditor.putString("username", tvusername); }
                                    if (tvemail != null) { prefsEditor.putString("email", tvemail); }
                                    if (tvfirstname != null) { prefsEditor.putString("firstname", tvfirstname); }
                                    if (tvlastname != null) { prefsEditor.putString("lastname", tvlastname); }
                                    // commit writes synchronously on this worker thread, so the
                                    // next onResume reads the new values.
                                    prefsEditor.commit();
                                }
                            }
                      }
                      else
                      {
                          // The update reply was flagged by JSONFailed, so the preferences keep
                          // their old values.
                          runOnUiThread(new Runnable()
                          {
                              public void run()
                              {
                                  Toast.makeText(getApplicationContext(), "Could Not Save. Please Try Again", Toast.LENGTH_LONG).show();
                              }
                          });
                      }
                    }
                    catch(Exception e)
                    {
                        // Any exception in the try block lands here, for example a reply element
                        // without "response"; the finally block still resets the button.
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
                        // Runs on every way out of the try block, including the early returns, so
                        // the button goes back to "Save Changes" and becomes clickable again.
                        runOnUiThread(new Runnable() 
                        {
                            public void run() 
                            {
                                saveButton.setText("Save Changes");
                                saveButton.setEnabled(true);
                            }
                        });
                    }
                    
                    // Only reached when the try block did not return early; the three early
                    // returns dismissed the dialog themselves.
                    runOnUiThread(new Runnable() 
                    {
                        public void run() 
                        {
                            stopSpinner();
                        }
                    });
                }
            };
            thread.start();
        }
    }
    
    /**
     * Called through runOnUiThread at the end of the save thread and dismisses whatever dialog
     * activitySpinner points to at that moment.
     */
    public void stopSpinner()
    {
        activitySpinner.dismiss();
    }
}
