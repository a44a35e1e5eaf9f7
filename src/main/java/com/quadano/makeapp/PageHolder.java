/*
 * Hosts a stack of WvCustom web views ("forms") in one relative layout, keeps them in
 * guidCollections in opening order, and carries their requests to device features such as the
 * camera, gallery, file picker, SMS, sounds and downloads. newForm builds each form on the UI
 * thread under a fresh GUID. getCurrentForm picks the newest visible foreground one, and forms
 * being closed or reloaded wait in forClosing until clearForClosing removes and destroys them.
 * Answers for a form's pending prompt arrive from the yes/no overlay, billing and picker results
 * in onActivityResult, and all go through placePending. A nested AsyncTask downloads a file behind
 * a progress dialog, then either registers a new app record or replays a page template into
 * wvTemplateCaller.
 */
package com.quadano.makeapp;

import Data.ParTB;

import Mappers.TableSMap;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dictionaries.DBConnDict;
import com.quadano.pbprinciples.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single holder for every open form; the other methods find forms by GUID, par
 * name or form ID in guidCollections.
 */
public class PageHolder extends Activity {
	private RelativeLayout mainLayout;
	public TextView logTxt;
    Handler handler = new Handler();
	public BackProcess BPE;
	
	Button btnGotIt;
	FrameLayout dAlert;
	LinearLayout divYesNo;
	TextView msgTitle, msgText;
	public ProgressBar pbar;
    /**
     * Posted from onCreate with a 500 ms delay, so the logo stays visible only for the first half
     * second after the forms start loading.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            ImageView imgL=(ImageView) findViewById(R.id.imgLogo);
            imgL.setVisibility(View.GONE);
        }
    };

    /**
     * Deletes the reg.makeapp file under parPath, then stores the three values in the default
     * shared preferences; commit writes them synchronously, so getRegID sees them as soon as this
     * returns.
     */
    public void setPrefs(String regusr, String regpwd, String regID){
        mutl.delFile(mutl.parPath + "reg.makeapp");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reg-user",regusr);
        editor.putString("reg-pwd",regpwd);
        editor.putString("reg-id",regID);

		mutl.pLog("regID:" + regID);
		editor.commit();
    }

    /**
     * Reads the guideid and clear fields from the JSON message and looks up the preference stored
     * under the guide ID; the string "false" is returned whatever the message holds.
     */
    public String goGuideMarker(String message){
		String guideID = mutl.getJsonFieldString("goGuideMarker",message, "guideid");
		mutl.getJsonFieldString("goGuideMarker",  message, "clear");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.getString(guideID, "");

		return "false";
    }
    
    // Function to get RegID
    public String getRegID(){
        // Returns an empty string until setPrefs has stored a registration ID.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("reg-id", "");
    }
    
    /**
     * Both are filled once by setScreenScale during onCreate: screen_size holds the raw density
     * text and screen_scale the adjusted percentage.
     */
    String screen_scale;
    String screen_size;
    /**
     * WebView calls must run on the UI thread, so the call to the page's setBodyHeight function is
     * posted there; for example nHeight 640 loads javascript:setBodyHeight(640);.
     */
    public void setBodyHeight(WvCustom wv, int nHeight){
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
        		String scr="javascript:setBodyHeight("+nHeight+");";
    			wv.loadUrl(scr);

    		}
    	});
    }
    
    /**
     * The toggle is posted to the UI thread, so any thread may call it; a null argument fails when
     * it is unboxed inside the posted block.
     */
    public void showHidePbar(Boolean show){
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	if (show) {pbar.setVisibility(ProgressBar.VISIBLE);}
    	    	else {pbar.setVisibility(ProgressBar.GONE);}
    			
    		}
    	});	
    }

    // get IMEI number, falling back to the Android ID
    public String IMEI = "";
    /**
     * IMEI is set only when the telephony service exists and READ_PHONE_STATE is granted;
     * otherwise it keeps its previous value, which starts as an empty string. An empty or null
     * device ID is replaced by the secure Android ID.
     */
    public void getIMEI(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			String tmpIMEI=tm.getDeviceId();

			if (tmpIMEI == null || tmpIMEI.length() == 0){				
				tmpIMEI = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
			}
			
			IMEI=tmpIMEI;
		}

    }

    /**
     * Opens CustomCamera with request code 103 and a timestamped .jpg path under imgPath. The path
     * is kept in imageFileReciever so that onActivityResult can encode and then delete the shot.
     */
    public void runTimeSnap(String message){
    	String ImageFileName = mutl.imgPath + mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss") + ".jpg";
    	File imageFile = new File(ImageFileName);
    	String shotDelay = "";
    	String rotation = "";
    	String customSize = "";
    	try {
    		// The fields are read in order, and the first missing one throws, so later fields keep
    		// their empty defaults; for example {"Timer":"3"} leaves Rotation and CustomSize
    		// empty.
    		JSONObject json = new JSONObject(message);
    		shotDelay = json.getString("Timer");
    		rotation = json.getString("Rotation");
    		customSize = json.getString("CustomSize");
    	}
    	catch(Exception e){
    		mutl.pLog("Time Snap Error(1):" + e.getMessage());
    	}
    	try {
    		imageFile.createNewFile();
    	}
    	catch(IOException e){
    		mutl.pLog("Time Snap Error(2):" + e.getMessage());
    	}
    	Uri outputFileUri = Uri.fromFile(imageFile);
    	Intent cameraIntent = new Intent(getApplication(), CustomCamera.class);
    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    	// Empty values fall back to rotation 0 and a one-second timer, and the timer is then
    	// lowered by one: "3" is sent as 2, and the default "1" is sent as 0.
    	if (rotation.length() == 0) {rotation = "0";}
    	if (shotDelay.length() == 0) {shotDelay = "1";}
    	Integer timer = Integer.valueOf(shotDelay);
    	if (timer > 0) {timer = timer - 1;}
    	cameraIntent.putExtra("outputFile", ImageFileName);
    	cameraIntent.putExtra("shotDelay", timer);
    	cameraIntent.putExtra("Rotation", Integer.valueOf(rotation));
    	cameraIntent.putExtra("CustomSize", customSize);
    	imageFileReciever = ImageFileName;
    	mutl.pLog("Log 2:" + imageFileReciever);
    	startActivityForResult(cameraIntent, 103);
    }
    
    
    /**
     * With confirm set, shows the in-layout overlay with Yes/No, whose buttons answer the pending
     * prompt through placePending. Otherwise, shows a short bottom toast built from custom_toast
     * and leaves nothing pending.
     */
    public void showDalert(
			String title,
			String text,
			Boolean confirm) {		
		
		if (confirm) {
			msgTitle.setText(title);
			msgText.setText(text);
			
			dAlert.setVisibility(View.VISIBLE);
			divYesNo.setVisibility(View.VISIBLE);
			btnGotIt.setVisibility(View.GONE);
		}
		else {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_toast,
					(ViewGroup) findViewById(R.id.toast_layout_root));

			TextView toastText = (TextView) layout.findViewById(R.id.msgText);
			toastText.setText(text);

			TextView toastTitle = (TextView) layout.findViewById(R.id.msgTitle);
			toastTitle.setText(title);

			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}

	}
    
    /**
     * Hides the overlay and hands Value to the current form's jPrompt if it has one. The prompt is
     * cleared afterward in either case, so each pending prompt gets at most one answer.
     */
    public void placePending(String Value){
		dAlert.setVisibility(View.GONE);
		WvCustom wv=getCurrentForm();
		if (wv.jPrompt!=null) { 
			wv.jPrompt.confirm(Value);
		} 
		wv.jPrompt = null;
    }
    
    /**
     * Linear scan; returns the first form whose GUID matches, or null when none does.
     */
    public WvCustom findByGuid(String formGuid){
    	WvCustom retValue = null;
    	for(int i = 0; i < guidCollections.size(); i++)
    	{
    		if (guidCollections.get(i).FormGuid.compareTo(formGuid) == 0)
    		{
    			retValue = guidCollections.get(i);
    			break;
    		}
    	}
    	return retValue;
    }
    
    /**
     * Looks only for the first form of the given par whose FormID is "1002". It tells that page to
     * close itself through sendToServer, then opens a fresh form with the same par, form, record
     * and calling GUID; when no form matches, nothing happens.
     */
    public void reloadPage(String pName, String fID){
    	boolean found = false;
    	WvCustom wv = null;
    	for(int i = 0; i < guidCollections.size(); i++)
    	{
    		if (guidCollections.get(i).ParName.compareTo(pName) == 0 && guidCollections.get(i).FormID.compareTo("1002") == 0)
    		{
    			found = true;
    			wv = guidCollections.get(i);
    			break;
    		}
    	}
    	
    	if (found) {
    		//close for home page
        	final String postScript = "sendToServer({method:'closeform'})";
    		// Wraps the call in a self-invoking function so it can be loaded as a javascript: URL.
    		String postScriptProg = "javascript:(function(){"+postScript+"}()) ";
    		runScript(postScriptProg, wv);    		
    		
    		newForm(wv.ParName, wv.FormID, wv.RecID, "", wv.callingFormGuid, "","","", false);
    	}    	
    }
    
    /**
     * Set in onCreate to the par file that the activity starts with; the parName parameter of
     * newForm shadows it.
     */
    private String parName = "";
    /**
     * When forms already exist, shows the loadBlacker cover, which the listener in animate hides
     * again. Foreground loads outside a template run first flush forClosing. The form itself is
     * built in a block posted with runOnUiThread, which runs at once when the caller is already on
     * the UI thread and later otherwise.
     */
    public void newForm(final String parName, final String formID, final String recID, final String designSection, final String callingFGuid, final String displayType, final String takeShot, final String layOutMode, final Boolean isBGProc){
		if (guidCollections.size() > 0){
		    runOnUiThread(new Runnable(){
		        public void run(){
		        	RelativeLayout rl=(RelativeLayout)findViewById(R.id.loadBlacker);
		        	rl.setVisibility(RelativeLayout.VISIBLE);
		        }
		    });
		}
		
    	if (!isBGProc && !runningTemplate) {
    		clearForClosing();
    	}
		
		runOnUiThread(new Runnable(){
			public void run() {
				loadingForm=true;
				
				// Draws GUIDs until none of the open forms uses the value, so findByGuid can never
				// match two forms.
				String guid=UUID.randomUUID().toString();
				WvCustom wvRet=findByGuid(guid);
				while (wvRet != null){
					guid=UUID.randomUUID().toString();
					wvRet=findByGuid(guid);
				}
				
				// Ensure File
				createIfNone(parName);				
				
				// The par file is created from the asset template if missing and registered with
				// dbConnDict before the WvCustom is constructed; the new form is then appended to
				// the list and the layout.
				dbConnDict.addToDict(parName, "");
				WvCustom wv = new WvCustom(PageHolder.this, parName,formID, recID, guid, designSection, callingFGuid, displayType, takeShot, layOutMode, isBGProc);
				guidCollections.add(wv);
				mainLayout.addView(wv);
			}});
    }

    /**
     * When the file is missing, strips the parPath prefix and copies the New.makeapp asset to that
     * name under parPath; for example parPath + "Shop.makeapp" becomes Shop.makeapp.
     */
    public void createIfNone(String maFile) {
		File file = new File(maFile);
		if(!file.exists()) {
			String s=maFile.replace(mutl.parPath,"");
			mutl.copyAssets("New.makeapp",s,mutl.parPath);
		}
    }
    
    /**
     * Densities above 1.5 lose 30% of the excess before being turned into a percentage: density
     * 3.0 gives 3.0 - 0.45 = 2.55, so screen_scale is "255"; density 2.0 gives "185"; density 1.0
     * stays at "100".
     */
    private void setScreenScale(){
	    float scale = getResources().getDisplayMetrics().density;
	    String scaleStr = Float.valueOf(scale).toString();
	    Float difference=(float) (scale-1.5);
	    if (difference > 0)
	    {
	    	scale=(float) (scale-(difference * .30));
	    } 	  
	    Integer sizeFloat = Math.round(scale * 100);
	    screen_size=scaleStr;
	    screen_scale=sizeFloat.toString();
    }
    
    public void runScript(final String script, final WvCustom wv){
    	runOnUiThread(new Runnable(){
			public void run()
			{
				// Line feeds become "&#13" and carriage returns become "&#8" before loading, so a
				// multi-line script still loads as one URL; a null view is ignored.
				String scr=script.replace("\n","&#13").replace("\r","&#8");
				if (wv != null){
					wv.loadUrl(scr);
				}
			}
    	});
    }
    
	/**
	 * Pending closes are flushed first. Back then hides the log if it is shown, else answers an
	 * open overlay with "false". super.onBackPressed is not called, so Back never finishes the
	 * activity here.
	 */
	public void onBackPressed() {
		clearForClosing();
		if (logTxt.getVisibility() != View.GONE)
		{
			logTxt.setVisibility(View.GONE);
		}		
		else if (dAlert.getVisibility() != View.GONE)
		{
			placePending("false");
		}
		else
		{	
			WvCustom wv=getCurrentForm();	
		}
	}

	/**
	 * Walks from the newest form to the oldest and returns the first one that is neither a
	 * background process nor GONE; for [A visible, B background, C GONE] it returns A, and it
	 * returns null when none qualifies.
	 */
	public WvCustom getCurrentForm(){
		WvCustom wv = null;
		for (int i = guidCollections.size(); i > 0;i--){
			wv=guidCollections.get(i - 1);
			if ((wv.isBGProcess == false) && (wv.getVisibility() != WebView.GONE)){				
				break;
			}
			wv = null;
		}
		return wv;
	}

	/**
	 * gCount holds the list size from before any removal. The matching form is always queued in
	 * forClosing and hidden. While a form is loading, it is also dropped from guidCollections and
	 * the method returns at once; otherwise it leaves the layout but stays in the list as a GONE
	 * entry.
	 */
	public void closeForm(final String formGuid){
    	Integer gCount=guidCollections.size();
    	for(int i = 0; i < guidCollections.size(); i++)
    	{    		
    		WvCustom wv=guidCollections.get(i);
    		if (guidCollections.get(i).FormGuid.compareTo(formGuid) == 0)
    		{
    			forClosing.add(wv);   
    			if (loadingForm){
    				wv.setVisibility(WebView.GONE);
    				guidCollections.remove(i);
    				return;
    			}
    			else {
	    			wv.setVisibility(WebView.GONE);
	    			mainLayout.removeView(wv);
	    			if (gCount == 0) {finish();}
    			}
    			
    			break;
    		}
    	} 
    	
    	//if no more forms then kill app
    	gCount=guidCollections.size();
    	for(int i = 0; i < guidCollections.size(); i++)
    	{    
    		WvCustom wv=guidCollections.get(i);
    		if (wv.getVisibility() == WebView.GONE) {gCount-=1;}
    	}
    	
    	if (gCount == 1)
    	{
    		if (guidCollections.get(0).isBGProcess || (guidCollections.get(0).getVisibility() == WebView.GONE)) {finish();}
    	}
    	    	
    	if (gCount == 0) {finish();}
	}
	
	/**
	 * A missing "script" field or a bad JSON message yields an empty script. JSONObject.quote
	 * turns the script into an escaped JavaScript string literal, so script alert(1) becomes
	 * javascript:eventRunJS("alert(1)"); on the form with the given GUID.
	 */
	public void runScriptToCallingForm(String formGuid, String message){
    	Integer gCount=guidCollections.size();
    	String scr = "";
    	try {
    		JSONObject json = new JSONObject(message);
    		if (json.has("script")) {scr=json.getString("script");}
    	}    	
    	catch(JSONException e){
    	}
    	
    	for(int i = 0; i < guidCollections.size(); i++)
    	{    		
    		WvCustom wv=guidCollections.get(i);
    		if (guidCollections.get(i).FormGuid.compareTo(formGuid) == 0){
    			runScript("javascript:eventRunJS("+JSONObject.quote(scr)+");", wv);

        	    	if (gCount == 0) {finish();}
    			break;
    		}
    	} 

	}

	/**
	 * Removing an entry shifts the next one into the current index, where the for loop skips it;
	 * the outer while therefore repeats full passes until a pass removes nothing. The activity
	 * finishes as soon as the list empties.
	 */
	public void killapp(final String AppName){
		boolean again=true;
		while (again) {
			again=false;
			for(int i = 0; i < guidCollections.size(); i++)
	    	{    		
	    		WvCustom wv=guidCollections.get(i);
	    		if (guidCollections.get(i).ParName.compareTo(AppName) == 0)
	    		{
	    			mainLayout.removeView(wv);
	    			guidCollections.remove(i);
	    			
	    			if (guidCollections.size() == 0) {finish();}
	    			
	    			again=true;
	    		}
	    	}	    	
		}   
    	
	}

	/**
	 * Removes every form of the app in the same repeated-pass way, without finishing. It then
	 * reopens the app at the start form ID from its section 1001, with record "1".
	 */
	public void reloadapp(final String AppName){
		boolean again=true;
		while (again) {
			again=false;
			for(int i = 0; i < guidCollections.size(); i++)
	    	{    		
	    		WvCustom wv=guidCollections.get(i);
	    		if (guidCollections.get(i).ParName.compareTo(AppName) == 0)
	    		{
	    			mainLayout.removeView(wv);
	    			guidCollections.remove(i);
	    			again=true;
	    		}
	    	}	    	
		}   
		
		// The start form ID is read from the app's own file, so the file must already be
		// registered with dbConnDict.
		ParTB dbParams = new ParTB(this, AppName, "1001");
		String formID = dbParams.getSysParams();
		newForm(AppName, formID, "1", "", "","","","", false);
	}

	/**
	 * Queues the caller and opens a new copy of it with the same par, form, record and calling
	 * GUID. Outside a template run, newForm flushes forClosing before building, so the queued
	 * caller is removed and destroyed right away; it is then dropped from the list.
	 */
	public void reloadCaller(String callerGuid, WvCustom wv){
		loadingForm=true;
		
	   	for(int i = 0; i < guidCollections.size(); i++){
	    	if (guidCollections.get(i).FormGuid.compareTo(callerGuid) == 0){				
				forClosing.add(guidCollections.get(i));
				WvCustom callerWV = guidCollections.get(i);				
				newForm(callerWV.ParName, callerWV.FormID, callerWV.RecID, "", callerWV.callingFormGuid,"","","", false);	
				guidCollections.remove(callerWV);
				
				break;
	    	}
		}
	}

	/**
	 * Same reload as reloadCaller, but it picks the first form with this FormID that is not GONE,
	 * so hidden copies are skipped.
	 */
	public void reloadByForm(String form_id){
		loadingForm=true;
		
	   	for(int i = 0; i < guidCollections.size(); i++){
	    	WvCustom callerWV = guidCollections.get(i);
	    	if (callerWV.FormID.compareTo(form_id) == 0 && callerWV.getVisibility() != View.GONE){				
				forClosing.add(guidCollections.get(i));
				newForm(callerWV.ParName, callerWV.FormID, callerWV.RecID, "", callerWV.callingFormGuid,"","","", false);	
				guidCollections.remove(callerWV);
				
				break;
	    	}
		}
	}    	
						
	/**
	 * Maps the EXIF orientation to a 90, 180 or 270 degree turn. Undefined, normal and mirrored
	 * orientations leave the bitmap as it is, and a read failure returns the input bitmap.
	 */
	public Bitmap picRotator(String photoPath, Bitmap bitmap){
	    try {
	        ExifInterface ei = new ExifInterface(photoPath);
	        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                bitmap = rotateImage(bitmap, 90);
	                break;

	            case ExifInterface.ORIENTATION_ROTATE_180:
	                bitmap = rotateImage(bitmap, 180);
	                break;

	            case ExifInterface.ORIENTATION_ROTATE_270:
	                bitmap = rotateImage(bitmap, 270);
	                break;
	            	
	           default:
	            	mutl.pLog("no rotate");
	        	    break;
	        }        
	    }
	    catch (Exception e) {
        	mutl.pLog("rotating error:" );
	    }
	    return bitmap;
	}

	/**
	 * Resolves a picked content URI to a file path through the MediaStore DATA column; it returns
	 * an empty string when the query gives no cursor, no row or no such column.
	 */
	private String getPathFromUri(Intent data){
	   	Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		String filePath = "";
		if (cursor == null) {return filePath;}

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		if (cursor.moveToFirst() && columnIndex >= 0) {filePath = cursor.getString(columnIndex);}
		cursor.close();
		return filePath;		
	}
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    mutl.pLog("back me");
	    
	    // Any cancelled or failed result answers the pending prompt with an empty string, so the
	    // form never waits forever for a cancelled picker.
	    if (resultCode != Activity.RESULT_OK) {
	        placePending("");
	    }
	    else {
	    	switch (requestCode)
	    	{
	    		// Billing result: both extras are JSON messages for setVariable, and only the
	    		// result of the second is sent back to the form.
	    		case 14:
	    		{
	    			if (resultCode == RESULT_OK) {
	    				mutl.pLog("Got BillingStatus!");
	    				String productPerc = data.getStringExtra("productPerc");
	    				String productPeso = data.getStringExtra("productPeso");
	    				setVariable(productPerc);
	    				String pesoResult=setVariable(productPeso);
	    				placePending(pesoResult);
	    			}
	    			break;
	    		}
		    	// Codes 101 and 102 both encode the picked image to base64, with 150 and 500 as
		    	// the second argument to getBase64; 103 encodes the runTimeSnap file and deletes
		    	// it afterward.
		    	case 101:
		    	{
		    		String filePath = getPathFromUri(data);

	                String b64=mutl.getBase64(filePath, 150, false);
	                placePending(b64);
		    		break;
		    	}
	    		case 102:
	    		{
	    			String filePath = getPathFromUri(data);
	                mutl.pLog("upload 1");

	                String b64=mutl.getBase64(filePath, 500, false);
	                mutl.pLog("upload 2");
	                placePending(b64);
		    		break;
	    		}
	    		case 103:
	    		{
    				mutl.pLog("File is:"+imageFileReciever);
	                String b64=mutl.getBase64(imageFileReciever, 500, true);
	                placePending(b64);
	                mutl.delFile(imageFileReciever);
	    			break;
	    		}
	    		// Plain file upload: the size is measured in KB, so anything over 10240 KB (10 MB)
	    		// shows an error toast and sends empty data. For example, a 12000 KB file yields
	    		// {"filename":"<last path segment>","data":""}.
	    		case 104:
	    		{
	    			String filePath=data.getData().getPath();
	    			final Uri uri=data.getData();
					File myFile = new File(filePath);
					
					long fileSize = myFile.length()/1024;
					String b64="";
					if (fileSize>10240){
						showDalert("File Error", "Maximum of 10MB per file", false);	
					} else {
						b64=mutl.fileTo64(filePath, uri);
					}
					
					String fData="{filename:'',data:''}";
					String filename = uri.getLastPathSegment();
					
				    try {
				    	JSONObject j=new JSONObject(fData);				    	
				    	j.put("filename", filename);
				    	j.put("data", b64);
				        fData=j.toString();
				    }
				    catch(Exception e)
				    {
				    	mutl.pLog("File Upload Error:"+e.getMessage());
				    }

	                placePending(fData);
	    			break;
	    		}
	    	}
	    }

	}
		
	/**
	 * Returns a new filtered bitmap rotated by angle degrees about the origin; createBitmap sizes
	 * the result to fit the rotated image.
	 */
	public Bitmap rotateImage(Bitmap source, float angle){
		  Matrix matrix = new Matrix();
		  matrix.postRotate(angle);
		  return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	/**
	 * With getVar "true", returns every stored variable as one JSON object. Otherwise, stores
	 * value under VariableName with apostrophes removed and returns the stored text:
	 * {"getVar":"false","VariableName":"x","value":"it's"} stores and returns "its". Missing
	 * fields or bad JSON are logged, and an empty string is returned.
	 */
	public String setVariable(String message){
    	String retValue="";
    	try {      		
    		JSONObject json=new JSONObject(message);    		
    		if (json.getString("getVar").equals("true"))
    		{
        		JSONObject varColl=new JSONObject(varCollections);
        		retValue=varColl.toString();         			
    		}
    		else
    		{
        		String value=json.getString("value");
            	String VariableName=json.getString("VariableName");    		
            	value=value.replace("'",""); //Remove (') 
            	varCollections.put(VariableName, value);
            	retValue=value;
    		}
    	}
    	catch(Exception e)
    	{
    		mutl.pLog("Error runform:"+e.getMessage());
    	}    	
		return retValue;
		
	}

    public void hidePB(){
    	runOnUiThread(new Runnable(){
			public void run()
			{			
				
				pbar.setVisibility(ProgressBar.GONE);
			}
    	});
	}
	
    /**
     * Changes the view directly, so it must be called on the UI thread.
     */
    public void showLog(){
    	logTxt.setVisibility(View.VISIBLE);
    }
    
       
    /**
     * "ok" means only that the text was handed to SmsManager, since no sent or delivery intents
     * are registered. A bad message or a send exception returns "error" and shows a toast.
     */
    public String sendSMSNow(String message){
    	String retValue = "ok";
    	try {      		
    		JSONObject json=new JSONObject(message);
    		
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(json.getString("phone"), null, json.getString("msg"), null, null);    		
    		
    	}
    	catch(Exception e)
    	{
    		retValue = "error";
    		showDalert("Message Error", "Message Not Sent", false);
    		mutl.pLog("Error");
    	}  	
    	return retValue;
    } 

    public void eventSetSound(String message){
    	String typeSound = "";
    	try {
    		JSONObject json = new JSONObject(message);
    		if (json.has("type")) {typeSound=json.getString("type");}
    	}
    	catch(JSONException e){
    	}

    	// map the sound code to a raw resource name
    	switch (typeSound) {
    		case "18":
    			typeSound = "click";
    			break;
    		case "19":
    			typeSound = "ding";
    			break;
    		case "20":
    			typeSound = "error2";
    			break;
    		default:
    			// no raw resource for other codes
    			return;
    	}

    	int rawId = getResources().getIdentifier(typeSound, "raw", getPackageName());
    	// create returns null when the resource cannot be loaded; otherwise, the player releases
    	// itself when playback completes, so no reference needs to be kept.
    	MediaPlayer mp = MediaPlayer.create(this, rawId);
    	if (mp == null) {return;}
    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		@Override
    		public void onCompletion(MediaPlayer player) {
    			player.release();
    		}
    	});
    	mp.start();
    }
    
    
    public String clipObject="";
    public String clipEvent="";
    /**
     * The form that receives addFromTemplate calls during a template download; it must be set
     * before a type 2 download finishes, and it is hidden and queued for closing afterward.
     */
    public WvCustom wvTemplateCaller=null;
    public DBConnDict dbConnDict;
    private ProgressDialog pDialog;
    /**
     * Dialog ID used by the download task's showDialog and dismissDialog calls and matched in
     * onCreateDialog.
     */
    public static final int progress_bar_type = 0; 
    /**
     * True only while extractPageTemplate runs; it stops newForm from flushing forClosing during
     * that time.
     */
    private Boolean runningTemplate=false;
    
    public MyUtils mutl=new MyUtils();
    public HashMap<String, String> varCollections = new HashMap<String, String>();
    public HashMap<String, String> parSettings = new HashMap<String, String>();
    public HashMap<String, TableSMap> tableSettings = new HashMap<String, TableSMap>();
    /**
     * Set when a form is being built and cleared by clearForClosing; closeForm checks it to decide
     * whether a closed form leaves guidCollections at once.
     */
    private Boolean loadingForm=false;
    
    /**
     * Forms waiting to be removed from the layout and destroyed by the next clearForClosing.
     */
    private ArrayList<WvCustom> forClosing=new ArrayList();
    /**
     * Every open form in opening order, including hidden ones and background processes; index 0 is
     * the oldest.
     */
    public ArrayList<WvCustom> guidCollections=new ArrayList();
    
    public ServerConnector serverConnector=new ServerConnector();
    public String regServer="http://203.0.113.10/backend/";
    public String appcode="1234567890";
    /**
     * Path of the pending runTimeSnap photo, read and deleted by request code 103.
     */
    public String imageFileReciever="";

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_page_holder);
        // The back references on mutl are set before anything else, because the later calls in
        // this method go through mutl.
        mutl.pHolder=this;
        mutl.thisActivity=this;
        getIMEI();
        
        // The launching intent must carry an extras bundle. Without parName, the activity opens
        // MyApps.makeapp under parPath; any "%20" in the name becomes a space.
        Bundle extras=getIntent().getExtras(); 
        String recID="1";
        MakeApp mApp=(MakeApp) getApplicationContext();
        dbConnDict=mApp.dbConnDict;
        mApp.bpE.pageHolder=this;
        BPE=mApp.bpE;        
        serverConnector.pageHolder=this;
        // a setting can point the backend elsewhere (the stand-in in stubs/ on this machine)
        regServer=PreferenceManager.getDefaultSharedPreferences(this).getString("regServer", regServer);
        
        if (extras.getString("parName") == null) {
        	parName=mutl.parPath+"MyApps.makeapp";
        	recID="1";
        }
        else {
        	parName=extras.getString("parName");
        }
        
        parName=parName.replace("%20", " ");
        
        dbConnDict.addToDict(parName,"");
        ParTB dbParams = new ParTB(this, parName,"1001");
	    // The start form comes from section 1001 of the par file unless the extras name a formID.
	    String formID=dbParams.getSysParams();
	    
	    if ((extras.containsKey("formID"))) {
	    	formID=extras.getString("formID");
	    }
    	    
    
        setScreenScale();
        
        Button btnYes = (Button)findViewById(R.id.btnYes);
        Button btnNo = (Button)findViewById(R.id.btnNo);
        btnGotIt = (Button)findViewById(R.id.btnGotIt);
        
        
        btnYes.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View arg0) {
				placePending("true");
			}
    	});
    	
        View.OnClickListener bFalse = new View.OnClickListener() {
   		 public void onClick(View v) {
        		placePending("false");
   		 }
        };
  
    	
    	btnNo.setOnClickListener(bFalse);
    	btnGotIt.setOnClickListener(bFalse);
    	
    	dAlert=(FrameLayout)findViewById(R.id.dAlert);
    	msgText=(TextView) findViewById(R.id.msgText);
    	msgTitle=(TextView) findViewById(R.id.msgTitle);
    	
    	mainLayout=(RelativeLayout)findViewById(R.id.mainLayout);
    	divYesNo=(LinearLayout)findViewById(R.id.divYesNo);
		
		pbar = (ProgressBar) findViewById(R.id.progressBar1);
		logTxt=(TextView) findViewById(R.id.logTxt);
		
		// Because onCreate runs on the UI thread, newForm builds the first form immediately, so
		// mainLayout and the other views must be looked up before this call; with no forms yet, no
		// load cover is shown.
		newForm(parName,formID,recID, "", "","","","",false);
		
		handler.postDelayed(runnable, 500);
    }
    
    /**
     * Parameters are URL, destination path, title and download type ("1" or "2"). The dialog is
     * shown before the work starts and dismissed when it finishes; exceptions are only logged.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {
    	 @Override
    	 protected void onPreExecute() {
    	  super.onPreExecute();
    	  showDialog(progress_bar_type);
    	 }
    	
    	    	
    	 @Override
    	 protected String doInBackground(String... f_url) {
    	  int count;
    	  try {
    	   URL url = new URL(f_url[0]);
    	   String dest=f_url[1];
    	   String ParTitle=f_url[2];
    	   Integer downloadType=Integer.valueOf(f_url[3]);
    	   URLConnection conection = url.openConnection();
    	   conection.connect();
    	   // getting file length
    	   int lenghtOfFile = conection.getContentLength();
    	
    	   // input stream to read file - with 8k buffer
    	   InputStream input = new BufferedInputStream(url.openStream(), 8192);
    	
    	   // Output stream to write file
    	   OutputStream output = new FileOutputStream(dest);
    	
    	   byte data[] = new byte[1024];
    	
    	   long total = 0;
    	   
    	   while ((count = input.read(data)) != -1) {
    	    total += count;
    	    // publishing the progress....
    	    // After this onProgressUpdate will be called
    	    publishProgress("" + (int) (total * 100 / lenghtOfFile));
    	
    	    // writing data to file
    	    output.write(data, 0, count);
    	   }
    	
    	   // flushing output
    	   output.flush();
    	
    	   // closing streams
    	   output.close();
    	   input.close();
    	   // Type 1 adds an app entry to MyApps.makeapp and reloads it. Type 2 replays a page
    	   // template. Any other type only downloads the file.
    	   switch (downloadType){
	    	   case 1:
	    	   {
		    	   ParTB dbParams = new ParTB(serverConnector.pageHolder, mutl.parPath+"MyApps.makeapp", "3001"); 
		    	   // The new rec_id is the row count plus one; a table with 4 rows gets row 5.
		    	   Integer appCount=dbParams.getRecCount("DT_3002")+1;
		    	   String sql="Insert into DT_3002 (rec_id,F_3002,F_3003,F_3004,F_3005) values("+appCount+","+mutl.Q(ParTitle)+",'','','')";
		    	   dbParams.rawSql("DT_3002", sql, false);
		    	   runOnUiThread(new Runnable(){
		    		   public void run() {
		    			   reloadapp(mutl.parPath+"MyApps.makeapp");
		    		   }
		    	   });    	
		    	   break;
	    	   }
        	   case 2:
        	   {
        		   // the form list and its views belong to the UI thread
        		   runOnUiThread(new Runnable(){
        			   public void run() {
        				   extractPageTemplate(dest);
        			   }
        		   });
        		   break;
        	   }
        		   
    	   }
    	
    	  } catch (Exception e) {
    	   Log.e("Error: ", "" + e.getMessage());
    	  }
    	
    	  return null;
    	 }

    	 /**
    	  * For each form row in DT_1003 of the downloaded file, collects that form, its sections
    	  * from DT_1004 and the DT_1005 objects whose F_19 points at those sections, and sends all
    	  * three as one JSON object to addFromTemplate in wvTemplateCaller.
    	  */
    	 private void extractPageTemplate(String dest)
    	 {    		 
    		 runningTemplate=true;
    		 dbConnDict.addToDict(dest,"");
			 // A second ParTB on the same file serves the per-form queries, so the outer cursor in
			 // dbParams is not closed by getTbF.
			 ParTB dbFormParts = new ParTB(serverConnector.pageHolder, dest, "3001");
			 dbFormParts.getFromData=true;

			 //open form file
			 ParTB dbParams = new ParTB(serverConnector.pageHolder, dest, "3001");
			 dbParams.getFromData=true;
			 dbParams.openByWhere("DT_1003", "", "", "");
			 dbParams.db_rs.moveToFirst();

    		 while (!dbParams.db_rs.isAfterLast()){
                			   String fID=dbParams.RecID().toString();
                			   	                			   
    						 String objCond=" F_19 in (SELECT rec_id FROM DT_1004 where F_14='"+fID+"')";
                			 JSONArray tpForms=getTbF(dbFormParts, "DT_1003", "rec_id="+fID);
                			 JSONArray tpSections=getTbF(dbFormParts, "DT_1004","F_14="+fID);
                			 JSONArray tpObjects=getTbF(dbFormParts, "DT_1005",objCond);
                			 
                			 JSONObject tps=new JSONObject();
                        	 try {
            					tps.put("tpForms", tpForms);
            					tps.put("tpSections", tpSections);
            					tps.put("tpObjects", tpObjects);
                        	 }
                        	 catch(Exception e){	                        		 
                        	 }
                			   
                			   //run template
                			   runScript("javascript:addFromTemplate("+tps+");", wvTemplateCaller);
                			   
                			   dbParams.db_rs.moveToNext();
        		   }

    		 // After all forms are sent, the downloaded file is closed and deleted, and the
    		 // visible form 1002 is rebuilt. Because runningTemplate is still true, that reload
    		 // does not flush forClosing before the template caller is queued and hidden.
    		 dbConnDict.closeConnection(dest);
    		 mutl.delFile(dest);
    		 reloadByForm("1002");
    		 forClosing.add(wvTemplateCaller);
    		 guidCollections.remove(wvTemplateCaller);
    		 mutl.pLog("try TemplateCaller:"+wvTemplateCaller.FormID);
    		 if (wvTemplateCaller==null){mutl.pLog("Stage null:");}

			wvTemplateCaller.setVisibility(View.INVISIBLE);
			runningTemplate=false;
    	 }
    	 
    	 /**
    	  * Turns each row of the query into a JSON object mapping every column name to its string
    	  * value. The connection is closed at the end; on an error, the rows gathered so far are
    	  * returned.
    	  */
    	 private JSONArray getTbF(ParTB dbParams, String tbID, String cond)
    	 {
    		 dbParams.openByWhere(tbID, cond, "", "");
    		 JSONArray result = new JSONArray();
    		 try {
				dbParams.db_rs.moveToFirst();
		        while(!dbParams.db_rs.isAfterLast()) {
		            JSONObject jsonRow = new JSONObject();
		            for(int i=0;i<dbParams.db_rs.getColumnCount();i++)
		            {
		        		String FName=dbParams.db_rs.getColumnName(i);
		            	String value=dbParams.retValueString(FName); 
		        		jsonRow.put(FName, value);
		            }
		        	
		            result.put(jsonRow);	
		            dbParams.db_rs.moveToNext();
		        }
		        dbParams.DBClose();
			} catch (Exception e) {
				mutl.pLog("Error gettbf:"+e.getMessage());
			}
    		 return result;
    	 }

    	 
    	 /**
    	  * Runs on the UI thread with the percentage text published from doInBackground.
    	  */
    	 protected void onProgressUpdate(String... progress) {
    	  // setting progress percentage
    	  pDialog.setProgress(Integer.parseInt(progress[0]));
    	 }
    	
    	
    	 @Override
    	 protected void onPostExecute(String file_url) {
    	  dismissDialog(progress_bar_type);
    	 }
    	
    }
    
    
    /**
     * Starts the download task on a background thread; the ordering of the four arguments matches
     * what doInBackground reads.
     */
    public void downloadFileNow(final String url, String dest, String ParTitle, String downloadType) {
		new DownloadFileFromURL().execute(url, dest, ParTitle,downloadType);
		 
    }

	@Override
	protected Dialog onCreateDialog(int id) {
	 // Only ID 0 creates a dialog: a cancelable horizontal bar from 0 to 100, which
	 // onProgressUpdate fills in.
	 switch (id) {
	 case progress_bar_type: // we set this to 0
	  pDialog = new ProgressDialog(this);
	  pDialog.setMessage("Downloading file. Please wait...");
	  pDialog.setIndeterminate(false);
	  pDialog.setMax(100);
	  pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	  pDialog.setCancelable(true);
	  pDialog.show();
	  return pDialog;
	 default:
	  return null;
	 }
	}
    
    /**
     * Captures the whole window as a JPEG at quality 50, encodes it with getBase64, deletes the
     * temporary file and stores the text in F_103 of the DT_1003 row whose rec_id is fID in the
     * par file pName. Any failure is only logged.
     */
    public void takeScreenshot(String pName, String fID) {
	    try {
	    	
	        // image naming and path on external storage
	        String mPath = Environment.getExternalStorageDirectory().toString() + "/screenshot.jpg";
	
	        mutl.delFile(mPath);
	        
	        // create bitmap screen capture
	        View v1 = getWindow().getDecorView().getRootView();
	        v1.setDrawingCacheEnabled(true);
	        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
	        v1.setDrawingCacheEnabled(false);
	
	        File imageFile = new File(mPath);
	        FileOutputStream outputStream = new FileOutputStream(imageFile);
	        int quality = 50;
	        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
	        outputStream.flush();
	        outputStream.close();
	        String b64=mutl.getBase64(mPath, 100, false);
	        mutl.delFile(mPath);

    		String sql="Update DT_1003 set F_103='"+b64+"'"+
    				"where rec_id="+fID;
    		ParTB dbParams = new ParTB(this,pName,"3003");
    		dbParams.getFromData=true;
    		dbParams.rawSql("DT_1003", sql, false);
	 
	    } catch (Throwable e) {
	    	mutl.pLog(e.getMessage());
	    }
	}		
    
    
    
    public void animate(WebView view, String DispType){
		Animation anim;
		// An empty display type counts as 0 and gets the default bottom-drawer animation; codes 2
		// to 6 pick the animations named in the cases below.
		Integer dType=Integer.valueOf(DispType.length() == 0 ? "0" : DispType);
		
		Animation.AnimationListener aL = new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation arg0) {		        	
	        }

	        public void onAnimationRepeat(Animation arg0) {	
	        	mutl.pLog("Repeat Anim");
	        }
	        
	        // hide the load blocker once the animation ends
	        @Override
	        public void onAnimationEnd(Animation arg0) {	        	
	        	// Hides the loadBlacker cover that newForm shows when another form already exists,
	        	// once the entry animation ends.
	        	if (guidCollections.size() > 0){
	        	    RelativeLayout rl=(RelativeLayout)findViewById(R.id.loadBlacker);
	        	    rl.setVisibility(RelativeLayout.GONE);
	        	}
		     }
		};
		
		switch (dType) {
		case 6: //fadein
			anim = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
			anim.setAnimationListener(aL);
			view.startAnimation(anim);
			break;
		case 2: //slide in from left
			anim = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
			anim.setAnimationListener(aL);
			view.startAnimation(anim);
			break;
		case 3: //right to left
			anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.righttoleft);
			anim.setAnimationListener(aL);
			view.startAnimation(anim);
			break;
		case 4: //top drawer
			anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.topdrawer);
			anim.setAnimationListener(aL);
			view.startAnimation(anim);
			break;
		case 5: //bottom drawer
			anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.bottomdrawer);
			anim.setAnimationListener(aL);
			view.startAnimation(anim);
			break;
		default:
			anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.bottomdrawer);
			anim.setAnimationListener(aL);
			view.startAnimation(anim);
			break;
		}
		
    }
    
	/**
	 * Clears loadingForm, then removes and destroys each queued view; stepping i back after each
	 * remove keeps the index at 0, so every entry is handled. If the only form left is a
	 * background process, the activity finishes.
	 */
	private void clearForClosing()
	{
		loadingForm=false;
    	for(int i = 0; i < forClosing.size(); i++)
    	{
    		WvCustom wv = forClosing.get(i);				
    		if (wv != null) {
    			mainLayout.removeView(wv);
    			wv.destroy();
    		}
			forClosing.remove(i);
			i--;
		}
    	
    	if (guidCollections.size() == 1 && guidCollections.get(0).isBGProcess){
	   		mutl.pLog("finish called");
			finish();
    	}
	}
	
}
