/*
 * Bridges Java and the native cookiefactory library. It declares the native entry points the
 * activity calls, and its static pb_android_* methods pass native requests on to the activity,
 * Flurry analytics and an asset reader. Opening an asset gives an integer handle kept in a
 * SparseArray; reads and length go through that handle, and closing removes it.
 */
package com.solnerel.cookiefactory;

import android.content.res.AssetManager;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CookieFactoryLib {

	static class AssetFile {
		InputStream mStream;
		int mSize;
		int mCurrentOffset;
	}
	
	public static native void init();
	public static native void exit();
	public static native void resume(boolean contextlost);
    public static native void pause(boolean contextlost);
    public static native void touch(int action, int pointerId, float x, float y);
    public static native void render();
    public static native void renderclear();
    public static native void adshowing(String adspace);
    public static native void adnotshowing(String adspace);
    public static native void initsurface(int width, int height);
    public static native void savepath(String path);
    public static native void initdevice(int width, int height, String osver, String model);
    public static native boolean back();
    public static native void setaudioframesize(int frames);
   
    static {
    	// Runs when the class is first used, before any native method is called.
    	System.loadLibrary("cookiefactory");
    }
    
    static void pb_android_set_active_state(boolean b)
    {
    	CookieFactoryActivity.setActive(b);
    }
    
    static void pb_android_analytics_event(String eventname, HashMap<String, String> dictionary)
    {
    	FlurryAgent.logEvent(eventname, dictionary);
    }
    
    static void pb_android_launch_url(String uri)
    {
    	CookieFactoryActivity.launch_url(uri);
    }
    
    static void pb_android_show_ads(String adspace, boolean top)
    {
    	CookieFactoryActivity.showad(adspace, top);
    }
    
    static void pb_android_stop_ads()
    {
    	CookieFactoryActivity.stopads(null);
    }
    
    /**
     * Handles start at 1 and only increase, so a valid handle is positive and -1 can mean a failed
     * open.
     */
    static int nextassetfilehandle = 1;
    static SparseArray<AssetFile> assetfiles = new SparseArray<AssetFile>();
    
    static int pb_android_open_assetfile(String name)
    {
    	AssetFile assetfile = new AssetFile();
    	
    	try {
			assetfile.mStream = CookieFactoryActivity.assetmanager.open(name, AssetManager.ACCESS_RANDOM);
    		assetfile.mStream.mark(Integer.MAX_VALUE);
			// The size is what available() reports right after opening, before any read.
			assetfile.mSize = assetfile.mStream.available();
			
		} catch (IOException e) {
			return -1;
		}
    	
    	int newindex = nextassetfilehandle;
    	nextassetfilehandle++;
    	
    	assetfiles.append(newindex, assetfile);
    	
    	return newindex;
    }
    
    static int pb_android_read_assetfile(int filehandle, byte[] buffer, int amount)
    {
    	AssetFile assetfile = assetfiles.get(filehandle);
    	
    	try {
			// Returns the byte count from InputStream.read, -1 at end of stream, and also -1 on an
			// IOException.
			amount = assetfile.mStream.read(buffer, 0, amount);
			
		} catch (IOException e) {
			amount = -1;
		}
    	
    	return amount;
    }
    
    static int pb_android_length_assetfile(int filehandle)
    {
    	AssetFile assetfile = assetfiles.get(filehandle);
    	return assetfile.mSize;
    }
    
    static void pb_android_close_assetfile(int filehandle)
    {
    	try {
			assetfiles.get(filehandle).mStream.close();
		} catch (IOException e) {
		}
    	// Close errors are ignored and the entry is removed anyway; its handle number is not given
    	// out again.
    	assetfiles.remove(filehandle);
    }
}
