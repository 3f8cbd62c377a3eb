/*
 * Runs a native game inside an Android activity, and a single static state machine gates both the
 * game and the Flurry fullscreen and banner ads. Lifecycle and focus callbacks set the have*
 * flags. evaluatewhattodo folds those flags into fullvisibility and advances current_state: the
 * first visible pass initializes native code, each later return to visibility tries an
 * interstitial at most once per half hour, the game is then resumed, and losing visibility pauses
 * it. Flurry listener callbacks and a 15-second timeout move the interstitial states forward. All
 * state lives in static fields, and ad work is posted to the UI thread.
 */
package com.solnerel.cookiefactory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CookieFactoryActivity extends Activity implements FlurryAdListener {
	
	static String flurrykey = "YOUR_FLURRY_API_KEY";
	static String startupadspace = "CookieFactoryStartup";
	
	
	/**
	 * Set first thing in onCreate; the static helpers reached from native bridges go through it,
	 * so they need onCreate to have run.
	 */
	static CookieFactoryActivity act;
	static final boolean debuglogs = BuildConfig.DEBUG;
	/**
	 * Set true, in place of calling doresume, when the first start reaches the running state.
	 */
	static boolean do_resetsurface;
	/**
	 * All four have* flags must be true for processbooleans to report fullvisibility.
	 */
	static boolean havesurface;
	static boolean havesize;
	static boolean havefocus;
	static boolean haveresume;
	/**
	 * Set true by every onCreate and cleared once the game reaches running; current_state is not
	 * reset in onCreate, so a recreated activity whose state already left the first start resumes
	 * native code with contextlost set.
	 */
	static boolean contextreset;
	
	/**
	 * A pending resume request and its context-lost flag, written together under the class monitor
	 * by doresume.
	 */
	static boolean do_resume = false;
	static boolean do_resume_flag;
	
	/**
	 * Recomputed by processbooleans on every evaluation; lastfullvisibility keeps the value from
	 * the pass before.
	 */
	static boolean fullvisibility;
	static boolean lastfullvisibility;
	static boolean gamecanrender;
	static AssetManager assetmanager;
	
	static Context ctx;
	
	static int width;
	static int height;
	
	static boolean appactive;
	
	/**
	 * True for the pass that ran native init; it decides whether reaching running sets
	 * do_resetsurface or calls doresume.
	 */
	static boolean on_first_start;
	
	static boolean gameatpause;
	
	
	
	static RelativeLayout rootlayout;
	static FrameLayout overlaylayout;
	
	static CookieFactoryView view;
	/**
	 * Static and not reset in onCreate, so it outlives a recreated activity in the same process.
	 */
	static int current_state = CookieFactoryActivity.GLOBAL_STATE_FIRST_START;
	/**
	 * Usual flow: FIRST_START or START, then START_INTERSTITIAL, WAITING, SHOWING, DONE,
	 * GAME_RUNNING; losing visibility while running goes back to START.
	 */
	static final int GLOBAL_STATE_FIRST_START = 0;
	static final int GLOBAL_STATE_START = 1;
	static final int GLOBAL_STATE_START_INTERSTITIAL = 2;
	static final int GLOBAL_STATE_WAITING_INTERSTITIAL = 3;
	static final int GLOBAL_STATE_SHOWING_INTERSTITIAL = 4;
	static final int GLOBAL_STATE_DONE_INTERSTITIAL = 5;
	static final int GLOBAL_STATE_GAME_RUNNING = 6;
	static final int GLOBAL_STATE_SYSTEM_PAUSED = 7;
	
	/**
	 * Wall-clock millis when the last interstitial closed; -1 means none yet, so the half-hour
	 * check passes at once.
	 */
	static long lastfullscreenad = -1;
	static long lastfullscreenadtry = -1;
	/**
	 * 60*30*1000 = 1,800,000 ms, thirty minutes.
	 */
	static final long FULLSCREEN_AD_SERVE_AGAIN_MILLIS = 60*30*1000;
	
	/**
	 * State for one ad space: loadstate tracks fetching, showstate tracks whether the game wants
	 * it on screen, and top picks overlaylayout and BANNER_TOP over rootlayout and BANNER_BOTTOM.
	 */
	class PygmyAd {
    	static final int LOADSTATE_NOT_STARTED = 0;
    	static final int LOADSTATE_STARTED = 1;
    	static final int LOADSTATE_READY = 2;
    	
    	static final int SHOWSTATE_DONT_SHOW = 0;
    	static final int SHOWSTATE_DO_SHOW = 1;
    	static final int SHOWSTATE_SHOWING = 2;
    	static final int SHOWSTATE_IGNORE = 3;
    	
    	int showstate;
    	int loadstate;
    	boolean top;
    	String adspace;
    }
    static PygmyAd fullscreenad;
    /**
     * Three banner slots; a new space name claims the first slot whose adspace is empty, and a
     * fourth distinct name is dropped.
     */
    static final int adspacescount = 3;
    static PygmyAd bannerads[];
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
		
    	act = this;
        
        do_resume = false;
        
        assetmanager = this.getAssets();
        
    	fullscreenad = new PygmyAd();
    	fullscreenad.adspace = startupadspace;
    	fullscreenad.showstate = PygmyAd.SHOWSTATE_DONT_SHOW;
    	fullscreenad.loadstate = PygmyAd.LOADSTATE_NOT_STARTED;
    	
    	// Each slot starts with an empty adspace, which showad_uithread treats as free.
    	bannerads = new PygmyAd[adspacescount];
    	for (int i = 0; i < bannerads.length; i++) {
    		bannerads[i] = new PygmyAd();
    		bannerads[i].adspace = "";
    		bannerads[i].top = false;
    		bannerads[i].showstate = PygmyAd.SHOWSTATE_DONT_SHOW;
    		bannerads[i].loadstate = PygmyAd.LOADSTATE_NOT_STARTED;
    	}
        
        CookieFactoryActivity.ctx = this;
        
        
        
        // Reset to -1, so a new activity may show an interstitial at once even if one closed
        // within the last half hour.
        lastfullscreenad = -1;
        do_resetsurface = false;
        havesurface = false;
        havefocus = false;
        havesize = false;
        haveresume = false;
        contextreset = true;
        width = 0;
        height = 0;
        appactive = true;
    	gameatpause = false;
        
        fullscreenad.showstate = PygmyAd.SHOWSTATE_DO_SHOW;
        
        super.onCreate(icicle);
        
        rootlayout = new RelativeLayout(this.getApplication());
        overlaylayout = new FrameLayout(this.getApplication());
        
        view = new CookieFactoryView(this.getApplication());
     
        // Children of a RelativeLayout draw in order, so overlaylayout, added second, sits above the
        // game view.
        rootlayout.addView(view);
        rootlayout.addView(overlaylayout);
        
        setContentView(rootlayout);
        
        // The flags were just cleared, so this pass sets fullvisibility false as the baseline for
        // the next evaluation.
        processbooleans();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
    protected void onStart() {
    	
    	// Every lifecycle callback except onResume clears haveresume, so the game counts as
    	// visible only while resumed.
    	haveresume = false;
    	
        super.onStart();
        FlurryAgent.onStartSession(this, flurrykey);
        
        FlurryAds.setAdListener(this);

        FlurryAds.initializeAds(this);
        
    	evaluatewhattodo();
    	
    	// PROPERTY_OUTPUT_FRAMES_PER_BUFFER exists from API 17. Below that, with no AudioManager,
    	// or when the device reports no size, -1 is passed to native.
    	int frames = -1;
        // PROPERTY_OUTPUT_FRAMES_PER_BUFFER exists from API 17. Below that, with no
        // AudioManager, or when the device reports no size, -1 is passed to native.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	AudioManager am = (AudioManager) this.getApplication().getSystemService(Context.AUDIO_SERVICE);
        	if (am != null)
        	{
        		String size = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        		if (size != null)
        		{
        			frames = Integer.parseInt(size);
        		}
        	}
        }
	        
	    CookieFactoryLib.setaudioframesize(frames);
    }
    
    @Override
    protected void onRestart() {
    	haveresume = false;
    	
    	super.onRestart();
    	evaluatewhattodo();
    }
    
    @Override
    protected void onPause() {
    	haveresume = false;
    	
    	super.onPause();
    	view.onPause();
    	evaluatewhattodo();
    }
    
    @Override
    protected void onStop() {
    	haveresume = false;
    	
    	super.onStop();
        FlurryAgent.onEndSession(this);
        evaluatewhattodo();
    }
    
    @Override
    protected void onDestroy() {
    	haveresume = false;
    	
        evaluatewhattodo();
        
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	// Set before evaluatewhattodo so this very pass can reach full visibility; the view is
    	// resumed afterwards.
    	haveresume = true;
    	
    	evaluatewhattodo();

    	super.onResume();
        view.onResume();
    }
    
    @Override
    public void onBackPressed() {
    	// Native code decides whether back leaves the activity; otherwise the low-profile UI flag
    	// is reapplied.
    	boolean exit = CookieFactoryLib.back();
    	if (exit == true)
    	{
    		super.onBackPressed();
    	}
    	else
    	{
    		setsystemuivisibility();
    	}
    }

	@Override
	public void onWindowFocusChanged(boolean infocus) {
		havefocus = infocus;
		
		super.onWindowFocusChanged(infocus);
		evaluatewhattodo();
	}
    
    /**
     * Native pause runs at once on the caller's thread, whereas doresume only records a request.
     */
    static void dopause(boolean contextlost) {
    	CookieFactoryLib.pause(contextlost);
    	gameatpause = true;
    }
    
    static void doresume(boolean contextlost) {
    	synchronized (CookieFactoryActivity.class)
    	{
    		do_resume = true;
    		do_resume_flag = contextlost;
    		gameatpause = false;
    	}
    }
    
    static void dopauseresume(boolean pausecontextlost, boolean resumecontextlost) {
    	dopause(pausecontextlost);
    	doresume(resumecontextlost);
    }
    
    /**
     * Only recomputes the two visibility fields; state changes are left to evaluatewhattodo.
     */
    static void processbooleans() {
        boolean lastvisibility = fullvisibility;
        if (havefocus && havesurface && havesize && haveresume)
        {
        	fullvisibility = true;
        }
        else
        {
        	fullvisibility = false;
        }
        lastfullvisibility = lastvisibility;
    }
    
    /**
     * The state checks are separate ifs, not else-ifs, so one call can pass several states.
     * Example: START and visible gives START_INTERSTITIAL; an ad closed 10 minutes ago (600,000 <
     * 1,800,000 ms) gives DONE; then doresume runs and the state becomes GAME_RUNNING, all in one
     * call.
     */
    static void evaluatewhattodo() {
    	
        processbooleans();
    	
        if (current_state == GLOBAL_STATE_FIRST_START && fullvisibility)
        {
        	// First start
        	on_first_start = true;

        	CookieFactoryLib.init();
        	
        	setsavepath();

        	String manufacturer = Build.MANUFACTURER;
        	String model = Build.MODEL;
        	// Example: manufacturer "ABC" and model "Z5" give "ABC Z5"; a model of "ABC Z5" is
        	// kept as is. Either way it is upper-cased.
        	if (!model.startsWith(manufacturer)) {
        		model = manufacturer + " " + model;
        	}
        	model = model.toUpperCase();
        	
        	String osver = "Android " + Build.VERSION.RELEASE;
        	
        	CookieFactoryLib.initdevice(width, height, osver, model);

        	current_state = GLOBAL_STATE_START_INTERSTITIAL;
        } 
        
        if (current_state == GLOBAL_STATE_START && fullvisibility)
        {
        	on_first_start = false;
        	current_state = GLOBAL_STATE_START_INTERSTITIAL;
        } 
        
        if (current_state == GLOBAL_STATE_START_INTERSTITIAL && fullvisibility)
        {
        	Time t = new Time();
        	t.setToNow();
        	
        	long time = t.toMillis(true);
        	if (time - lastfullscreenad < FULLSCREEN_AD_SERVE_AGAIN_MILLIS)
        	{
        		// A fullscreen ad was shown recently, so none is shown now
        		current_state = GLOBAL_STATE_DONE_INTERSTITIAL;
        	}
        	else
        	{
        		// Give up on the fullscreen ad if it takes too long
        		TimerTask tt = new TimerTask() {
        	        @Override
        	        public void run() {
        	        	act.runOnUiThread(new Runnable() {
        	        		@Override
        	        		public void run() {
        	        			fullscreen_timeout();
        	        		}
        	        	});
        	        }
        	    };
        	    
                // Uses the shared timer; after 15,000 ms fullscreen_timeout runs on the UI thread
                // and ends the wait if no ad has moved the state on.
                timertasktimer.schedule(tt, 15000);
        		
            	current_state = GLOBAL_STATE_WAITING_INTERSTITIAL;
            	
        		// 1. Stop other ad displays
        		act.stopads_uithread(fullscreenad.adspace);
        		
            	// 2. Get ad from Flurry
                FlurryAds.fetchAd(act, fullscreenad.adspace, rootlayout, FlurryAdSize.FULLSCREEN);
        	}
        	
        } 
        
        if (current_state == GLOBAL_STATE_DONE_INTERSTITIAL && fullvisibility)
        {
        	// The first start only flags a surface reset; later starts queue a native resume with
        	// contextreset.
        	if (on_first_start == false)
        	{
        		doresume(contextreset);
        		contextreset = false;
        	}
        	else
        	{
        		do_resetsurface = true;
        		contextreset = false;
        	}
        	current_state = GLOBAL_STATE_GAME_RUNNING;
        	// Posts removal of every ad once the game is running.
        	stopads(null);
        } 
        
        // Returns to START, not FIRST_START, so native init and initdevice run only once per
        // process.
        if (current_state == GLOBAL_STATE_GAME_RUNNING && fullvisibility == false)
        {
    		current_state = GLOBAL_STATE_START;
    		dopause(false);
        } 
    }
    
    /**
     * Hands native code the absolute path of the app-private files directory.
     */
    static void setsavepath() {
        // Set savepath
        File file = act.getFilesDir();      

        String savepath = file.getAbsolutePath();
        
        CookieFactoryLib.savepath(savepath);
    }
    
    static void launch_url(String s_uri)
    {
    	Uri uri = Uri.parse(s_uri);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	act.startActivity(intent);
    }
    
    
    void setActiveImp(boolean b)
    {
    	appactive = b;
    }
    
    /**
     * Reached from native code through CookieFactoryLib; it only stores appactive.
     */
    static void setActive(boolean b)
    {
    	act.setActiveImp(b);
    }

	/**
	 * While waiting, only the fullscreen space is displayed. While running, the matching banner is
	 * marked ready and displayed only if the game still wants it: top banners go in overlaylayout,
	 * bottom ones in rootlayout. In any other state every ad is removed.
	 */
	@Override
	public void spaceDidReceiveAd(String adSpace) {
		if (current_state == GLOBAL_STATE_WAITING_INTERSTITIAL)
		{
			if (adSpace.equals(fullscreenad.adspace))
			{
				FlurryAds.displayAd(ctx, adSpace, rootlayout);
			}
		}
		else if (current_state == GLOBAL_STATE_GAME_RUNNING)
		{
			for (int i = 0; i < bannerads.length; i++)
			{
				PygmyAd ad = bannerads[i];
				
				if (ad.adspace.equals(adSpace))
				{
					ad.loadstate = PygmyAd.LOADSTATE_READY;
					
					if (ad.showstate == PygmyAd.SHOWSTATE_DO_SHOW)
					{
						if (ad.top)
						{
		                	FlurryAds.displayAd(ctx, adSpace, overlaylayout);
						}
						else
						{
		                	FlurryAds.displayAd(ctx, adSpace, rootlayout);
						}
					}
					
					// showad_uithread never gives one name two slots, so the first match is the
					// only match.
					break;
				}
			}
		}
		else
		{
			stopads_uithread(null);
		}
		
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adtype) {
		// Returning true for the fullscreen space marks it showing and tells native code. The
		// nested evaluatewhattodo only refreshes visibility, because no branch handles SHOWING.
		if (current_state == GLOBAL_STATE_WAITING_INTERSTITIAL)
		{
			if (adSpace.equals(fullscreenad.adspace))
			{
				CookieFactoryLib.adshowing(fullscreenad.adspace);
				
				current_state = GLOBAL_STATE_SHOWING_INTERSTITIAL;
				
				evaluatewhattodo();
				
				return true;
			}
			return false;
		}
		else if (current_state == GLOBAL_STATE_SHOWING_INTERSTITIAL)
		{
			if (adSpace.equals(fullscreenad.adspace))
			{
				return false;
			}
			return false;
		}
		else if (current_state == GLOBAL_STATE_GAME_RUNNING)
		{
			// A wanted banner moves from DO_SHOW to SHOWING; banners not wanted are marked ready
			// but refused.
			for (int i = 0; i < bannerads.length; i++)
			{
				PygmyAd ad = bannerads[i];
				
				if (ad.adspace.equals(adSpace))
				{
					ad.loadstate = PygmyAd.LOADSTATE_READY;
					
					if (ad.showstate == PygmyAd.SHOWSTATE_DO_SHOW)
					{
						ad.showstate = PygmyAd.SHOWSTATE_SHOWING;
						
						CookieFactoryLib.adshowing(ad.adspace);
						
						return true;
					}
				}
			}
	         
			return false;
		}
		else
		{
			stopads_uithread(null);
			return false;
		}
	}
	
    @Override
    public void onAdClicked(String adSpace) {
    }    

    @Override
    public void onAdClosed(String adSpace) {
    	// A fullscreen close stamps the time and moves to DONE only while SHOWING, and the
    	// evaluation then resumes the game. stopads_uithread also calls this for ads it removes,
    	// in any state.
    	if (adSpace.equals(fullscreenad.adspace))
    	{
    		fullscreenad.loadstate = PygmyAd.LOADSTATE_STARTED;
    		
            if (current_state == GLOBAL_STATE_SHOWING_INTERSTITIAL)
            {
            	Time t = new Time();
            	t.setToNow();
            	lastfullscreenad = t.toMillis(true);
            	
            	current_state = GLOBAL_STATE_DONE_INTERSTITIAL;
            }
            
            evaluatewhattodo();
    	}
    	
    	// A closed banner is set not wanted and refetched straight away, so it can be ready for a
    	// later showad.
    	for (int i = 0; i < bannerads.length; i++)
		{
			PygmyAd ad = bannerads[i];
			
			if (ad.adspace.equals(adSpace))
			{
				ad.showstate = PygmyAd.SHOWSTATE_DONT_SHOW;
				ad.loadstate = PygmyAd.LOADSTATE_STARTED;
				
				if (ad.top)
				{
                	FlurryAds.fetchAd(this, ad.adspace, overlaylayout, FlurryAdSize.BANNER_TOP);
				}
				else
				{
                	FlurryAds.fetchAd(this, ad.adspace, rootlayout, FlurryAdSize.BANNER_BOTTOM);
				}
				
				break;
			}
		}

        evaluatewhattodo();
    }

    @Override
    public void onAdOpened(String adSpace) {
   }

   @Override
   public void onApplicationExit(String adSpace) {
   }

   @Override
   public void onRenderFailed(String adSpace) {
   }

   @Override
   public void onVideoCompleted(String adSpace) {
   }

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		
		// A failed interstitial ends the wait, so the game resumes without an ad.
		if (adSpace.equals(fullscreenad.adspace))
		{
			
			if (current_state == GLOBAL_STATE_WAITING_INTERSTITIAL)
			{
				current_state = GLOBAL_STATE_DONE_INTERSTITIAL;
			}
			
			evaluatewhattodo();
		}
		
		// Retry banners that should be shown after a delay
		for (int i = 0; i < bannerads.length; i++)
		{
			PygmyAd ad = bannerads[i];
			
			if (adSpace.equals(ad.adspace))
			{
				// Only wanted banners are retried; each retry makes its own Timer and fetches
				// 60,000 ms later on that timer's thread.
				if (ad.showstate == PygmyAd.SHOWSTATE_DO_SHOW)
				{
		        	if (ad.top)
		        	{
		    		    TimerTask tt = new TimerTask() {
		    		        @Override
		    		        public void run() {
		    		        	FlurryAds.fetchAd(ctx, adSpace, overlaylayout, FlurryAdSize.BANNER_TOP);
		    		        	
		    		        }
		    		    };
		    		    
		    		    Timer timer = new Timer();
		    		    timer.schedule(tt, 60000);
		        	}
		        	else
		        	{
					    TimerTask tt = new TimerTask() {
					        @Override
					        public void run() {
					        	FlurryAds.fetchAd(ctx, adSpace, rootlayout, FlurryAdSize.BANNER_BOTTOM);
					        	
					        }
					    };
					    
					    Timer timer = new Timer();
					    timer.schedule(tt, 60000);
		        	}
				}
			}
		}        

	}
	public static void killads() {
	}
	
	/**
	 * exception names one space to spare; with null nothing is spared, since equals(null) is
	 * false. The fullscreen space is removed and closed unless spared. Showing banners are removed
	 * and closed, which refetches them; other banners are only set not wanted.
	 */
	public void stopads_uithread(String exception) {
		if (!fullscreenad.adspace.equals(exception))
		{
            FlurryAds.removeAd(act, fullscreenad.adspace, rootlayout);
            this.onAdClosed(fullscreenad.adspace);
		}
		
		for (int i = 0; i < bannerads.length; i++)
		{
			PygmyAd ad = bannerads[i];
			
			if (ad.showstate == PygmyAd.SHOWSTATE_SHOWING && !ad.adspace.equals(exception))
			{
				if (ad.top)
				{
                    FlurryAds.removeAd(act, ad.adspace, overlaylayout);
                    this.onAdClosed(ad.adspace);
				}
				else
				{
                    FlurryAds.removeAd(act, ad.adspace, rootlayout);
                    this.onAdClosed(ad.adspace);
				}
			}
			else if (!ad.adspace.equals(exception))
			{
				ad.showstate = PygmyAd.SHOWSTATE_DONT_SHOW;
			}
		}
	}
	/**
	 * Both branches post the same call, which lets any thread stop ads while the work runs on the
	 * UI thread.
	 */
	public static void stopads(String exception) {
		
		if (exception != null)
		{
	        act.runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		act.stopads_uithread(exception);
	        	}
	        });
		}
		else
		{
	        act.runOnUiThread(new Runnable() {
	        	@Override
	        	public void run() {
	        		act.stopads_uithread(null);
	        	}
	        });
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	static void setsystemuivisibility_uithread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	// Low profile dims the system bars over the game view.
        	view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
	}
	
	static void setsystemuivisibility() {
        act.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		setsystemuivisibility_uithread();
        	}
        });
	}
	
	/**
	 * stopads(adSpace) is posted, so other ads are removed after this call returns. A ready banner
	 * is displayed now; a banner not yet ready is fetched and marked STARTED. It appears later
	 * through spaceDidReceiveAd because its showstate is DO_SHOW.
	 */
	public void showad_uithread(String adSpace, boolean top) {
		stopads(adSpace);
		for (int i = 0; i < bannerads.length; i++)
		{
			PygmyAd ad = bannerads[i];
			
			if (ad.adspace.equals(adSpace))
			{
				ad.showstate = PygmyAd.SHOWSTATE_DO_SHOW;
				ad.top = top;
				
				if (ad.loadstate == PygmyAd.LOADSTATE_READY)
				{
					if (top)
					{
	                	FlurryAds.displayAd(ctx, adSpace, overlaylayout);
					}
					else
					{
	                	FlurryAds.displayAd(ctx, adSpace, rootlayout);
					}
				}
				else if (ad.loadstate == PygmyAd.LOADSTATE_NOT_STARTED)
				{
					if (top)
					{
			                FlurryAds.fetchAd(ctx, adSpace, overlaylayout, FlurryAdSize.BANNER_TOP);
					}
					else
					{
			                FlurryAds.fetchAd(ctx, adSpace, rootlayout, FlurryAdSize.BANNER_BOTTOM);
					}
					ad.loadstate = PygmyAd.LOADSTATE_STARTED;
				}
				else if (ad.loadstate == PygmyAd.LOADSTATE_STARTED)
				{
					if (top)
					{
			                FlurryAds.fetchAd(ctx, adSpace, overlaylayout, FlurryAdSize.BANNER_TOP);
					}
					else
					{
			                FlurryAds.fetchAd(ctx, adSpace, rootlayout, FlurryAdSize.BANNER_BOTTOM);
					}
					ad.loadstate = PygmyAd.LOADSTATE_STARTED;
				}
				
				return;
			}
		}
		
		// An unknown name claims the first free slot; the recursive call then finds it by name and
		// fetches it.
		for (int i = 0; i < bannerads.length; i++)
		{
			PygmyAd ad = bannerads[i];
			
			if (ad.adspace.equals(""))
			{
				ad.adspace = adSpace;
				ad.loadstate = PygmyAd.LOADSTATE_NOT_STARTED;
				ad.top = top;
				this.showad_uithread(adSpace, top);
				
				return;
			}
		}
		
		// All ads are reserved already
	}
	
	
	/**
	 * Posts to the UI thread so native code can ask for a banner from any thread.
	 */
	public static void showad(String adSpace, boolean top) {
        act.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		act.showad_uithread(adSpace, top);
        	}
        });
	}
	
	/**
	 * timertasktimer posts this to the UI thread, where the ad callbacks also change the state.
	 * stopads(null) posts the removal of a fullscreen ad that arrives late.
	 */
	public static void fullscreen_timeout() {
		
		// If the ad arrived or failed within 15 s, the state has moved on and this does nothing.
		if (CookieFactoryActivity.current_state == GLOBAL_STATE_WAITING_INTERSTITIAL)
		{
			stopads(null);
			CookieFactoryActivity.current_state = GLOBAL_STATE_DONE_INTERSTITIAL;
			evaluatewhattodo();
		}
	}
	
	/**
	 * A single timer thread shared by every interstitial timeout, so their tasks run one after
	 * another.
	 */
	static Timer timertasktimer = new Timer();
	
}
