/*
 * Shows a five-by-five bingo board for one game and keeps it in step with a server, using
 * JSONHelper queries keyed by aseid and by the board id bbid. onCreate reads aseid, and the first
 * window focus calls createBoard. createBoard fetches the board id, team names and scores on a
 * worker thread, then layoutBoard builds every view on the UI thread and calls getSquaresData to
 * fill the squares. getSquaresData starts the first updateBoard task, and each task polls squares,
 * scores and game status, then starts its successor until runTimer is cleared by a pause, a back
 * press or the end of the game. Views are found again by ids built from "100" or "200" plus the
 * cell index, and by 3001 and 3002 for the scores. runningLoops counts live tasks so onResume
 * starts a new chain only when none is left.
 */
package com.braridex.bingo;

import com.braridex.B16.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamesBingo extends Activity
{
	private Context mContext;
	/**
	 * Read from the launching Intent's "aseid" extra, sent as the aseid parameter of the createb
	 * and getscr queries, and passed on to GamesPrizes.
	 */
	Integer aseid = null;
	/**
	 * Set by createBoard from the reply's "bid" field on a worker thread, then sent with every
	 * squares and gmowin query made after it.
	 */
	String bbid;
	boolean layoutBoard = true;
	/**
	 * Gates the polling chain: onPause, onBackPressed and the game-end overlay clear it, and
	 * onResume sets it again; worker threads read it before and after each sleep.
	 */
	boolean runTimer = true;
	/**
	 * Set once the win or game-over overlay is added, so later status replies add no second
	 * overlay.
	 */
	boolean gameOver = false;
	String t1name = null;
	String t2name = null;
	String t1score = null;
	String t2score = null;
	/**
	 * Changed only in onPreExecute and onPostExecute on the UI thread. A task posts its
	 * successor's execute before it returns, so the successor counts itself before the old task's
	 * decrement, and the count stays at 1 or more while the chain runs.
	 */
	int runningLoops = 0;
	/**
	 * Holds only the most recently shown dialog; each show replaces the reference, so stopSpinner
	 * dismisses that latest one.
	 */
	private ProgressDialog activitySpinner;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamesbingo);
		
		// Set Activity Variables
		aseid = getIntent().getIntExtra("aseid",9999);
		mContext = this;
		// Reset to true so that the first focus change after creation builds the board.
		layoutBoard = true;
		runTimer = true;
		t1name = null;
		t2name = null;
		// The scores start at "0", so the scoreboard shows digits if createBoard's fetch fails
		// before it reads hscr and ascr.
		t1score = "0";
		t2score = "0";
	}

	/**
	 * The board is built here rather than in onCreate because layoutBoard reads the layout's
	 * measured width, which is set only after the first layout pass.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// layoutBoard is cleared as the board is first fetched, so the board is built only once
		// even though focus changes many times, also while that fetch runs.
		if(layoutBoard)
		{
			// Build an empty board with markers
			layoutBoard = false;
			createBoard();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	public void stopSpinner()
	{
		// Stop the spinner; there is none yet while the board is first fetched.
		if(activitySpinner != null)
		{
			activitySpinner.dismiss();
		}
	}
	/**
	 * The true and false arguments make the dialog indeterminate and not cancelable by the user;
	 * the stored reference lets stopSpinner close it.
	 */
	public void startSpinner(String message)
	{
		// Start the spinner
		activitySpinner=ProgressDialog.show(mContext, 
    		    null, message, 
    		    true, false);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clearing runTimer keeps any task that is sleeping between polls from starting a
		// successor when it wakes.
		runTimer = false;
		stopSpinner();
	}
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    Log.v("BSG","GamesBingo - onResume");
	    // runTimer is still true on the first resume after creation, so nothing starts here then;
	    // the first task comes from getSquaresData. After a pause, a back press or the end of the
	    // game, a new task starts only if runningLoops is 0. If a task is still sleeping, setting
	    // runTimer again lets that existing chain carry on instead.
	    if(!runTimer)
	    {
	    	stopSpinner();
	    	runTimer = true;
	    	if(runningLoops == 0)
	    	{
	    		new updateBoard().execute("");
	    	}
	    }
	}
	@Override
    public void onPause()
	{
        super.onPause();
        Log.v("BSG","GamesBingo - onPause");
        // A task sleeping in doInBackground sees the cleared flag when it wakes, starts no
        // successor, and its onPostExecute then lowers runningLoops.
        runTimer = false;
        stopSpinner();
    }
	@Override
    public void onStop()
	{
        super.onStop(); 
        Log.v("BSG","GamesBingo - onStop");
    }
	 private void createBoard()
	{		 
		 // The network call runs off the UI thread. If the reply has several rows, the last row's
		 // values win.
		 Thread thread = new Thread()
		{
			    @Override
			    public void run() {
			    	try 
			    	{
			    		JSONHelper JSON = new JSONHelper();
			    		JSONArray rootArrayEvents = JSON.getJSON(GamesBingo.this,"q=createb&aseid="+aseid);
				    	int lenEventData = rootArrayEvents.length();				    			
			    		// When the fetch throws, the fields keep their earlier values: t1name and
			    		// t2name stay null and the scores stay "0".
			    		for(int i=0;i!=lenEventData;i++)
			    		{
			    			// Get the event
			    			JSONObject objEvent = rootArrayEvents.getJSONObject(i);
			    			bbid = objEvent.getString("bid");
			    			t1name = objEvent.getString("home");
			    			t2name = objEvent.getString("away");
			    			t1score = objEvent.getString("hscr");
			    			t2score = objEvent.getString("ascr");
			    		}
			    	}
		    	    catch (Exception e) 
		    	    {
		    	    }
			    	
			    	// Posted outside the try, so the board is laid out whether or not the fetch
			    	// succeeded.
			    	runOnUiThread(new Runnable() 
			    	{
			    		@Override
	    	            public void run() 
			    		{
			    			layoutBoard();
			    		}
	    	        });       
			    }
		};
		thread.start();
	}

	private void layoutBoard()
	{
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gamesbingo_masterlayout);
		
		// Navbar offset
		int navbarOffset = 0;
		int navbarHeightId = getResources().getIdentifier("navigation_bar_height","dimen", "android");
		if (navbarHeightId > 0) 
		{
			navbarOffset += getResources().getDimensionPixelSize(navbarHeightId);
		}

		// Statusbar offset
		int statusbarHeightId = getResources().getIdentifier("status_bar_height","dimen","android");
		if (statusbarHeightId > 0) 
		{
			navbarOffset -= getResources().getDimensionPixelSize(statusbarHeightId);
		} 
										
		// Screen size in pixels
		DisplayMetrics metrics = new DisplayMetrics();
		// The width comes from the measured master layout, while the height is the display's full
		// pixel height; the grid is stacked upward from that height.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = layout.getMeasuredWidth();
		int screenHeight = metrics.heightPixels;

		// The Overflow Icon
		RelativeLayout.LayoutParams paramsOF = 
	    		new RelativeLayout.LayoutParams(screenWidth / 5 / 2,LayoutParams.WRAP_CONTENT);
		// The icon is one tenth of the width, and its left margin sets it flush right: with a
		// width of 1000 it is 100 wide at x=900.
		paramsOF.setMargins(screenWidth - (screenWidth / 5) / 2, 0, 0, 0);
		ImageView ofButton = new ImageView(mContext);
		ofButton.setAdjustViewBounds(true);
		ofButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ofButton.setClickable(true);
		// Only ACTION_DOWN opens the prizes screen; returning false leaves the touch unconsumed.
		ofButton.setOnTouchListener(new OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                	Log.v("BSG","OF Tapped");
                	overflowMenu();
                }
                return false;
            }
        });
		ofButton.setImageResource(R.drawable.info);
		ofButton.setLayoutParams(paramsOF);
		layout.addView(ofButton);

		// The Five by Five grid
		int w = screenWidth / 5; 
		int h = w;
		int col = 4, row = 0;
		for (int i = 24; i >= 0; i--) 
		{			
			 // Adding col and subtracting (row-1) leaves a one-pixel gap per step between cells; for
			 // example, with w=200 the cell at col=2 starts at x=402.
			 int x = col * w + col;
			 // Worked example with screenHeight 1800 and h=200: row 0 gives y=1800-200+1=1601, row
			 // 1 gives 1400, and row 2 gives 1199.
			 int y = 0;
			 // Cells fill right to left and bottom to top: i=24 is the bottom-right cell (col=4,
			 // row=0) and i=0 ends up top-left, so index i maps to row i/5 and column i%5
			 // counted from the top-left.
			 y = screenHeight - ((row+1) * h) - (row-1);

			 // This is the layout params for the grid text view
			 RelativeLayout.LayoutParams paramsTV = 
		    		new RelativeLayout.LayoutParams(w,h);
		     paramsTV.setMargins(x, y, 0, 0);
		     TextView tv = new TextView(mContext);
		     tv.setTextColor(Color.YELLOW);
		     tv.setGravity(Gravity.CENTER);
		     // The id is the decimal text "100" followed by the index: i=7 gives 1007 and i=24
		     // gives 10024. Markers use "200" in the same way, so 2007 and 20024. getSquaresData
		     // and updateBoard rebuild these ids with the same formula.
		     int tvid = Integer.parseInt("100"+ i);
		     tv.setId(tvid);
		     tv.setLayoutParams(paramsTV);
		     layout.addView(tv);
		     
		     // This is the layout params for the grid marker image view
		     RelativeLayout.LayoutParams paramsIV = 
		    		new RelativeLayout.LayoutParams(w - 2,h - 2);
		     paramsIV.setMargins(x, y, 0, 0);
		     ImageView iv = new ImageView(mContext);
		     iv.setAdjustViewBounds(true);
		     iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		     iv.setAlpha(255);
		     iv.setClickable(true);
		     // Only the centre square, index 12, shows its marker from the start; the others stay
		     // hidden until the server reports status 1.
		     if(i != 12)
		     {
		    	 iv.setVisibility(View.INVISIBLE);
		     }
		     iv.setId(Integer.parseInt("200"+ i));
		     iv.setOnTouchListener(new OnTouchListener() {
	                @Override
					public boolean onTouch(View v, MotionEvent event) {
	                    if (event.getAction() == MotionEvent.ACTION_DOWN)
	                    {
	                        // The view is looked up again by its own id, and ACTION_DOWN starts
	                        // markerTapped.
	                        ImageView image = (ImageView) findViewById(v.getId());
	                        markerTapped(image);
	                    }
	                    return false;
	                }
	            });
		     iv.setImageResource(R.drawable.marker);
		     iv.setLayoutParams(paramsIV);
		     layout.addView(iv);
		    
		     // After the leftmost column the next row up begins, again at column 4.
		     if (col == 0) 
		     {
		    	 row++;
		    	 col = 4;
		     }
		    else 
		    {
		    	col--;
		    }
	    }

		// The Scoreboard
		Typeface tfDigital = Typeface.createFromAsset(getAssets(),"fonts/Digital.ttf");

		// Team1 Name
		 TextView tv1A = new TextView(mContext);
		 RelativeLayout.LayoutParams params1A = 
		    new RelativeLayout.LayoutParams(screenWidth / 4,LayoutParams.WRAP_CONTENT);
		 // The scoreboard sits above the grid: the top margin is a quarter of (screenHeight -
		 // screenWidth). With 1800 by 1000 that is 200, and the team 1 column starts at x=125 and
		 // the team 2 column at x=625, each 250 wide.
		 params1A.setMargins((screenWidth / 8) , (screenHeight - screenWidth) / 4, 0, 0);
		 tv1A.setLayoutParams(params1A); 
		 tv1A.setBackgroundColor(Color.BLACK);
		 tv1A.setTextColor(Color.WHITE);
		 tv1A.setTypeface(tfDigital);
		 tv1A.setGravity(Gravity.CENTER);
		 tv1A.setText(t1name);
		 tv1A.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
		 layout.addView(tv1A);

		 // Team1 Score
		 TextView tv1B = new TextView(mContext);
		 RelativeLayout.LayoutParams params1B = 
		    new RelativeLayout.LayoutParams(screenWidth / 4,LayoutParams.WRAP_CONTENT);
		 // The score goes one text line below the name, using the name view's line height, which
		 // its font and 30sp size already set.
		 params1B.setMargins((screenWidth / 8) , ((screenHeight - screenWidth) / 4) + tv1A.getLineHeight(), 0, 0);
		 tv1B.setLayoutParams(params1B); 
		 tv1B.setBackgroundColor(Color.BLACK);
		 tv1B.setTextColor(Color.WHITE);
		 tv1B.setTypeface(tfDigital);
		 tv1B.setGravity(Gravity.CENTER);
		 // updateBoard finds this view by id 3001 to refresh the home score; the away score uses
		 // 3002.
		 tv1B.setId(3001);
		 tv1B.setText(t1score);
		 tv1B.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
		 layout.addView(tv1B);
		 
		 // Team2 Name
		 TextView tv2A = new TextView(mContext);
		 RelativeLayout.LayoutParams params2A = 
		    new RelativeLayout.LayoutParams(screenWidth / 4,LayoutParams.WRAP_CONTENT);
		 params2A.setMargins((screenWidth / 8 * 5) , (screenHeight - screenWidth) / 4, 0, 0);
		 tv2A.setLayoutParams(params2A); 
		 tv2A.setBackgroundColor(Color.BLACK);
		 tv2A.setTextColor(Color.WHITE);
		 tv2A.setTypeface(tfDigital);
		 tv2A.setGravity(Gravity.CENTER);
		 tv2A.setText(t2name);
		 tv2A.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
		 layout.addView(tv2A);
		 
		 // Team2 Score
		 TextView tv2B = new TextView(mContext);
		 RelativeLayout.LayoutParams params2B = 
		    new RelativeLayout.LayoutParams(screenWidth / 4,LayoutParams.WRAP_CONTENT);
		 params2B.setMargins((screenWidth / 8 * 5), ((screenHeight - screenWidth) / 4) + tv2A.getLineHeight(), 0, 0);
		 tv2B.setLayoutParams(params2B); 
		 tv2B.setBackgroundColor(Color.BLACK);
		 tv2B.setTextColor(Color.WHITE);
		 tv2B.setTypeface(tfDigital);
		 tv2B.setGravity(Gravity.CENTER);
		 tv2B.setId(3002);
		 tv2B.setText(t2score);
		 tv2B.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
		 layout.addView(tv2B);
		 
		 // Get the data!
		 getSquaresData();
	}

	/**
	 * Shows a spinner, then fetches the squares on a worker thread and posts one UI update for
	 * each square. The finally block always closes the spinner and starts the polling chain.
	 */
	private void getSquaresData()
	{
		// Run the spinner
		activitySpinner=ProgressDialog.show(GamesBingo.this, 
    		    null, "Generating", 
    		    true, false);
		
		// Load the squares
		Thread thread = new Thread() {
		    @Override
		    public void run() {

		    	try 
		    	{
		    		JSONHelper JSON = new JSONHelper();
			    	JSONArray rootArrayEvents = JSON.getJSON(GamesBingo.this,"q=squares&bid="+ bbid);
			    	
			    	if(!JSON.JSONFailed(rootArrayEvents))
			    	{
				    	int lenEventData = rootArrayEvents.length();				    			
		    			for(int i=0;i!=lenEventData;i++)
		    			{
		    				// Get the event
		    				JSONObject objEvent = rootArrayEvents.getJSONObject(i);
		    				final String desc;
		    				// The centre square gets empty text; the others show "team" and "desc"
		    				// on two lines.
		    				if(i==12)
		    				{
		    					desc = "";
		    				}
		    				else
		    				{
		    					desc = objEvent.getString("team") + "\r\n" + objEvent.getString("desc"); 
		    				}
		    				final int count = i;
		    				// A status that is not a number throws here, and the remaining squares
		    				// are skipped.
		    				final int status = Integer.parseInt(objEvent.getString("status"));
		    				
		    				// Display Them!
		    				runOnUiThread(new Runnable() {
		    		    		@Override
		    	                public void run() 
		    		    		{
		    	    				// The reply row index must be in 0..24 for these ids to match
		    	    				// views made by layoutBoard.
		    	    				int tvid = Integer.parseInt("100"+count);
		    	    				TextView tv = (TextView) findViewById(tvid);
		    	    				tv.setText(desc);
		    	    				
		    	    				// Check Status
		    	    				int ivid = Integer.parseInt("200"+count);
		    	    				ImageView iv = (ImageView) findViewById(ivid);
		    	    				if(status == 1)
		    	    				{
		    	    					iv.setVisibility(View.VISIBLE);
		    	    				}
		    	    				else
		    	    				{
		    	    					iv.setVisibility(View.INVISIBLE);	
		    	    				}
		    		    		}
		    		    	});

		    			}
			    	}
		    	}
		    	catch (Exception e) 
		    	{
		    		// The spinner is stopped and the update loop started below
		    	} 
		    	finally
		    	{
			    	// This runs after success, failure or a rejected reply. It is posted after the
			    	// square updates, so the spinner closes after they are shown.
			    	runOnUiThread(new Runnable() {
			    		@Override
		                public void run() 
			    		{
			    			stopSpinner();
			    			if(runTimer)
			    			{
			    				new updateBoard().execute("");
			    			}
			    		}
		    	    });       
		    	}
		    }
		};
		thread.start();
	}

	/**
	 * Vibrates for 100 ms, then dims and disables the tapped marker for 3 seconds before restoring
	 * it. The sleep happens on its own thread, not the UI thread.
	 */
	public void markerTapped(final ImageView image)
	{
		Thread thread = new Thread() {
		    @Override
		    public void run() 
		    {
		    	Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		    	vibe.vibrate(100);
		    	
		    	// Mark on UI Thread
		    	runOnUiThread(new Runnable() {
		    		@Override
	                public void run() {
		    			// A disabled view does not call its OnTouchListener, so taps within the 3
		    			// seconds start no further threads.
		    			image.setEnabled(false);
		    			image.setAlpha(30);
		    		}
			    });
		    	
		    	// Wait N Seconds
		    	try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    	
		    	// Unmark on UI Thread
		    	runOnUiThread(new Runnable() {
		    		@Override
	                public void run() {
		    			image.setAlpha(255);
		    			image.setEnabled(true);
		    		}
		    	});
		    }
		 };
		thread.start();
	}
	
	/**
	 * Must be called on the UI thread, as it disables iv directly. It then takes 500 ms off and
	 * 500 ms on, 10 times, about 10 seconds in all, before enabling the marker again.
	 */
	public void markerBlink(final ImageView iv)
	{
		iv.setEnabled(false);
		Thread thread = new Thread() {
		    @Override
		    public void run() {
	    	
		    	// Flash N times
		    	for(int i=0;i!=10;i++)
		    	{
		    		try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	
			    	//off
			    	runOnUiThread(new Runnable() {
			    		@Override
		                public void run() {
			    			iv.setAlpha(30);
			    		}
			    	});
			    	
			    	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	
			    	//on
			    	runOnUiThread(new Runnable() {
			    		@Override
		                public void run() {
			    			iv.setAlpha(255);
			    		}
			    	});
		    	}
		    	
		    	runOnUiThread(new Runnable() {
		    		@Override
	                public void run() {
		    			iv.setEnabled(true);
		    		}
		    	});

		    }
		 };
		 thread.start();
	}

	/**
	 * Each task makes one poll, then shows the end overlay or sleeps and starts a successor. The
	 * chain is the only repeating update and lasts while runTimer stays set.
	 */
	private class updateBoard extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// The dialog must be created on the UI thread, so its show is posted from this worker.
			runOnUiThread(new Runnable() {
	    		@Override
                public void run() {
	    			activitySpinner = ProgressDialog.show(mContext, 
		    	    		    null, "Updating", 
		    	    		    true, false);
	    		}
		    });
			try 
			{
		    	JSONHelper JSON = new JSONHelper();
		    	JSONArray sqstRootArray = JSON.getJSON(GamesBingo.this,"q=squares&bid="+ bbid);
		    	
		    	if(!JSON.JSONFailed(sqstRootArray))
		    	{
	    			int sqstCount = sqstRootArray.length();
	    			for(int i=0;i!=sqstCount;i++)
	    			{
	    				JSONObject sqstObj = sqstRootArray.getJSONObject(i);
	    				final int count = i;
	    				final int status = Integer.parseInt(sqstObj.getString("status"));
    				
	    				boolean vibrateDevice = false;
	    				if(status == 1)
	    				{
	    					// Check to see if new square
	    					final int ivid = Integer.parseInt("200"+count);
	    					final ImageView iv = (ImageView) findViewById(ivid);
	    					// A square with status 1 whose marker is still hidden counts as newly
	    					// marked. Markers already visible, and squares with any other status,
	    					// are left as they are here.
	    					if(iv.getVisibility() == View.INVISIBLE)
	    					{
	    						// New square, start blinker and set vibrate
	    						runOnUiThread(new Runnable() {
	    				    		@Override
	    			                public void run() 
	    				    		{
	    				    			iv.setVisibility(View.VISIBLE);
	    				    			markerBlink(iv);
	    				    		}
	    				    	});
	    						// The flag is reset for each square, so several new squares in one
	    						// poll each call vibrate, and each call starts a new 2.5 second
	    						// vibration.
	    						vibrateDevice = true;
	    					}
	    				}
	    				
	    				// Vibrate once
	    				if(vibrateDevice)
	    				{
    						Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibe.vibrate(2500);
	    				}
	    			}
		    	}
		    	
		    	// Update scores
		    	JSONArray scoreRootArray = JSON.getJSON(GamesBingo.this,"q=getscr&aseid="+aseid);
		    	if(!JSON.JSONFailed(scoreRootArray))
		    	{
	    			int scoreCount = scoreRootArray.length();
	    			for(int j=0;j!=scoreCount;j++)
	    			{
	    				JSONObject scoreObj = scoreRootArray.getJSONObject(j);
	    				final String homescr = scoreObj.getString("hscr");
	    				final String awayscr = scoreObj.getString("ascr");

	    				// Each row posts both values to views 3001 and 3002; with several rows the
	    				// last one shown wins.
	    				runOnUiThread(new Runnable() {
	    					@Override
	                        public void run() 
	    					{
	    						// Update Scores
	    						TextView htv = (TextView) findViewById(3001);
	    						htv.setText(homescr);
	    						TextView atv = (TextView) findViewById(3002);
	    						atv.setText(awayscr);
	    					}
	    				});
	    			}
		    	}
		    	
		    	//Game Won?
		    	JSONArray gmoRootArray = JSON.getJSON(GamesBingo.this,"q=gmowin&bid="+ bbid);
		    	if(!JSON.JSONFailed(gmoRootArray) && gmoRootArray.length() > 0)
		    	{
	    			int gmoCount = gmoRootArray.length();
	    			for(int k=0;k!=gmoCount;k++)
	    			{
	    				JSONObject gmoObj = gmoRootArray.getJSONObject(k);
	    				final int gmo = Integer.parseInt(gmoObj.getString("gmo"));
	    				final int win = Integer.parseInt(gmoObj.getString("win"));

	    				// Either flag ends the game. A win shows BINGO with a long vibration, and
	    				// game over shows the retry text.
	    				if((gmo == 1 || win == 1) && !gameOver)
	    				{
	    					runOnUiThread(new Runnable() {
	    						@Override
	                            public void run() 
	    						{    							
	    							// Get Width & Height
	    							RelativeLayout layout = (RelativeLayout) findViewById(R.id.gamesbingo_masterlayout);
	    							int w = layout.getMeasuredWidth();
	    							int h = layout.getMeasuredHeight();
	    							
	    							// Draw ON MASTER CANVAS
	    							RelativeLayout.LayoutParams paramsTV = 
	    						    		new RelativeLayout.LayoutParams(w,h);
	    						     paramsTV.setMargins(0, 0, 0, 0);

	    						    Typeface tfFreshman = Typeface.createFromAsset(getAssets(),"fonts/Freshman.ttf");
	    						     
	    						     TextView tvWin = new TextView(mContext);
	    						     tvWin.setTextColor(Color.RED);
	    						     tvWin.setBackgroundColor(Color.WHITE);
	    						     // The background alpha of 110 out of 255 lets the board show
	    						     // through.
	    						     tvWin.getBackground().setAlpha(110);
	    						     tvWin.setTextSize(30);
	    						     tvWin.setTypeface(tfFreshman);
	    						     tvWin.setGravity(Gravity.CENTER);
	    						     tvWin.setLayoutParams(paramsTV);

	    						     if(win == 1)
	    						     {
	    						    	tvWin.setText("BINGO!\r\n\r\nCheck The Prizes Tab");
	    						    	Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    						    	// Cancelling first stops any vibration still running, such
	    						    	// as the 2.5 second one for a new square.
	    						    	vibe.cancel();
	    						    	long[] pattern = { 0, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100 };
	    						    	// The pattern starts at once, then alternates 200 ms on
	    						    	// and 100 ms off; -1 means it plays once without
	    						    	// repeating.
	    						    	vibe.vibrate(pattern, -1);
	    						     }
	    						     else
	    						     {
	    						    	 tvWin.setText("GAME OVER\r\n\r\nPlease Try Again");
	    						     }
	    						     
	    						     layout.addView(tvWin);
	    						     
	    						     // With runTimer cleared this task returns without a
	    						     // successor, and gameOver blocks a second overlay.
	    						     runTimer = false;
	    						     gameOver = true;
	    						     stopSpinner();
	    						}
	    					});
	    				}
	    				else
	    				{
	    			    	// See you next loop! The dismiss is posted after the show posted above.
	    			    	runOnUiThread(new Runnable() {
	    			    		@Override
	    		                public void run() {
	    			    			stopSpinner();
	    			    		}
	    			    	});
	    			    	// runTimer is checked before and after the 30 second sleep, so a pause
	    			    	// during the sleep ends the chain when the task wakes, unless the
	    			    	// activity resumed before then.
	    			    	if(runTimer)
	    			    	{
	    			    		try {
	    							Thread.sleep(30000);
	    						} catch (Exception e) {
	    						}
	    			    		if(runTimer)
	    			    		{
	    			    	    	// Started on the UI thread, where onPreExecute counts the loop.
	    			    	    	runOnUiThread(new Runnable() {
	    			    	    		@Override
	    			                    public void run() {
	    			    	    			new updateBoard().execute("");
	    			    	    		}
	    			    	    	});
	    			    		}
	    			    	}
	    				}
	    			}
	    			return "Done";
		    	}
		    	// A failed or empty game-status reply is handled as a failed update below.
		    	throw new Exception("No game status");
	    	}
			catch (Exception e) 
		    {
	    		runOnUiThread(new Runnable() {
	    			@Override
	                public void run() {
	    				stopSpinner();
	    			}
	    		});
	    		// After a failure the retry comes after 10 seconds instead of 30, with the same
	    		// pause checks.
	    		if(runTimer)
		    	{
		    		try {
						Thread.sleep(10000);
					} catch (Exception e2) {
					}
		    		if(runTimer)
		    		{
		    	    	runOnUiThread(new Runnable() {
		    	    		@Override
		                    public void run() {
		    	    			new updateBoard().execute("");
		    	    		}
		    	    	});
		    		}
		    	}
		    }
		return "Done";
	}
	
		/**
		 * Runs on the UI thread when execute is called, before the background work.
		 */
		@Override
		protected void onPreExecute() 
		{
			//increase running loops by one
			runningLoops++;
			Log.v("BSG","Pre Loop Count:" + runningLoops);
		}

		/**
		 * Runs on the UI thread only after doInBackground returns, so a task counts as running
		 * through its whole sleep.
		 */
		@Override
		protected void onPostExecute(String result) 
		{
			//decrement running loops by one
			runningLoops--;
			Log.v("BSG","Post Loop Count:" + runningLoops);
		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{

		}
	}

	/**
	 * Opens the prizes screen with the same aseid and a "rows" value of 1. Leaving for it pauses
	 * this activity, which stops the chain; on return onResume restarts it if no task is left.
	 */
	public void overflowMenu()
	{
		Intent myIntent = new Intent(this, GamesPrizes.class);
		myIntent.putExtra("aseid", aseid);
		myIntent.putExtra ("rows",1);
		startActivityForResult(myIntent, 0);
	}
}
