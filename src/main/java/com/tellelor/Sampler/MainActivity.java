/*
 * Shows a landscape splash screen, then decides whether the agreement dialog is needed before
 * launching LBActivity. onCreate clears the WANDERFUL preferences and starts a thread that waits
 * _splashTime ms, then starts DownloadUrlsFileTask on the UI thread. That task reads a remote text
 * file in the background, and its onPostExecute either hands off to EulaHelper or calls initApp
 * directly. onStart reads a Flurry key from an asset file and starts a session when a key is
 * found; onStop, onBackPressed and onDestroy end it.
 */
package com.tellelor.Sampler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends Activity {
	protected int _splashTime = 1000; // time to display the splash screen in ms
	private Thread splashThread;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.splash);
        
        SharedPreferences pref = getApplicationContext().getSharedPreferences("WANDERFUL", MODE_PRIVATE);
		// Every entry in the WANDERFUL file is removed on each creation, and commit completes
		// before the splash thread starts.
		pref.edit().clear().commit();
        
		splashThread = new Thread() {
           @Override
           public void run() {
              try {
                 // wait needs the monitor of the thread object itself; an interrupt from onDestroy
                 // ends the wait early, and the catch then finishes the activity without running
                 // the check.
                 synchronized(this) {
                    // Wait given period of time
                    wait(_splashTime);
                 }
              }
              catch(InterruptedException ex) {
                 MainActivity.this.finish();
                 return;
              }
              
              // The check goes through an AsyncTask, which must be executed on the UI thread; its
              // onPostExecute runs there too and shows the dialog.
              runOnUiThread(new Runnable() {
                 public void run() {
                    MainActivity.this.checkForEulaAgreement();
                 }
              });
           }
        };
        
        splashThread.start();
    }
    
    public void checkForEulaAgreement()
	{		
		DownloadUrlsFileTask task = new DownloadUrlsFileTask();
    	task.execute();    	
	}
	
	public void initApp()
	{
		Intent mainIntent = new Intent(this, LBActivity.class);
		startActivity(mainIntent);
		// Finishing removes the splash from the back stack, so pressing back in LBActivity does
		// not return here.
		finish();
	}
	
	@Override
    public void onStart() 
    {
	    super.onStart();
	    	    
	    String strLine = "";
	    
	    try 
	    {
	    	InputStream is = getResources().getAssets().open("OUTLINE.TXT");
			DataInputStream in = new DataInputStream(is);
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    // The loop stops at the first line containing UIFlurryAndroidKey, or leaves strLine
		    // null when the asset has no such line.
		    do
		    {
		    	strLine = br.readLine();   
		    }while(strLine != null && !strLine.contains("UIFlurryAndroidKey"));
		    
		    br.close(); 		    
	    	
	    } catch (Exception e) 
	    {
	    	System.err.println("Error: " + e.getMessage());
	    }
	    
	    // No key line found in the asset
	    if(strLine == null)
	    {
	    	strLine = "";
	    }
	    
	    // The line UIFlurryAndroidKey="ABC" becomes ABC; every double quote is removed and
	    // surrounding whitespace is kept.
	    strLine = strLine.replace("UIFlurryAndroidKey=", "").replace("\"", "");
	   
	    if(!strLine.isEmpty())
	    {
	    	 FlurryAgent.onStartSession(this, strLine);	    	 	    	 
	    }
    }    
    
    @Override
	public void onStop() {
		super.onStop();
		
		// Flurry
        FlurryAgent.onEndSession(this);   
	}
    
    @Override
    public void onBackPressed() 
    {
    	
    	FlurryAgent.onEndSession(this);   
    	// The process is killed instead of calling super, so back ends the app at once; the
    	// session is ended first because onStop will not run.
    	android.os.Process.killProcess(android.os.Process.myPid()); 
    }
    
    @Override
	protected void onDestroy() 
    {
		super.onDestroy();
		splashThread.interrupt();
		FlurryAgent.onEndSession(this);	
	}
    
    private class DownloadUrlsFileTask extends AsyncTask<Void, Void, Void> 
    {        
    	/**
    	 * Defaults to yes, so a network or read failure, which the empty catch absorbs, still
    	 * leads to the agreement dialog.
    	 */
    	String showEula = "yes";
    	
        @Override
        protected Void doInBackground(Void... params) 
        {        
        	try
			{
				URL url = new URL("http://util.appvendor.example/android_urls.txt");
				URLConnection conn = url.openConnection();

				BufferedReader in = new BufferedReader(
				new InputStreamReader(
				conn.getInputStream()));
				String inputLine;
			
				while ((inputLine = in.readLine()) != null) 
				{
				    if(inputLine.contains(Build.BRAND + "_Eula"))
				    {
				    	// For brand Foo, the line "Foo_Eula   no" splits on runs of spaces into
				    	// Foo_Eula and no, so index 1 holds the flag. A later matching line can
				    	// only set no, never yes.
				    	String eulaLineArray[] = inputLine.split(" +");
				    	if(eulaLineArray[1].contains("no"))
				    	{
				    		showEula = "no";
				    	}
				    }
				 }
				in.close();
			}catch(Exception e)
			{
								
			}        		    							
			                	
			return null;
        }
         
        @Override
        protected void onPostExecute(Void result) 
        {
        	// Runs on the UI thread after doInBackground, so the dialog or activity start happens
        	// there.
        	if(showEula.equals("yes"))
			{
				EulaHelper eulaHelper = new EulaHelper(MainActivity.this);
				eulaHelper.checkUserAgreement();
			} else
			{
				initApp();
			}    
        }       
    }
}
