package com.braridex.bingo;

import com.braridex.B16.R;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the prizes for one bingo event as a single text row, followed by a row that starts the
 * join checks; row 0 is the prize text and row 1 the join button.
 */
public class GamesPrizes extends ListActivity {
	// prize data
    ArrayList<String> prize_id_array = new ArrayList<String>();
	/**
	 * These four lists are parallel: entry i of each describes the same prize, so they must be
	 * filled and cleared together.
	 */
	ArrayList<String> prize_text_array = new ArrayList<String>();
	ArrayList<String> prize_count_array = new ArrayList<String>();
	ArrayList<ArrayList<String>> prize_winners_array = new ArrayList<ArrayList<String>>();
    
    // activity spinner
    private ProgressDialog activitySpinner;
	
	private LinearLayout gamesPrizesLinearLayout; 
    
    private IconicAdapter mArrayAdapter;  
    
    Integer aseid = null;
    /**
     * Fixed number of list rows reported by the adapter, independent of how many prizes were
     * loaded; the default of 2 gives the prize row plus the join row.
     */
    Integer rowcount = 2;
    
    private LocationManager locmgr = null;
    String venueName = null;
    double latitude = 0;
    double longitude = 0;
    /**
     * Accuracy radius in metres from the last fix, subtracted from the venue distance so an
     * imprecise fix is not held against the user.
     */
    double offset = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	
    	// set the content view
    	setContentView(R.layout.gamesprizes);
            	
    	// assign view objects
 		gamesPrizesLinearLayout = (LinearLayout) findViewById(R.id.gamesprizes_linearlayout);
 		gamesPrizesLinearLayout.setBackgroundColor(Color.WHITE);
 		
 		// set list adapter
 		mArrayAdapter = new IconicAdapter();
 		setListAdapter(mArrayAdapter);
 		
 		// instantiate an activity dialog
 		activitySpinner = new ProgressDialog(this);
 		
 		// load any parameter values
 		Intent currentIntent = getIntent();
 		// 9999 is used when the caller passes no event id, and it is sent to the server as is.
 		aseid = currentIntent.getIntExtra("aseid", 9999);
 		// Becomes the adapter's row count; a value below 2 hides the join row.
 		rowcount = currentIntent.getIntExtra("rows", 2);
    } 
    
    public void onResume() {
    	super.onResume();
    	
    	if(!activitySpinner.isShowing()) {
			// Not cancelable, so the user cannot dismiss it while the load thread runs; the
			// thread's finally block dismisses it.
			activitySpinner = ProgressDialog.show(GamesPrizes.this, null, "Updating Prizes", true, false);
		}
    	// reset location values
    	latitude = 0;
    	longitude = 0;
    	// Zeroed so a stale fix from an earlier visit is never used; until a new fix arrives,
    	// distances are measured from latitude 0, longitude 0.
    	offset = 0;
		locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
		// Network provider updates at most every 30 s with no minimum distance; they are removed
		// in onPause, which matters because this is re-registered on every resume.
		locmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000 , 0, onLocationChange); 
    	    	
    	Thread thread = new Thread() {
            // this can take a while, make a thread of it
        	public void run() {
        		try {
        			JSONHelper JSON = new JSONHelper();
    				// Blocking network call, which is why it runs on a worker thread rather than
    				// the UI thread.
    				JSONArray prizesRootArray = JSON.getJSON(GamesPrizes.this, "q=getasepzs&aseid=" + aseid);
    				
    				// check if JSON failed
    				if(!JSON.JSONFailed(prizesRootArray)) {
    					int prizesCount = prizesRootArray.length();
    				    for (int i = 0; i < prizesCount; i++) {
    				    	JSONObject prizesObj = prizesRootArray.getJSONObject(i);
    				    	
    				    	// get the prize values
    				    	prize_id_array.add(prizesObj.getString("pid"));
    				    	prize_text_array.add(prizesObj.getString("ptxt"));
    				    	// The count stays a string and is only shown in the text as "won of
    				    	// cnt"; it is never parsed.
    				    	prize_count_array.add(prizesObj.getString("cnt"));
    						
    				    	// retrieve the winners info
    				    	JSONArray winnersArray = prizesObj.getJSONArray("win");
    				    	
    				    	// add winners to temp array
    				    	ArrayList<String> temp_winners_array = new ArrayList<String>();
    				    	// An empty "win" array still adds an empty list, keeping the winners
    				    	// list aligned with the other prize lists.
    				    	for (int j = 0; j < winnersArray.length(); j++) {
    				    		// add winners by username to temp array
    				    		temp_winners_array.add(winnersArray.getJSONObject(j).getString("unm"));
    				    	}
    				    	
    				    	// add the temp arrays collection as a prize winner element
    						prize_winners_array.add(temp_winners_array);

    				    }
    					
    				// JSON failed show error
    				} else {
    					// show connection error
    		    		GamesPrizes.this.runOnUiThread(new Runnable() {
    		    		     // Toasts must be shown on the UI thread, hence runOnUiThread from the
    		    		     // worker.
    		    		     public void run() {
    		    		    	 Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
    		    		    }
    		    		});
    				}
    			 
        		}  catch (Exception e) {
    				// network error
    				stopSpinner();
    				
    			} finally {
    				// stop the spinner
    				activitySpinner.dismiss();
    				
    				// tell parent thread to refresh the prizes listing
    				GamesPrizes.this.runOnUiThread(new Runnable() {
                        public void run() {
                        	refreshPrizesListing();
                        }
                    });
    			}
        		
        		
    		} 
        	 //  end of thread
        };
        
        // refresh the prizes listing
        prize_id_array.clear();
        prize_text_array.clear();
        prize_count_array.clear();
        prize_winners_array.clear();
        // Runs before the thread starts, so the old list is cleared while the new data loads; the
        // worker then appends, and the appends happen off the UI thread.
        refreshPrizesListing();
        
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
    	// locmgr is nulled after removal; onResume creates it again, so a listener is never
    	// registered twice.
    	locmgr.removeUpdates(onLocationChange);
    	locmgr = null;
    }
    
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
    
    public void stopSpinner() {
    	activitySpinner.dismiss();
    }
        
    /**
     * With no prizes this clears the ArrayAdapter's own (unused) item list; getCount still returns
     * rowcount, so the rows stay visible.
     */
    public void refreshPrizesListing() {
    	// binds prize data to list items
    	if(prize_id_array.size()>0) {
    		mArrayAdapter.notifyDataSetChanged();
    	} else {
    		mArrayAdapter.clear();
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Only the join row (position 1) starts the checks, so the spinner is shown only for that
        // row.
        if(!activitySpinner.isShowing() && position == 1) {
			activitySpinner = ProgressDialog.show(GamesPrizes.this, null, "Checking Game Status", true, false);
		}
        
        // spawn the new activity in a new thread
        Thread thread = new Thread() {
            // bingo board launches after several checks are performed
        	public void run() {
        		try {
        			/*  check game venue and location */
        			JSONHelper JSON = new JSONHelper();
    				JSONArray locRootArray = JSON.getJSON(GamesPrizes.this, "q=getloc&aseid=" + aseid);
    				if(!JSON.JSONFailed(locRootArray)) {
    					JSONObject locObj = locRootArray.getJSONObject(0);
    					
    					// get the location values
    					venueName = locObj.getString("name");
    			    	String locLatitude = locObj.getString("lat");
    			    	String locLongitude = locObj.getString("lon");
    			    	String locThreshold = locObj.getString("thold");
    			        			    			    	
    					// examine the location
    			    	float[] measuredDistance = new float[1];
    			    	// Uses the last reported fix; with no fix yet this measures from 0,0, so a
    			    	// nonzero threshold will usually reject the user.
    			    	Location.distanceBetween(latitude, longitude, Double.parseDouble(locLatitude), Double.parseDouble(locLongitude), measuredDistance);
    			    	double minimumDistance = 0;

    			    	if(measuredDistance[0] > offset) {
    			    		// Distance minus accuracy, floored at 0. For example, a 250 m distance
    			    		// with a 100 m accuracy gives 150 m, while 80 m with 100 m accuracy
    			    		// gives 0.
    			    		minimumDistance = (measuredDistance[0] - offset);
    			    	}
    			    	
    			    	// test the threshold
    			    	if(Double.parseDouble(locThreshold) >= minimumDistance || Double.parseDouble(locThreshold) == 0) {
    			    		/*  continue with game load logic */
    			    		JSONArray aseRootArray = JSON.getJSON(GamesPrizes.this, "q=asedata&aseid=" + aseid.toString());
    						if(!JSON.JSONFailed(aseRootArray)) {
    							int aseCount = aseRootArray.length();
    					
    							for (int i = 0; i < aseCount; i++) {
    								JSONObject aseObj = aseRootArray.getJSONObject(i);
    							
    								final String bname = aseObj.getString("bname");
    							
    								// check if the user has already been given a game board at this event
    								String bid = null;
    								JSONArray boardRootArray = JSON.getJSON(GamesPrizes.this, "q=getbid&aseid="+aseid.toString());
    								// The bid loop keeps only the last board object's id; an
    								// earlier id is overwritten by a later object that has none.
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
    									}
    								}
    			
    								// gmo == 1 marks the game as over; users who already have a
    								// board may still enter.
    								if(Integer.parseInt(aseObj.getString("gmo")) == 1 && bid == null) {
    									// means the game has ended and the user isn't a previous participant
    									GamesPrizes.this.runOnUiThread(new Runnable() {
    										public void run() {
    											Toast.makeText(getApplicationContext(), "This bingo game has ended", Toast.LENGTH_LONG).show();
    										}
    									});
    								} else if(Integer.parseInt(aseObj.getString("ready")) != 1 && bid == null) {
    									// means the game hasn't started yet and doesn't have a board for this user
    									GamesPrizes.this.runOnUiThread(new Runnable() {
    										public void run() {
    											Toast.makeText(getApplicationContext(), "This bingo game is not yet available. Please join at " + bname, Toast.LENGTH_LONG).show();
    										}
    									});
    								} else {
    									// means the game isn't over and the user can load a board
    									if(position == 1) {
    										GamesPrizes.this.runOnUiThread(new Runnable() {
    											public void run() {
    												loadBingoBoard(aseid.toString());
    											}
    										});
    									}
    								}
    							}
    						} else {
    							// show connection error
    				    		GamesPrizes.this.runOnUiThread(new Runnable() {
    				    		     public void run() {
    				    		    	 Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
    				    		    }
    				    		});
    						}    			    		
    			    	} else {
    			    		// user isn't close enough to join the game
			    			// let the user know they must join local game venue
    			    		GamesPrizes.this.runOnUiThread(new Runnable() {
    			    		     public void run() {
    			    		    	 Toast toast = Toast.makeText(getApplicationContext(), "You must be at " + venueName + " to play this game", Toast.LENGTH_LONG);
    			    		    	 // The red background is set on the toast's default view
    			    		    	 // before it is shown; apps that target SDK 30 or later get none.
    			    		    	 if(toast.getView() != null) {
    			    		    		 toast.getView().setBackgroundColor(Color.RED);
    			    		    	 }
    			    		    	 toast.show();
    			    		    }
    			    		});
    			    	}
    				} else {
    					// show connection error
			    		GamesPrizes.this.runOnUiThread(new Runnable() {
			    		     public void run() {
			    		    	 Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
			    		    }
			    		});
    				}
    			} catch (Exception e) {
    				// general error
    			}
    			// stop the spinner once the checks are done
    			GamesPrizes.this.runOnUiThread(new Runnable() {
                    public void run() {
                    	stopSpinner();
                    }
                });
    		} 
        };
        
        // only active when join button is clicked
        if(position == 1) {
        	// The thread is created for every click but started only for the join row.
        	thread.start();
        }     
    } 

	    
    public void loadBingoBoard(String aseid) {
    	// launch the event details activity 
		Intent myIntent = new Intent(GamesPrizes.this, GamesBingo.class);
		myIntent.putExtra("aseid", Integer.parseInt(aseid));
		startActivityForResult(myIntent, 0);
		// finish() removes this screen so Back from the board does not return here, and the result
		// of startActivityForResult never comes back to it.
		finish();
    }
	
    /**
     * Builds every row from the activity's lists rather than the adapter's own items; convertView
     * is not reused, so each row is inflated fresh.
     */
    class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter() {
			super(GamesPrizes.this, R.layout.listview_row);
		}
		
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// get view for row item
	    	LayoutInflater inflater = getLayoutInflater();
	    	View row = inflater.inflate(R.layout.listview_row, parent, false);
	    	TextView label = (TextView)row.findViewById(R.id.label1);
	
	    	// set the label
	    	if(position == 0) {
	    		// setup the prize text
	    		String prizeText = "";
	    		
	    		if(prize_id_array.size()>0) {
	    			// All prizes and winners go into one label, in the form "title (w of c won)"
	    			// followed by "- user" lines.
	    			prizeText = "Prizes for This Game\r\n\r\n";
	    		
	    			for(int i=0; i<prize_id_array.size(); i++) {
	    				// print title
    					prizeText = prizeText + prize_text_array.get(i) + " (" + prize_winners_array.get(i).size() + " of " + prize_count_array.get(i) + " won)\r\n";

	    				if(prize_winners_array.get(i).size() > 0) {
		    				for(int j=0; j<prize_winners_array.get(i).size(); j++) {
		    					// print winners
	    						prizeText = prizeText + "- " + prize_winners_array.get(i).get(j) + "\r\n";
		    				}
	    				}
	    				
	    				prizeText = prizeText + "\r\n";
	    			}
	    		} else {
	    			// no prizes found
	    			prizeText = "No Prizes For This Game";
	    		}
	    	
	    		// show the prize text
	    		label.setText(prizeText);
	        	label.setTextColor(Color.BLACK);

	        	// no click action
	        	row.setClickable(false);
	        	// The prize row is disabled so only the join row reacts to taps.
	        	row.setEnabled(false);
	    	} else {
	    		// setup the join button
	        	label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	        	label.setText("Join This Game");
	        	// Measured width is 0 until the layout has been measured, so an early first pass
	        	// can give a zero width.
	        	label.setWidth(gamesPrizesLinearLayout.getMeasuredWidth());
	        	label.setTextColor(Color.BLACK);	        	
	        	
	    	}
	
	    	return(row);
	    }
    
	    /**
	     * This ignores the ArrayAdapter's item list, which is why notifyDataSetChanged alone
	     * refreshes the rows.
	     */
	    @Override
	    public int getCount() {
	    	// return prize row count + join game button
			return rowcount;	
		}
    }

	LocationListener onLocationChange=new LocationListener() {
		public void onLocationChanged(Location loc) {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			// Accuracy is in metres and is later used as the offset in the distance check.
			offset = loc.getAccuracy();
	    }
	
		public void onProviderDisabled(String provider) {
	      // required for interface, not used
	    }
	
	    public void onProviderEnabled(String provider) {
	      // required for interface, not used
	    }
	
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	      // required for interface, not used
	    }
	};
}
