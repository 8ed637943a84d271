/*
 * Hosts the app's web content in a Cordova activity and, on creation, checks a remote endpoint for
 * a newer release. onCreate starts a background thread that reads a JSON version number, compares
 * it with the installed versionCode from getVersion, and posts dialogs to the UI thread. The
 * update dialog's positive button leads to launchPlayStore. The main thread meanwhile loads
 * launchUrl without waiting for the check.
 */
package com.cyviza.patrika;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity{
	
	/**
	 * Message for the next network dialog, written by showNetworkAlert and read later by the
	 * runnable it posts; if two alerts are posted close together, both may show the later text.
	 */
	String m_sNetWorkError = "";
	
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	    // Checks the server for a newer release and offers an update
	    Thread thread = new Thread(new Runnable() {
            public void run() {
    			HttpURLConnection urlConnection = null;
            	try {
            		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            		NetworkInfo info = conMgr.getActiveNetworkInfo();

            		// With no active network, or one not yet connected, an alert is shown and no
            		// request is made.
            		if(info==null || !info.isConnected()){
                        if(!isFinishing()){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showNetworkAlert("No internet connection found.\n\nPlease turn on your internet and try later.");
                                }
                            });
                        }
            		} else {
                        String urlString = "https://news.example/m_api/template/android_app_version.php";
            		    URL url = new URL(urlString);
						urlConnection = (HttpURLConnection)url.openConnection();
						InputStream in = new BufferedInputStream(urlConnection.getInputStream());
						
						InputStreamReader is = new InputStreamReader(in, "UTF-8");
		    			BufferedReader reader = new BufferedReader(is);
		    			StringBuilder sb = new StringBuilder();
		    			String line = null;
		    			// readLine drops line breaks, which is harmless here because in JSON they
		    			// are only whitespace between tokens.
		    			while ((line = reader.readLine()) != null) {
		    				sb.append(line);
		    			}
		    			JSONObject jObject = new JSONObject(sb.toString());
		    	    	// rel_version must be a JSON string holding an integer, such as "12"; a
		    	    	// numeric value, a missing key or non-numeric text throws and ends in the
		    	    	// catch below.
		    	    	int iVersionCode =  Integer.parseInt((String)jObject.get("rel_version"));
		    	    	
		    	    	// Example: server "12" against installed versionCode 11 shows the dialog,
		    	    	// while 12 or lower shows nothing; if getVersion failed it returns -1, so
		    	    	// any non-negative server value prompts.
		    	    	if(iVersionCode>getVersion()){
		                    if(!isFinishing()){
		                        runOnUiThread(new Runnable() {
		                            public void run() {
		                        	    AlertDialog.Builder btAlert = crteateAlertDialog("Update Available", "A new version of application is available.\n\nPlease update the application.", "Update", "Cancel");
		                        	    if(btAlert!=null){
		                        	    	// Not cancelable, so the back key does not dismiss it
		                        	    	// and only the two buttons close it.
		                        	    	btAlert.setCancelable(false);
		                        	    	btAlert.create();
		                        	    	btAlert.show();
		                        	    }
		                            }
		                        });
		                    }
		    	    	}
		    	    	
		    		}	
            	}
            	catch (Exception e) {
                    // Any failure, including a bad response or a parse error, is reported as a
                    // connectivity problem.
                    if(!isFinishing()){
                        showNetworkAlert("Please check internet connection.");
                    }
				}
            	finally{
                    // Runs on success and failure alike; the connection stays null when no request
                    // was made.
                    if (urlConnection != null){
                    	urlConnection.disconnect();
                    }
            	}
            }
		});
	    thread.start();
        
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        // A launching intent can set cdvStartInBackground to start the app hidden; the task
	        // moves back without finishing the activity.
	        boolean startInBackground = extras.getBoolean("cdvStartInBackground", false);
	        if (startInBackground) {
	            moveTaskToBack(true);
	        }
	    }
	    try{
            loadUrl(launchUrl);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "URL not found", e);
        }
	}

    private int getVersion(){
        // Stays -1 if the package lookup fails.
        int iVersion = -1;
        try {
        	PackageManager pm = getPackageManager();
        	PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        	iVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "Name not found", e);
        }
    	return iVersion;
    }
    
    private void launchPlayStore(){
    	String appName = getPackageName();
    	try {
    		// The market scheme is tried first; if no activity handles it, startActivity throws
    		// and the web listing opens instead.
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
    	} catch (Exception anfe) {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
    	}
    }

    private void showNetworkAlert(String sMsg){
        m_sNetWorkError = sMsg;
        runOnUiThread(new Runnable() {
            public void run() {
        	    // Reads the field when the runnable runs, not the value at the time of posting.
        	    AlertDialog.Builder builder = crteateNetworkAlertDialog(m_sNetWorkError);
                if(builder!=null){
                	builder.setCancelable(false);
                	builder.create();
                	builder.show();
                }
            }
        });
    }
    
    private AlertDialog.Builder crteateNetworkAlertDialog(String sMsg){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Network Error");
	    builder.setMessage(sMsg);
	    builder.setCancelable(true);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        }
	    });
	    return builder;
    }
    
    private AlertDialog.Builder crteateAlertDialog(String sTitle, String sMsg, String sPosBtn, String sNegBtn){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(sTitle);
	    builder.setMessage(sMsg);
	    builder.setCancelable(true);
	    builder.setPositiveButton(sPosBtn, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	launchPlayStore();
	        }
	    });
	    builder.setNegativeButton(sNegBtn, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        }
	    });
	    return builder;
    }
    
}
