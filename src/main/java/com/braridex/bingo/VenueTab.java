/*
 * Shows the venue saved in "bingoPrefs" and lets the user pick another one from a list fetched
 * from the server. Four parallel lists hold the id, name and both address lines, so one index
 * describes one venue. changeVenueButtonClicked refills them on a worker thread and then posts
 * venueSelector, which writes the choice to preferences and to the screen. When no venue id is
 * stored, onCreate starts that fetch at once instead of filling the fields.
 */
package com.braridex.bingo;

import com.braridex.B16.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VenueTab extends Activity
{
    /**
     * The four lists are cleared together and filled together in one loop, so they keep the same
     * length and an entry added to one must be added to all.
     */
    ArrayList<String> venue_id_array = new ArrayList<String>();
    ArrayList<String> venue_name_array = new ArrayList<String>();
    ArrayList<String> venue_address1_array = new ArrayList<String>();
    ArrayList<String> venue_address2_array = new ArrayList<String>();
    
    Context mContext;
    /**
     * Set by changeVenueButtonClicked; the worker thread and stopSpinner dismiss the dialog it
     * points to.
     */
    private ProgressDialog activitySpinner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.venuestab);
        
        mContext = this;
        
        //GET PREVIOUS PREFERENCES
        SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
        // Only venue_id decides whether a venue is set; the other three keys may be null, which
        // setText shows as empty text.
        String venueID = prefs.getString("venue_id", null);
        String venueName = prefs.getString("venue_name", null);
        String venueAddress1 = prefs.getString("venue_address1", null);
        String venueAddress2 = prefs.getString("venue_address2", null);
        
        //CHECK TO SEE IF A VENUE IS PREVIOUSLY SET
        if(venueID == null)
        {
            //MAKE USER SELECT A VENUE
            changeVenueButtonClicked(null);
        }
        else
        {
            //GET FIELDS
            TextView nameTV = (TextView) findViewById(R.id.venue_name);
            TextView add1TV = (TextView) findViewById(R.id.venue_address1);
            TextView add2TV = (TextView) findViewById(R.id.venue_address2);
            
            //SET FIELDS
            nameTV.setText(venueName);
            add1TV.setText(venueAddress1);
            add2TV.setText(venueAddress2);
        }
    }
    
    public void stopSpinner()
    {
        activitySpinner.dismiss();
    }
    
    /**
     * The View argument is never read, which is why onCreate can pass null; each call shows a new
     * dialog and starts a new fetch thread.
     */
    public void changeVenueButtonClicked(View v)
    {
        activitySpinner = ProgressDialog.show(VenueTab.this, null, "Processing", true, false);
        
        Thread thread = new Thread()
        {
            @Override
            public void run() 
            {
                //EMPTY ARRAYS
                venue_id_array.clear();
                // Clearing first means a new fetch replaces the previous list instead of appending
                // to it; a failed fetch leaves the lists empty or partly filled.
                venue_name_array.clear();
                venue_address1_array.clear();
                venue_address2_array.clear();
                
                try
                {
                    //GET ALL THE VENUES
                    JSONHelper JSON = new JSONHelper();
                    // Each element of the reply is treated either as a status object, when it has
                    // a "response" key, or as a venue record when it does not.
                    JSONArray rootArrayEvents = JSON.getJSON(VenueTab.this, "q=venues");
                    
                    if(!JSON.JSONFailed(rootArrayEvents))
                    {
                        int lenEventData = rootArrayEvents.length();
                        
                        for(int i = 0; i < lenEventData; i++)
                        {
                            JSONObject objEvent = rootArrayEvents.getJSONObject(i);
                            
                            try
                            {
                                // getString throws JSONException when "response" is missing, which
                                // sends the element to the catch below to be stored as a venue; a
                                // present value other than "NO" is ignored.
                                String response = objEvent.getString("response");
                                
                                if(response.equals("NO"))
                                {
                                    runOnUiThread(new Runnable() 
                                    {
                                        public void run() 
                                        {
                                            Toast.makeText(getApplicationContext(), "Could Not Find Venues. Please Try Again.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            catch(Exception e)
                            {
                                // No "response" key: the entry is a venue record
                                String venueID = " ";
                                // Missing keys default to a single space: for
                                // {"id":"12","name":"Hall"} the lists gain "12", "Hall", " " and "
                                // ".
                                String venueName = " ";
                                String venueAddress1 = " ";
                                String venueAddress2 = " ";
                                
                                if(objEvent.has("id")) { venueID = objEvent.getString("id"); }
                                if(objEvent.has("name")) { venueName = objEvent.getString("name"); }
                                if(objEvent.has("add1")) { venueAddress1 = objEvent.getString("add1"); }
                                if(objEvent.has("add2")) { venueAddress2 = objEvent.getString("add2"); }
                                
                                venue_id_array.add(venueID);
                                venue_name_array.add(venueName);
                                venue_address1_array.add(venueAddress1);
                                venue_address2_array.add(venueAddress2);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // A network or parse error outside the per-element handling lands here; the
                    // finally block still opens the selector with whatever was collected, which
                    // may be nothing.
                    runOnUiThread(new Runnable() 
                    {
                        public void run() 
                        {
                            Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                finally
                {
                    // Posted on every path, so the selector appears after each fetch, including
                    // after errors; an empty list gives a dialog with the title and no items.
                    runOnUiThread(new Runnable() 
                    {
                        public void run() 
                        {
                            //SHOW VENUE SELECTOR
                            venueSelector();
                        }
                    });
                }
                // Closes the "Processing" dialog once the fetch is over, whether it succeeded or
                // not.
                activitySpinner.dismiss();
            }
        };
        thread.start();
    }
    
    public void venueSelector()
    {
        //SHOW THE VENUES FOUND AND ASK WHICH ONE THE USER PLAYS AT
        CharSequence[] items = venue_name_array.toArray(new CharSequence[venue_name_array.size()]);
        // Items are built from venue_name_array in order, so the index passed to onClick is also
        // the index into the other three lists.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location");
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int item) 
            {
                SharedPreferences myPrefs = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = myPrefs.edit();
                
                // The same index reads all four lists, which depends on them having been filled in
                // step by the fetch loop.
                prefsEditor.putString("venue_id", venue_id_array.get(item));
                prefsEditor.putString("venue_name", venue_name_array.get(item));
                prefsEditor.putString("venue_address1", venue_address1_array.get(item));
                prefsEditor.putString("venue_address2", venue_address2_array.get(item));
                
                // commit writes synchronously, so the next onCreate finds venue_id and shows these
                // values instead of starting a fetch.
                prefsEditor.commit();
                
                //GET FIELDS
                TextView nameTV = (TextView) findViewById(R.id.venue_name);
                // The fields are set straight from the lists, so the screen shows the choice
                // without reading the preferences back.
                TextView add1TV = (TextView) findViewById(R.id.venue_address1);
                TextView add2TV = (TextView) findViewById(R.id.venue_address2);
                
                //SET FIELDS
                nameTV.setText(venue_name_array.get(item));
                add1TV.setText(venue_address1_array.get(item));
                add2TV.setText(venue_address2_array.get(item));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
