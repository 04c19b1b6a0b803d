/*
 * Settings screen that links the device to a Facebook account, clears the local scan history, and
 * restores history from a web service keyed by the device UUID and the stored Facebook id. Each
 * preference click opens a confirmation AlertDialog, and network work runs on a new Thread while a
 * ProgressDialog is shown. The fields alertDialog and progressDialog are shared, so each new
 * dialog replaces the previous reference. Recovery depends on linking first, because
 * recoverHistory sends fbid, which comes only from the SnaptQRPrefs file or from the linking flow.
 * onActivityResult passes the sign-in result back to the Facebook object so that authorize can
 * finish.
 */
package com.syritix.snaptqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity {
	
	private SharedPreferences mPrefs;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private Context ctx;
	private Activity me;
	private CheckBoxPreference fbc;
	private Preference recoverHistory;
	/**
	 * Single Facebook session object shared by linking, unlinking and the sign-in result handled
	 * in onActivityResult.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private DeviceUuidFactory uuidFactory;
	private UUID deviceUUID;
	/**
	 * Facebook user id; an empty string means no account is linked, which the recover click uses
	 * to decide whether to sign in first.
	 */
	private String fbid;
	private HistoryDataSource datasource;
	
	/**
	 * Base address that the web-service script names are appended to in recoverHistory and
	 * saveFacebookIdToWeb.
	 */
	private String SendToWebURI = "http://qrapp.example/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		me = this;
		// Application context kept for facebook.logout, which runs on the background thread in
		// removeFacebookAuth.
		ctx = getApplication().getApplicationContext();
		uuidFactory = new DeviceUuidFactory(getApplicationContext());
		// Device id sent as the ugi parameter on every web-service call.
		deviceUUID = uuidFactory.getDeviceUuid();
		
        fbc = (CheckBoxPreference) findPreference("fbc");
        // The listener always returns false, so Android never applies the toggle itself; the
        // checked state is set only by the code below, once the connection check and the user's
        // choice are known.
        fbc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// True means the user is ticking the box, which starts linking.
				if ((Boolean) newValue == true) {
					if (isOnline()) {
						progressDialog = ProgressDialog.show(me, "", "Connecting to Facebook...", true);
						getFacebookAuth();
					}
					else {
						// Offline: the box stays unticked and the user is told why.
						fbc.setChecked(false);
						alertMustBeOnline();
					}
				}
				else {
					// Unticking asks for confirmation first; No, or Yes while offline, puts the
					// tick back.
					alertDialog = new AlertDialog.Builder(me).create();
					alertDialog.setTitle("Disconnect from Facebook");
					alertDialog.setMessage("Are you sure you want to disconnect Example App from Facebook?");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes",new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							if (isOnline()) {
								progressDialog = ProgressDialog.show(me, "", "Disconnecting from Facebook...", true);
								removeFacebookAuth();
								// The box is cleared at once while removal runs in the background;
								// disconnectFailed ticks it again if the request throws.
								fbc.setChecked(false);
							}
							else {
								fbc.setChecked(true);
								alertMustBeOnline();
							}
							alertDialog.dismiss();
						} 
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No",new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							fbc.setChecked(true);
							alertDialog.dismiss();
						} }); 
					alertDialog.show();
				}
				return false;
			}
		});
        
        Preference clearHistoryButton = findPreference("clearHistory");
        clearHistoryButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				alertDialog = new AlertDialog.Builder(me).create();
				alertDialog.setTitle("Clear History");
				alertDialog.setMessage("Are you sure you want to remove all the history?");
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes",new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						// A local HistoryDataSource, which shadows the field, is opened, emptied
						// and closed within this click.
						HistoryDataSource datasource = new HistoryDataSource(me);
						datasource.open();
						datasource.removeAllHistory();
						datasource.close();
						alertDialog.dismiss();
					} 
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No",new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					} }); 
				alertDialog.show();
				return false;
			}
		});        
        
        SharedPreferences settings = getSharedPreferences("SnaptQRPrefs",MODE_PRIVATE);
        // Loaded once at creation; getFacebookAuth's background thread overwrites it after a
        // successful sign-in.
        fbid = settings.getString("fbid", "");
        
        recoverHistory = findPreference("recoverHistory");
        recoverHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With no stored id, this click only starts linking, and the user must tap again
				// to recover.
				if (fbid.equalsIgnoreCase("")) {
					progressDialog = ProgressDialog.show(me, "", "Connecting to Facebook...", true);
					getFacebookAuth();
				}
				else {
					alertDialog = new AlertDialog.Builder(me).create();
					alertDialog.setTitle("Recover History");
					alertDialog.setMessage("This will grab all the history information associated with your Facebook account. All of your current history will be deleted; is that OK?");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Yes",new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							// Recovery replaces all local history with the server copy.
							progressDialog = ProgressDialog.show(me, "", "Recovering History...", true);
							recoverHistory();
							alertDialog.dismiss();
						} 
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No",new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						} }); 
					alertDialog.show();					
				}
				return false;
			}
		}); 
	}
	
	private void alertMustBeOnline() {
		alertDialog = new AlertDialog.Builder(me).create();
		alertDialog.setTitle("No Connection");
		alertDialog.setMessage("Your device doesn't have an internet connection, which is required for this action.");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			} 
		}); 
		alertDialog.show();		
	}

	/**
	 * A null active network counts as offline; "connecting" already counts as online.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Fetches history JSON on a worker thread, replaces local history with it, then reports the
	 * outcome with a Toast on the UI thread.
	 */
	private void recoverHistory() {
		Runnable runnable = new Runnable() {
			public void run() {
				EasyHttpClient client = new EasyHttpClient();
				String historyData = client.get(SendToWebURI + "device_get_history_from_facebook_id.php?ugi=" + deviceUUID.toString() + "&fbid=" + fbid);
				// An empty response or the literal text "error" counts as failure and leaves local
				// history untouched.
				if (!historyData.equalsIgnoreCase("") && !historyData.equalsIgnoreCase("error")) {
					try {
						datasource = new HistoryDataSource(me);
				        datasource.open();	
						JSONObject history = new JSONObject(historyData);
				        // Existing history is removed only after the response has parsed as a JSON
				        // object, so a response that is not an object keeps the old rows.
				        datasource.removeAllHistory();
				        
						// Each key whose value is an array holds entries with value, type, title
						// and an optional date; other keys are skipped. For example,
						// {"scans":[{"value":"abc","type":"url","title":"t","date":null}]} stores
						// one row dated with the current time.
						Iterator<?> keys = history.keys();

						while( keys.hasNext() ){
						    String key = (String)keys.next();
						    if( history.get(key) instanceof JSONArray ){
						    	JSONArray values = history.getJSONArray(key);
						    	for(int i=0; i<values.length(); i++) {
						    		String hValue = values.getJSONObject(i).getString("value");
						    		String hType = values.getJSONObject(i).getString("type");
						    		String hTitle = values.getJSONObject(i).getString("title");
						    		String hDate;
						    		// Fall back to the current time when an entry has no date
						    		if (!values.getJSONObject(i).isNull("date")) {
						    			hDate = values.getJSONObject(i).getString("date");
						    		}
						    		else {
						    			Calendar c = Calendar.getInstance();
						    			// Stored as decimal millisecond text, the same form the
						    			// date field is read as.
						    			hDate = "" + c.getTimeInMillis();
						    		}
						    		datasource.createHistory(hTitle, hType, hValue, hDate);
						    	}
						    }
						}
						datasource.close();
					} catch (JSONException e) {
						e.printStackTrace();
						datasource.close();
						// Marking the result as "error" sends control to the failure Toast below.
						historyData = "error";
					}
				}
				// Network failure and parse failure share this single check, so both show the same
				// failure message.
				if (!historyData.equalsIgnoreCase("") && !historyData.equalsIgnoreCase("error")) {
					progressDialog.dismiss();
					// Toasts must be created on the UI thread, because this code runs on the
					// worker thread.
					me.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(me, "All history has been recovered!", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					progressDialog.dismiss();
					me.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(me, "Could not recover history", Toast.LENGTH_SHORT).show();
						}
					});
					
				}
			}
		};
		Thread mThread = new Thread(runnable);
		mThread.start();
	}
	
	/**
	 * On a worker thread, revokes the app's permissions with a DELETE on /me/permissions, logs
	 * out, erases the saved token and expiry, and records facebookConnected as false.
	 */
	private void removeFacebookAuth() {
		Runnable runnable = new Runnable() {
			public void run() {
		  		try {
		                Bundle params = new Bundle();
		                facebook.request("/me/permissions", params,"DELETE");
		                facebook.logout(ctx);
			        	// The token lives in this activity's own preferences file, separate from
			        	// SnaptQRPrefs.
			        	mPrefs = getPreferences(MODE_PRIVATE);
			        	SharedPreferences.Editor editor = mPrefs.edit();
			        	editor.remove("access_token");
			        	editor.remove("access_expires");
			        	editor.commit();
			        	
			        	SharedPreferences settings = getSharedPreferences("SnaptQRPrefs",MODE_PRIVATE);
			        	editor = settings.edit();
			        	editor.putBoolean("facebookConnected", false);
						editor.commit();
						progressDialog.dismiss();
		            }
		            catch (MalformedURLException mue) {
		            	mue.printStackTrace();
		            	disconnectFailed();
		            }
		            catch (IOException ioe) {
		            	ioe.printStackTrace();
		            	disconnectFailed();
		            }
			}
		};
		Thread mThread = new Thread(runnable);
		mThread.start();
	}
	
	/**
	 * Called after the listener has already unticked the box, so the box is ticked again on the UI
	 * thread to show that the account is still linked.
	 */
	private void disconnectFailed() {
		progressDialog.dismiss();
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fbc.setChecked(true);
			}
		});
	}
	
    /**
     * Loads the saved token and expiry into the facebook object. If that session is still valid,
     * it completes at once; otherwise it opens sign-in. On completion it saves the token, ticks
     * the box, and on a worker thread reads /me to get the user id, which it stores in
     * SnaptQRPrefs and sends to the web service.
     */
    private void getFacebookAuth() {
        mPrefs = getPreferences(MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        if (access_token != null) facebook.setAccessToken(access_token);
        // An expiry of 0 is the default for "nothing saved", so it is left unset.
        if (expires != 0) facebook.setAccessExpires(expires);
        Facebook.DialogListener listener = new Facebook.DialogListener() {
        	public void onComplete(Bundle values) {
        		SharedPreferences.Editor editor = mPrefs.edit();
        		editor.putString("access_token", facebook.getAccessToken());
        		editor.putLong("access_expires", facebook.getAccessExpires());
        		editor.commit();
        		fbc.setChecked(true);
        		Runnable runnable = new Runnable() {
        			public void run() {
        				try {
        					// /me returns the signed-in user as JSON, from which only id is kept.
        					String fbReq = facebook.request("/me");
        					JSONObject fbUser = new JSONObject(fbReq);
        					fbid = fbUser.getString("id");
        					SharedPreferences settings = getSharedPreferences("SnaptQRPrefs",MODE_PRIVATE);
        					SharedPreferences.Editor editor = settings.edit();
        					editor.putString("fbid", fbid);
        					editor.commit();
        					// Runs on this worker thread, so the blocking HTTP call stays off the
        					// UI thread.
        					saveFacebookIdToWeb(fbid);
        				}
        				catch (FileNotFoundException fnfe) {
            	            	fnfe.printStackTrace();
        				}
        				catch (MalformedURLException mue) {
        					mue.printStackTrace();
        				}
        				catch (IOException ioe) {
        					ioe.printStackTrace();
        				}
        				catch (JSONException je) {
        					je.printStackTrace();
        				}
        				// Reached whether or not an exception was caught, so the progress dialog
        				// always closes.
        				progressDialog.dismiss();
        			}
        		};
        		Thread mThread = new Thread(runnable);
        		mThread.start();
        	}
        	@Override
        	public void onFacebookError(FacebookError error) {
        		// Error and cancel only close the progress dialog; because onComplete never ran,
        		// the box keeps its earlier state.
        		Log.e("SnaptQR", "Error");
        		progressDialog.dismiss();
        	}
        	@Override
        	public void onError(DialogError e) {
        		Log.e("SnaptQR", "Error");
        		progressDialog.dismiss();
        	}
        	@Override
        	public void onCancel() {
        		Log.e("SnaptQR", "Error");
        		progressDialog.dismiss();
        	}
        };
        if (!facebook.isSessionValid()) {
        	String[] perms = { "publish_stream", "user_photos" };
        	facebook.authorize(me, perms, listener);
        }
        else {
        	// A session kept from an earlier sign-in goes on as a new sign-in would.
        	listener.onComplete(new Bundle());
        }
    }
    
    /**
     * Skipped when offline; the server's reply is ignored.
     */
    private void saveFacebookIdToWeb(String fbid) {
    	if (isOnline()) {
    		EasyHttpClient client = new EasyHttpClient();
    		client.get(SendToWebURI + "device_save_facebook_id.php?ugi=" + deviceUUID.toString() + "&fbid=" + fbid);
    	}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the sign-in activity's result to the Facebook object, which then calls the
		// listener set in getFacebookAuth.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
