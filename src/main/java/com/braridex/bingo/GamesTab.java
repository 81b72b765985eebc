package com.braridex.bingo;

import com.braridex.B16.R;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists today's bingo events; a tap checks the game state and then opens the username, prizes or
 * board screen.
 */
public class GamesTab extends ListActivity {
	// bingo event data
    ArrayList<String> ase_id_array = new ArrayList<String>();
    /**
     * Parallel to ase_id_array: index i of each list is the same event, and getCount uses the id
     * list's size.
     */
    ArrayList<String> ase_name_array = new ArrayList<String>();
    ArrayList<String> ase_time_array = new ArrayList<String>();
    ArrayList<String> ase_period_array = new ArrayList<String>();
    ArrayList<String> ase_hname_array = new ArrayList<String>();
    String selectedBoardID = null;
    
    // activity spinner
    private ProgressDialog activitySpinner;
	
	private LinearLayout gamesTabLinearLayout; 
    
    private IconicAdapter mArrayAdapter;  
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	
    	// set the content view
    	setContentView(R.layout.gamestab);
            	
    	// assign view objects
 		gamesTabLinearLayout = (LinearLayout) findViewById(R.id.gamestab_linearlayout);
 		gamesTabLinearLayout.setBackgroundColor(Color.WHITE);
 		
 		// set list adapter
 		mArrayAdapter = new IconicAdapter();
 		setListAdapter(mArrayAdapter);
 		
 		// instantiate an activity dialog
 		activitySpinner = new ProgressDialog(this);
    } 
    
    public void onResume() {
    	super.onResume();
    	
    	if(!activitySpinner.isShowing()) {
			activitySpinner = ProgressDialog.show(GamesTab.this, null, "Updating Games", true, false);
		}
    	    	
    	Thread thread = new Thread() {
            // this can take a while, make a thread of it
        	public void run() {
        		try {
        			JSONHelper JSON = new JSONHelper();
    				JSONArray vseRootArray = JSON.getJSON(GamesTab.this, "q=getvse");
				
					// No JSONFailed check here; a failure shows up as an object with response
					// FAILED, or throws and goes to the catch block.
					int vseCount = vseRootArray.length();
				    for (int i = 0; i < vseCount; i++) {
				    	JSONObject vseObj = vseRootArray.getJSONObject(i);
				    	
				    	// check for API error responses
				    	if(vseObj.has("response")) {
				    		// check for FAILED response
				    		if(vseObj.getString("response").equals("FAILED")) {
				    			// show connection error
					    		GamesTab.this.runOnUiThread(new Runnable() {
					    		     public void run() {
					    		    	 // The toast is skipped if earlier objects in the same
					    		    	 // response already added events.
					    		    	 if(ase_id_array.size() == 0) {
					    		    		 Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
					    		    	 }
					    		    }
					    		});
				    		}
				    	} else {
					    	ase_id_array.add(vseObj.getString("id"));
							ase_name_array.add(vseObj.getString("name"));
							ase_time_array.add(vseObj.getString("time"));
							ase_period_array.add(vseObj.getString("aseperiod"));
							ase_hname_array.add(vseObj.getString("hname"));
				    	}
				    }
				    
        		}  catch (Exception e) {
    				// data error
    				stopSpinner();
    				
    			} finally {
    				// stop the spinner
    				// show toast if no games were found
					GamesTab.this.runOnUiThread(new Runnable() {
						public void run() {
							stopSpinner();
							
							// After a failure both the connection toast and this one can appear,
							// since the lists stay empty.
							if(ase_id_array.size() == 0) {
								Toast.makeText(getApplicationContext(), "No Games Today", Toast.LENGTH_LONG).show();
							}
							
    						// tell parent thread to refresh the event listing
    						refreshEventListing();
						}
					});
    			}
        		
        		
    		} 
        	 //  end of thread
        };
        
        // refresh the event listing
        ase_id_array.clear();
        ase_name_array.clear();
        ase_time_array.clear();
        ase_period_array.clear();
        ase_hname_array.clear();
        // The lists are cleared on the UI thread before the worker appends to them, which keeps
        // one load from stacking onto another.
        refreshEventListing();
        
        // start the thread
        thread.start();
    }
    
    public void onStart() {
    	super.onStart();
    }
       
    public void onRestart() {
    	super.onRestart();
    }
    
    public void onPause() {
    	super.onPause();
    	activitySpinner.dismiss();
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
    
    public void stopSpinner() {
    	activitySpinner.dismiss();
    }
    
    public void refreshEventListing() {
    	// binds event data to list items
    	if(ase_id_array.size()>0) {
    		mArrayAdapter.notifyDataSetChanged();
    	} else {
    		mArrayAdapter.clear();
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        if(!activitySpinner.isShowing()) {
			activitySpinner = ProgressDialog.show(GamesTab.this, null, "Checking Game Status", true, false);
		}
        
        // spawn the new activity in a new thread
        Thread thread = new Thread() {
            // bingo board launches after several checks are performed
        	public void run() {
        		try {
    				// load current game data
    				JSONHelper JSON = new JSONHelper();
    				// position indexes ase_id_array directly, so it assumes the list has not been
    				// cleared by a resume while this thread runs.
    				JSONArray aseRootArray = JSON.getJSON(GamesTab.this, "q=asedata&aseid="+ase_id_array.get(position));
    				if(!JSON.JSONFailed(aseRootArray)) {
    					int aseCount = aseRootArray.length();
    		    	
    					for (int i = 0; i < aseCount; i++) {
    						JSONObject aseObj = aseRootArray.getJSONObject(i);
    						
    						final String bname = aseObj.getString("bname");
    						
    						String bid = null;
    						selectedBoardID = null;
							JSONArray boardRootArray = JSON.getJSON(GamesTab.this, "q=getbid&aseid="+ase_id_array.get(position));
    						// Only the last board object decides; selectedBoardID ends up as that
    						// object's id, or null.
    						if(!JSON.JSONFailed(aseRootArray)) {
    							int boardCount = boardRootArray.length();
    							for (int j = 0; j < boardCount; j++) {
    								JSONObject boardObj = boardRootArray.getJSONObject(j);
    								bid = null;
									if(boardObj.has("id")) {
										try { // user board_id found, retrieve it
											bid = boardObj.getString("id");
										} catch (Exception e) {
								    		bid = null;
								    	}
									}
    								// Read later by loadBingoBoard: null opens prizes, otherwise
    								// the board.
    								selectedBoardID = bid;
    							}
    						}
    						
    						if(Integer.parseInt(aseObj.getString("gmo")) == 1 && bid == null) {
    							// means the game has ended and the user isn't a previous participant
    							GamesTab.this.runOnUiThread(new Runnable() {
    								public void run() {
    									Toast.makeText(getApplicationContext(), "This bingo game has ended", Toast.LENGTH_LONG).show();
    								}
    							});
    						} else if(Integer.parseInt(aseObj.getString("ready")) != 1 && bid == null) {
    							// means the game hasn't started yet and doesn't have a board for this user
    							GamesTab.this.runOnUiThread(new Runnable() {
    								public void run() {
    									Toast.makeText(getApplicationContext(), "This bingo game is not yet available. Please join at " + bname, Toast.LENGTH_LONG).show();
    								}
    							});
    						} else {
    							// means the game isn't over and the user can load a board
    							GamesTab.this.runOnUiThread(new Runnable() {
    								public void run() {
    									loadBingoBoard(ase_id_array.get(position));
    								}
    							});
    						}
    					}
    				} else {
    					// show connection error
			    		GamesTab.this.runOnUiThread(new Runnable() {
			    		     public void run() {
			    		    	 Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
			    		    }
			    		});
    				}
        		} catch (Exception e) {
    				// general error
    			}
    			// stop the spinner once the checks are done
    			GamesTab.this.runOnUiThread(new Runnable() {
                    public void run() {
                    	stopSpinner();
                    }
                });
    		} 
        };
    	
    	thread.start();
    } 

	    
    /**
     * The username check comes first, so without a stored name the username screen opens whatever
     * the board state is.
     */
    public void loadBingoBoard(String aseid) {
		// get username
		String username = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE).getString("username", null);
		
		// declare intent		
		Intent myIntent;
		
		// if there's no username stored, load the username activity
		if(username == null) {
			myIntent = new Intent(GamesTab.this, GamesUsername.class);
		} else {
			if(selectedBoardID == null) {
				// launch the event prizes activity 
				myIntent = new Intent(GamesTab.this, GamesPrizes.class);
			} else {
				// launch the event details activity 
				myIntent = new Intent(GamesTab.this, GamesBingo.class);
			}
			
		}

		// send intent details
		myIntent.putExtra("aseid", Integer.parseInt(aseid));
		
		// show the activity
		startActivityForResult(myIntent, 0);

    }
	
    class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter() {
			super(GamesTab.this, R.layout.listview_row);
		}
		
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// get view for row item
	    	LayoutInflater inflater = getLayoutInflater();
	    	View row = inflater.inflate(R.layout.listview_row, parent, false);
	    	TextView label = (TextView)row.findViewById(R.id.label1);
	
	    	// setup the period
	    	int asePeriod = Integer.parseInt(ase_period_array.get(position));
	    	
	    	String ordinal;
	    	// Ordinal suffix for the period number; anything other than 1 to 3 (for example 11 or
	    	// 12) gets "th".
	    	if(asePeriod == 1) {
	    		ordinal = "st";
	    	} else if(asePeriod == 2) {
	    		ordinal = "nd";
	    	} else if(asePeriod == 3) {
	    		ordinal = "rd";
	    	} else {
	    		ordinal = "th";
	    	}

	    	String bingoPeriod;
	    	// Period 0 means the whole game rather than a single period.
	    	if(asePeriod == 0) {
	    		bingoPeriod = "Full Game";
	    	} else {
	    		bingoPeriod = ase_period_array.get(position) + ordinal + " "+ ase_hname_array.get(position);
	    	}
	    	
	    	// get the formatted time
	    	String jsonDateString = ase_time_array.get(position);
	    	// Server times are parsed as UTC and then printed in the device's zone; for example
	    	// 2:00 UTC shows as "h:mma" local time.
	    	SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    	Date utcFormattedDate = null;
            try {
            	utcFormattedDate = utcDateFormat.parse(jsonDateString);
	    	} catch (ParseException e) {
	    	}
	    	// set the date format
	    	SimpleDateFormat localDateFormat = new SimpleDateFormat("h:mma");
	    	localDateFormat.setTimeZone(TimeZone.getDefault());
	    	// If parsing failed, utcFormattedDate is null and format() throws.
	    	String localTimeString = localDateFormat.format(utcFormattedDate);

	    	// set the label
	    	label.setText(ase_name_array.get(position)+"\r\n"+localTimeString+"        "+bingoPeriod+" bingo");
	    	label.setTextColor(Color.BLACK);
	
	    	return(row);
	    }
    
	    @Override
	    public int getCount() {
	    	// return event count
			return (ase_id_array.size());	
		}
    }
}
