/*
 * Hosts one form page from the bundled web assets in a WebView and answers the page's JavaScript
 * bridge, whose calls arrive as JSON strings through prompt() and are caught in onJsPrompt.
 * Database verbs (select, insert, delete, update, init) go through execMethod, which builds SQL
 * against the form's parameter database through ParTB. Every other method goes through
 * runFixedFunc, which starts camera, file, email, HTTP and dialog actions or reads and writes
 * values kept on the PageHolder. An action that finishes later returns "waitforresult", so its
 * JsPromptResult is held in jPrompt until something confirms it, such as RunHTTPPost after its
 * post returns. The constructor requires its Context to be the PageHolder activity, which every
 * method then uses for logging, scripts and activity launches.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view per open form, identified by the fields below. Foreground and background forms share
 * this class and differ only in the isBGProcess checks.
 */
public class WvCustom extends WebView{
	/**
	 * Set from the constructor's context by a cast, so building this view with any other Context
	 * throws ClassCastException.
	 */
	public PageHolder pageHolder;
	
	public String FormID;
	public String ParName;
	/**
	 * Passed to the page as the recID query parameter; runform does not read it, since it takes
	 * the record id from the message.
	 */
	public String RecID;
	/**
	 * Sent to newForm by runform as the caller guid of each child form, which later reaches that
	 * child as its callingFormGuid.
	 */
	public String FormGuid;
	public String DesignSection;
	/**
	 * Guid of the form that opened this one. The closecallingform, runscripttocalling and
	 * reloadcaller methods act on it.
	 */
	public String callingFormGuid = "";
	
	/**
	 * Stays false until runSelect sees a postExecute naming processSection. Until then onMeasure
	 * records height specs but does not report them.
	 */
	private Boolean LoadComplete = false;
	
	/**
	 * Created with this view so that "httpreq" bridge calls can be handed to it by runFixedFunc.
	 */
	public HTTPHandler httpHandler;
	RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	/**
	 * Last height measure spec seen. It starts at 0, so the first real spec always counts as a
	 * change.
	 */
	private int curSpec = 0;
	/**
	 * Prompt left unconfirmed by onJsPrompt when runFixedFunc answers "waitforresult". Each such
	 * call overwrites it, so only the latest pending prompt is held.
	 */
	public JsPromptResult jPrompt;
	/**
	 * When true the view is invisible, never shows the progress bar, ignores closeform, and gets
	 * HTTP results through a pendingCallBack script instead of the held prompt.
	 */
	public Boolean isBGProcess = false;
	/**
	 * Lets the RunHTTPPost task pass this view to runScript.
	 */
	public WvCustom thisWv;
	/**
	 * Display type handed to pageHolder.animate by the "animatenow" method.
	 */
	private String DispType;

	@SuppressLint("NewApi")
	
	public WvCustom(Context context,String parName, String formID,String recID,String formGuid,String designSection,String callingFGuid,String displayType,String takeShot,String layOutMode,Boolean isBGProc) {
		super(context);
		// Background forms run their page script but are never shown.
		if (isBGProc) {
			this.setVisibility(View.INVISIBLE);
		}
		httpHandler = new HTTPHandler(this);
		thisWv = this;
		isBGProcess = isBGProc;
		callingFormGuid = callingFGuid;
		ParName = parName;
		FormID = formID;
		RecID = recID;
		FormGuid = formGuid;
		DesignSection = designSection;
		pageHolder = (PageHolder)context;
		DispType = displayType;
		
		this.setLayoutParams(layout);
		this.setBackgroundColor(Color.TRANSPARENT);

		String designSectionStr = "";
		
		// An empty designSection leaves the parameter out of the query; a null one throws here.
		if (designSection.length() > 0) {
			designSectionStr = "&designSection="+designSection; 
		}
		
		String params = "?parName="+parName+"&formID="+FormID+"&recID="+RecID+
					"&formGuid="+FormGuid+designSectionStr + "&displayType="+ displayType +"&takeShot="+takeShot+"&layoutMode="+layOutMode+"&isBGProcess="+isBGProcess.toString() + "&IMEI=" + pageHolder.IMEI;
		this.loadUrl("file:///android_asset/www/pageholder.html" + params);
		
		WebSettings wvSettings = this.getSettings();
		wvSettings.setJavaScriptEnabled(true);
	    wvSettings.setAllowFileAccess(true);
	    wvSettings.setGeolocationEnabled(true);
	    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        
        // Pages loaded from file URLs may not read other file URLs or other origins through script
        // requests.
        wvSettings.setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setAllowFileAccessFromFileURLs(false);
        
        // Without this client the page's prompt() calls would not reach the bridge.
        this.setWebChromeClient(new BridgeWCClient());
        
		// Draws the view in software rather than through a hardware layer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);	
	}
	
	/**
	 * Routes every page prompt() to native code and copies the page's console output into the app
	 * log.
	 */
	private class BridgeWCClient extends WebChromeClient {
		@Override
		public boolean onJsPrompt(WebView view, String url, String title, String message, JsPromptResult result ) {
			String method = pageHolder.mutl.getJsonFieldString("bridge",message, "method") ;
			String sqlString = "-select-insert-delete-update-init";
			String retValue = "";
			if (sqlString.indexOf(method) < 0) {
				retValue = runFixedFunc(message);
				
				// Returning true without confirming keeps the page's prompt() call waiting until
				// jPrompt.confirm is called later.
				if (retValue.equals("waitforresult")) {
					jPrompt = result;
				} else {
					result.confirm(retValue);
				}
			} else {
				String resultCatcher = pageHolder.mutl.getJsonFieldString("bridge",message, "resultCatcher");
				// With a resultCatcher the query runs on AsyncExec and the prompt is confirmed at
				// once with "{}". The rows reach the page later through the script runSelect
				// builds, which assigns them to the resultCatcher expression.
				if (resultCatcher.length() > 0) {
					AsyncExec asyncExec = new AsyncExec();
					asyncExec.message = message;
					asyncExec.execute();
				} else {
					retValue = execMethod(message);
				}
				// An empty reply, from a failed call or from delete, update and init, becomes "{}"
				// so the page always gets JSON text back.
				if (retValue.length() == 0) {
					retValue = "{}";
				}
				result.confirm(retValue);
			}
			return true;
		}
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
		   String msg = String.format("%s @ %d: %s",
		        cm.message(), 
		        cm.lineNumber(), 
		        cm.sourceId().replace("file:///android_asset/www/",""));
		   pageHolder.mutl.pLog("console: " + msg);
		   return true;
		}
	}

	/**
	 * Posts a bridge message off the UI thread and hands the raw reply back to the page.
	 */
	private class RunHTTPPost extends AsyncTask<Integer, Integer, String> {
		String message;

		@Override
		protected String doInBackground(Integer... params) {

			// The reply is placed into the script unquoted, so it must be valid JavaScript
			// expression text, such as a JSON object, for pendingCallBack to receive it.
			String retValue = pageHolder.mutl.HTTPPostNow(message);
			if (isBGProcess) {
				pageHolder.mutl.pLog("bgproc");
				// Background forms get the reply through a script call, since their httpexport
				// call does not hold a prompt.
				pageHolder.runScript("javascript:pendingCallBack("+retValue+")", thisWv);
			} else {
				pageHolder.mutl.pLog("not bgproc");
				// on the UI thread, once onJsPrompt has kept this prompt in jPrompt
				pageHolder.runOnUiThread(new Runnable() {
					public void run() {
						// jPrompt is read when this Runnable runs, so the prompt held at that
						// moment is the one confirmed.
						jPrompt.confirm(retValue);
					}
				});

			}
			// The progress bar is hidden after either delivery path.
			pageHolder.hidePB();
			return null;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (curSpec != heightMeasureSpec) { // not recording every single time
			// curSpec is updated even before LoadComplete, so a height seen before loading
			// finishes is reported only if the spec changes again.
			curSpec = heightMeasureSpec;
			
			if (LoadComplete) {
				DisplayMetrics dm = pageHolder.getResources().getDisplayMetrics();
				
				int heightSize = Math.round(MeasureSpec.getSize(heightMeasureSpec) / dm.density);
				 
				pageHolder.setBodyHeight(this, heightSize);
			}
		}
	}
	
	
	
	/**
	 * Runs one database verb from a bridge message and returns its JSON reply. Only select and
	 * insert produce a value; delete, update and init return "". An unparsable message leaves
	 * method empty, matches no branch and also returns "".
	 */
	public String execMethod(String message) {
		String retValue = "";
		String method = "";
		
		try {
			JSONObject json = new JSONObject(message);
			method = json.getString("method");
		}catch (Exception e){
			pageHolder.mutl.pLog("Error Invalid message:" + e.getMessage() + ": " + message);
		}
		
		if (method.equals("init")) {
			setInit(message);
		} else if (method.equals("select")) {
			retValue = runSelect(message);
		} else if (method.equals("insert")) {
			retValue  = runInsert(message);
		} else if (method.equals("delete")) {
			runDelete(message);
		} else if (method.equals("update")) {
			 runUpdate(message);
		}
		return retValue;
	}

	/**
	 * The whereStatement field holds a full SQL statement that is passed to rawSql as is. Any
	 * exception is logged and swallowed, so the page still receives "{}".
	 */
	private void runDelete(String message) {
		try {
			JSONObject json = new JSONObject(message);
			String tableID = json.getString("tableID");
			String sql = json.getString("whereStatement");
			
			ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
			
			dbParams.getFromData = true;
			
			// For this table refreshBP runs before the statement, and execBPData runs after it for
			// every table.
			if (tableID.equals("DT_1035")) {
				dbParams.refreshBP(null);
			}
			
			dbParams.rawSql(tableID, sql,false);
			
			pageHolder.mutl.pLog("delete:" + tableID + ":" + sql);
			
			dbParams.openByWhere(tableID, "", "", "");
			
			dbParams.bpE.execBPData(ParName, tableID);

		} catch (Exception e){
			pageHolder.mutl.pLog("Error runDelete:" + e.getMessage() + ":" + message);
		}
	}
	
	/**
	 * The whereStatement field holds a JSON array of SQL strings, run in array order with
	 * refreshBP and execBPData around each one. If any step throws, the remaining statements are
	 * skipped and the earlier ones stay applied.
	 */
	private void runUpdate(String message) {
		try {
			JSONObject json = new JSONObject(message);
			String tableID = json.getString("tableID");
			JSONArray jsonArr = new JSONArray(json.getString("whereStatement"));
			
			String sql = "";
			
			ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
			
			dbParams.getFromData = true;
			
			for (int i=0;i<jsonArr.length();i++) {
				
				sql  = jsonArr.getString(i);

				if (tableID.equals("DT_1035")) {
					dbParams.refreshBP(null);
				}
				
				dbParams.rawSql(tableID, sql, false);
				
				dbParams.bpE.execBPData(ParName, tableID);
			}
			
		} catch (Exception e){
			pageHolder.mutl.pLog("Error runUpdate Invalid:" + e.getMessage() + ":" + message);
		}
	}
	
	 /**
	  * Writes one record and returns its rec_id as a string, or "" on failure. The whereStatement
	  * field is an object of column names to values, and subSelect optionally gives the rec_id.
	  * The statement becomes an update when a row with that rec_id already exists.
	  */
	 public String runInsert(String message) {
		 String retValue = "";

		 try {
			 JSONObject json = new JSONObject(message);
			 String tableID  = json.getString("tableID");
			 JSONObject jsonFields = json.getJSONObject("whereStatement");
			 String newRecID = json.getString("subSelect");
			 
			 ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
			 dbParams.getFromData = true;
			 
			 // With 4 rows and an empty subSelect the new rec_id is 5, while subSelect "12" gives
			 // 12. Both "" and "0" mean a new id. Because the id comes from a row count, it can
			 // match an existing row, and the check below then turns the insert into an update.
			 Integer recCount = dbParams.getRecCount(tableID)+1;
			 if ((newRecID.length() > 0) && (!newRecID.equals("0"))) {
				 recCount = Integer.valueOf(newRecID);
			 }
			 String fields = "rec_id";
			 String values = recCount.toString();
			 String key;
			 String updSql = "";
			 
			 // Columns are added in the JSONObject's key order, and each value goes through mutl.Q
			 // in both the insert and the update forms.
			 Iterator<String> iter = jsonFields.keys();

			
			 while (iter.hasNext()) {
				 key = iter.next();
				 
				 fields = fields + "," +  key;
				 values = values + "," +  pageHolder.mutl.Q(jsonFields.getString(key));
				 updSql = updSql + "," + key + "=" + pageHolder.mutl.Q(jsonFields.getString(key));
			 }
			 
			 // For {F_1:"a"} with rec_id 5 this reads "insert into T (rec_id,F_1) values(5,"
			 // followed by the Q form of "a" and ")".
			 String sql = "insert into " + tableID + " (" + fields  +") values(" + values + ")";
			 
			 dbParams.openByWhere(tableID, "rec_id="+recCount.toString(), "", "");
			 // A cursor that is not past its end is taken as an existing row for this rec_id.
			 if (dbParams.db_rs.isAfterLast() == false) {
				 // substring(1) drops the leading comma. An empty field object leaves updSql
				 // empty, so it throws here; the exception is caught and logged and the method
				 // returns "".
				 sql = "update " + tableID + " set " + updSql.substring(1) + " where rec_id="+recCount.toString();
			 }
			 dbParams.DBClose();
			 
			 if (tableID.equals("DT_1035")) {
				dbParams.refreshBP(null);
			 }
			 
			 dbParams.rawSql(tableID, sql, false);
			 dbParams.bpE.execBPData(ParName, tableID);
			 retValue = recCount.toString();
		 }catch (Exception e){
			 pageHolder.mutl.pLog("Error runInsert Invalid:" + e.getMessage() + ":" + message);
		 }
		 return retValue;
	 }

	 /**
	  * Returns the matching rows as a JSON array in which every column value is a string, and also
	  * runs a script that can store the rows in the page and call a follow-up function.
	  */
	 public String runSelect(String message) {
		 String retValue = "";
		 try {
			 JSONObject json = new JSONObject(message);
			 String tableID  = json.getString("tableID");
			 String whereStatement = json.getString("whereStatement");
			 String subSelect = json.getString("subSelect");
			 String order = json.getString("order");
			 String resultCatcher = json.getString("resultCatcher");
			 String postExecute = json.getString("postExecute");	
			 
			 // The first select whose post step mentions processSection marks the page as loaded,
			 // which lets onMeasure report heights.
			 if (postExecute.contains("processSection")) {
				 LoadComplete = true;
			 }
			 
			 Boolean addFields = json.getBoolean("addFields");	
			 
			 ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
			 dbParams.getFromData = json.getBoolean("getFromData");	
			 
			 JSONArray result = new JSONArray();
			 JSONObject jsonRow;
			 String value;
			 String FName;
			 
			 // A trimmed statement over 10 characters that starts with "SELECT " runs as a whole
			 // query through openDB. "select * from DT_5" goes that way, while "F_1='a'" is used
			 // as a where clause. The prefix test uses the untrimmed text, so leading spaces send
			 // a query down the where path.
			 if (whereStatement.trim().length() > 10) {
				 if (whereStatement.toUpperCase().substring(0, 7).equals("SELECT ")) {
					 dbParams.openDB(tableID, whereStatement, false);
				 } else {
					 dbParams.openByWhere(tableID, whereStatement, subSelect, order);
				 }
			 } else {
				 dbParams.openByWhere(tableID, whereStatement, subSelect, order);
			 }
			 
			 // An unfiltered select on this table gets a fixed placeholder row ahead of the real
			 // rows.
			 if ((tableID.equals("DT_1001")) && (whereStatement.trim().length() == 0)) {
				 jsonRow= new JSONObject("{rec_id:0,F_1:'none',F2:'none'}");
				 
				 result.put(jsonRow);
			 }
			 
			 dbParams.db_rs.moveToFirst();
			 while(! dbParams.db_rs.isAfterLast())  {
				 jsonRow= new JSONObject();
				 for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++) {
					 FName = dbParams.db_rs.getColumnName(i);
					 value = dbParams.retValueString(FName);
					 
					 jsonRow.put(FName,value);
				 }
				 result.put(jsonRow);
				 dbParams.db_rs.moveToNext();
			 }
			 dbParams.DBClose();
			 
			 String postScript = "";
			 
			 // With resultCatcher "rows" and postExecute "draw()" the script is
			 // "javascript:(function(){rows=[...]; draw(); }()) ". With neither set, an empty
			 // function still runs.
			 if (resultCatcher.length() > 0) {
				 postScript = postScript + resultCatcher + "=" + result.toString() + "; ";
			 }
			 
			 if (postExecute.length() > 0) {
				 postScript = postScript + postExecute + "; ";
			 }
			 
			 postScript = "javascript:(function(){"+postScript+"}()) ";
			 pageHolder.runScript(postScript, this);
			 // On the AsyncExec path this return value is discarded; only the script above reaches
			 // the page.
			 retValue = result.toString();
		 }catch (Exception e){
			 pageHolder.mutl.pLog("Error runSelect Invalid:" + e.getMessage() + ":" + message);
		 }
		 return retValue;
	 }
	 	 		
	/**
	 * Calls the page's setForm with the three values inside single-quoted JavaScript strings. For
	 * guid "g", form "5" and record "1" the script is javascript:setForm('g','5','1').
	 */
	public void setInit(String message) {
		try {
			JSONObject json = new JSONObject(message);
			String formGuid  = json.getString("formGuid");
			String formID  = json.getString("formID");
			String recID  = json.getString("recID");

			String url = "javascript:setForm('"+formGuid+"','"+formID+"','"+recID +"')";
			
			pageHolder.runScript(url, this);
		}catch (Exception e){
			pageHolder.mutl.pLog("Error Init :" + e.getMessage() + ": " + message);
		}
	}
	 	
	/**
	 * Opens another form through pageHolder.newForm and passes this form's FormGuid as its caller,
	 * after filling in defaults. A bare parName such as "Shop" becomes parPath + "Shop.makeapp".
	 * An empty formID takes the value returned by getSysParams and falls back to "1002", and an
	 * empty recID becomes "1".
	 */
	private void runform(String message) {
		try {
			JSONObject json = new JSONObject(message);
			
			String parName = json.getString("parName");
			String formID  = json.getString("formID");
			String recID  = json.getString("recID");
			String displayType  = json.getString("DisplayType");
			String layoutMode  = json.getString("layoutMode");
			Boolean isbg = false;
			
			if (json.has("isbgproc")) {
				// Only the exact string "true" makes the new form a background form.
				isbg  = json.getString("isbgproc").equals("true");
			}
			
			// Compares the requested parName with this view's own FormID, and on a match records
			// this view as the holder's template caller.
			if ((parName.equals("Templates")) && (FormID.equals("1031"))) {
				pageHolder.wvTemplateCaller = this;
			}
			
			if (parName.contains("/") == false) {
				parName = pageHolder.mutl.parPath+parName +".makeapp";
			}
			
			String designSection  = "";

			if (formID.equals("1022")) {
				ParTB dbParams = new ParTB(pageHolder,parName,"1022");
				dbParams.getSysParams();
				dbParams.DBClose();
			}

			// For an empty or "1002" formID the parameter database is created if needed and
			// registered in dbConnDict before its system parameters are read.
			if ( (formID.length() == 0) || (formID.equals("1002"))) {
				pageHolder.createIfNone(parName);
				pageHolder.dbConnDict.addToDict(parName, "");
				ParTB dbParams = new ParTB(pageHolder,parName,"1001");
				String f = dbParams.getSysParams();

				if (formID.length() == 0) {
					formID = f;
				}

				dbParams.DBClose();
			}
			
			if (formID.length() == 0) {
				formID = "1002";
			}

			if (recID.length() == 0) {
				recID = "1";
			}

			if (json.has("designSection")) {
				designSection  = json.getString("designSection");
			}
			
			String takeShot = "";
			
			// takeShot becomes "ok" whenever the key is present, whatever its value.
			if (json.has("takeShot")) {
				takeShot  = "ok";
			}
			pageHolder.newForm(parName, formID, recID, designSection, FormGuid,displayType,takeShot,layoutMode,isbg);

		}catch (Exception e){
			pageHolder.mutl.pLog("Error runform:" + e.getMessage());
		}
	}
	
	/**
	 * With getVar "true" it returns all stored variables as one JSON object; otherwise it stores
	 * one value and returns it. Single quotes are removed first, so "it's" is stored as "its". A
	 * message without getVar throws, and the call returns "" after logging.
	 */
	public String setVariable(String message){
		String retValue = "";
		try {
			JSONObject json = new JSONObject(message);
			if (json.getString("getVar").equals("true")) {
				JSONObject varColl = new JSONObject(pageHolder.varCollections);
				retValue = varColl.toString();
			} else {
				String value = json.getString("value");
				String VariableName = json.getString("VariableName");
				
				value = value.replace("'", "");
				pageHolder.varCollections.put(VariableName, value);
				retValue = value;
			}
		}catch (Exception e){
			pageHolder.mutl.pLog("Error runform:" + e.getMessage());
		}
		return retValue;
	}
	
	/**
	 * Code 104 opens a chooser for any file and code 105 saves the base64 data to a file and
	 * returns "ok". Any other code opens the image picker, and both pickers leave the prompt
	 * waiting. A message that fails to parse leaves requestCode 0, which takes the image picker
	 * path.
	 */
	private String uploadFile(String message) {
		int requestCode = 0;
		String data = "";
		String fileName = "";
		String retValue = "waitforresult";
		
		try {
			JSONObject json = new JSONObject(message);
			requestCode = json.getInt("requestCode");
			
			if  (json.has("data")) {
				data = json.getString("data");
			}
			
			if  (json.has("filename")) {
				fileName = json.getString("filename");
			}
			
		} catch (Exception e) {
			
		}

		Intent intent = new Intent();

		switch (requestCode) {
		  case 104:
		    intent.setType("file/*");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    pageHolder.startActivityForResult(intent, requestCode);
		    break;
		  case 105:
			  previewFile2(fileName,data);
			  retValue = "ok";
		    break;
		  default:
			pageHolder.mutl.pLog("default");
		    intent.setType("image/*");
		    intent.setAction(Intent.ACTION_PICK);
		    pageHolder.startActivityForResult(intent, requestCode);
		}
		
		return retValue;
	}
	
	/**
	 * Base64.decode runs outside the try, so malformed data throws out of this method instead of
	 * being logged. The dialog shows the joined path fName, while the bytes go to the file
	 * fileInFolder resolves.
	 */
	private void previewFile2(String filename,String data){
		   
		   String fName = pageHolder.mutl.tempPath + filename;
		
		   byte[] decodedBytes =  Base64.decode(data, Base64.DEFAULT);
		   
		   try {
		       File target = fileInFolder(pageHolder.mutl.tempPath, filename);
		       BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
		       bos.write(decodedBytes);
		       bos.flush();
		       bos.close();
		       pageHolder.showDalert("File Saved to:", fName,false);
		   }
		   catch (Exception e) {
			   pageHolder.mutl.pLog("preview file error:" + e.getMessage());
		   }
	}
	
	/**
	 * Resolves name inside folder and throws IOException if the canonical result lands outside it.
	 * With folder "/data/tmp/", base is the parent of "/data/tmp/_", which is "/data/tmp". "a.txt"
	 * gives "/data/tmp/a.txt", but "../x" gives "/data/x", which lacks the "/data/tmp/" prefix and
	 * is rejected.
	 */
	private File fileInFolder(String folder, String name) throws IOException {
		File baseDir = new File(folder + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
		File target = new File(folder + name).getCanonicalFile();
		String prefix = baseDir.getPath();
		// The trailing separator stops a sibling such as "/data/tmpx" from passing the prefix
		// test.
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	private void httpGet(String message) {
		try {
			// The message is parsed only so that invalid JSON is logged and no post is made.
			JSONObject json = new JSONObject(message);
			if (!isBGProcess) {
				pageHolder.pbar.setVisibility(View.VISIBLE);
			}
			httpExec(message);
		} catch (Exception e) {
			pageHolder.mutl.pLog("http get error: " + e.getMessage());
		}
	}

	/**
	 * Marks rows as exported by setting the SyncStat column to 'true' on rows that are not yet
	 * 'true' or '1'. The filter is repeated before the status test: "F_2='x'" with SyncStat "7"
	 * gives "F_2='x' and F_2='x' and  ((F_7 <>'true' and F_7 <>'1') or F_7 is null)".
	 */
	private void httpExportUpdate(String message) {
		try {
			JSONObject json = new JSONObject(message);
			json = json.getJSONObject("params");

			String tableID = json.getString("TargetTable");
			String filter = json.getString("Filter");
			String StatusField = json.getString("SyncStat");

			ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
			
			if (filter.trim().length() > 0) {
				filter = filter + " and ";
			}

			filter = filter + filter + " ((F_"+ StatusField + " <>'true' and F_" + StatusField +  " <>'1') or F_" + StatusField + " is null)";
			
			pageHolder.mutl.pLog(filter);
			String sql = "update DT_" + tableID + " set F_" + StatusField.trim() + " = 'true' where " + filter;
			dbParams.rawSql(tableID,sql,false);

		} catch (Exception e) {
			pageHolder.mutl.pLog("http get error: " + e.getMessage());
		}
	}

	/**
	 * Collects unsynced rows and posts them. Each record carries makeapp_rec_id plus one entry per
	 * Fields item, keyed by its Value and read from column F_ + Field. The records are placed in
	 * params.payload as [{Key:"Records",Value:[...]},{Key:"table",Value:APITable}], and the whole
	 * message is sent through httpExec.
	 */
	private void httpExport(String message) {
		try {
			JSONObject jsonMSG = new JSONObject(message);
			JSONObject json = jsonMSG.getJSONObject("params");
			
			if (!isBGProcess) {
				pageHolder.pbar.setVisibility(View.VISIBLE);
			}
			
			JSONArray payload = new JSONArray();

			String tableID = json.getString("TargetTable");
			String filter = json.getString("Filter");
			String StatusField = json.getString("SyncStat");
			String APITable = json.getString("APITable");

			JSONArray fieldsC = json.getJSONArray("Fields");

			ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
			
			// The unsynced-only filter is added only when SyncStat is non-blank, and it repeats
			// any caller filter just as httpExportUpdate does.
			if (StatusField.trim().length() > 0) {
				if (filter.trim().length() > 0) {
					filter = filter + " and ";
				}
				filter = filter + filter + " ((F_"+ StatusField + " <>'true' and F_" + StatusField +  " <>'1') or F_" + StatusField + " is null)";
			}
			
			pageHolder.mutl.pLog(tableID +":" + filter);
			dbParams.openByWhere("DT_"+tableID, filter, "", "");

			JSONObject recJ;
			JSONObject FJ;
			String apiField;
			String FN;

			dbParams.db_rs.moveToFirst();
			while (!dbParams.db_rs.isAfterLast()) {
				recJ = new JSONObject();
				recJ.put("makeapp_rec_id",dbParams.RecID());
				
				for (int f=0;f<fieldsC.length();f++) {
					FJ = fieldsC.getJSONObject(f);
						
					apiField = FJ.getString("Value");				
					FN = "F_" + FJ.getString("Field");
						
					String value = dbParams.retValueString(FN).trim();
					
					if (pageHolder.mutl.isValidDate(value)) {
						pageHolder.mutl.pLog("Before:" + value);
						pageHolder.mutl.pLog("After:" + value);
					}

					
					recJ.put(apiField,value);
				}
				payload.put(recJ);
				dbParams.db_rs.moveToNext();
			}
			dbParams.DBClose();

			JSONArray jpA = new JSONArray();
			JSONObject jpK = new JSONObject();

			jpK.put("Key","Records");
			jpK.put("Value",payload);

			jpA.put(jpK);

			jpK = new JSONObject();

			jpK.put("Key", "table");
			jpK.put("Value", APITable);
			jpA.put(jpK);

			json.put("payload", jpA);

			jsonMSG.put("params",json);

			// Any failure before this line is logged and nothing is posted, yet a foreground
			// caller still waits on its prompt.
			httpExec(jsonMSG.toString());
		} catch (Exception e) {
			pageHolder.mutl.pLog("http Export error: " + e.getMessage());
		}
	}
	
	/**
	 * Each call uses a new RunHTTPPost, because an AsyncTask instance can be executed only once.
	 */
	public void httpExec(String content) {
		RunHTTPPost rPost = new RunHTTPPost();
		rPost.message = content;
		rPost.execute();
	}
	
	/**
	 * Creates an empty timestamped .jpg in imgPath, passes it to the camera as EXTRA_OUTPUT and
	 * records its path in imageFileReciever before starting the capture with request code 103. If
	 * the file cannot be created the error is logged and the camera is still started.
	 */
	private void takeapicture(String message) {
		String ImageFileName = pageHolder.mutl.imgPath 	+ pageHolder.mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss") + ".jpg";
		pageHolder.mutl.pLog("Pic Output:" + ImageFileName);
		File imageFile = new File(ImageFileName);
		
		try {
			imageFile.createNewFile();
		} catch (IOException e) {
			pageHolder.mutl.pLog("Take a Pic Error:" + e.getMessage());
			pageHolder.mutl.pLog("Take a Pic Error File:" + ImageFileName + "'");
		}
		
		final Uri outputFileUri = Uri.fromFile(imageFile);
		
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		cameraIntent.putExtra("camerasensortype",2);
		cameraIntent.putExtra("autofocus", true);
		cameraIntent.putExtra("fullScreen", true);
		cameraIntent.putExtra("showActionIcons", true);
		pageHolder.mutl.pLog("pic here");
		pageHolder.imageFileReciever = ImageFileName;
		pageHolder.startActivityForResult(cameraIntent,103);
	}
	
	private void timesnap(String message) {
		pageHolder.runTimeSnap(message);
	}
	
	private void timesnap2(String message){

		String ImageFileName = pageHolder.mutl.imgPath 	+ pageHolder.mutl.DateTimeNow("yyyy-MM-dd-hh-mm-ss") + ".jpg";
		File imageFile = new File(ImageFileName);
		String shotDelay = "";
		String rotation = "";
		String customSize = "";
		
		try {
			JSONObject json = new JSONObject(message);
			shotDelay = json.getString("Timer");
			rotation = json.getString("Rotation");
			customSize = json.getString("CustomSize");
		}
		catch (Exception e) {
			
		}
		
		try {
			imageFile.createNewFile();
		} catch (IOException e) {
			
		}

		final Uri outputFileUri = Uri.fromFile(imageFile);
		final Intent cameraIntent = pageHolder.getIntent();
		
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		
		if (rotation.length() == 0) {
			rotation = "0";
		}
		
		if (shotDelay.length() == 0) {
			shotDelay = "1";
		}
		
		Integer timer  = Integer.valueOf(shotDelay);
		
		if (timer > 0) {
			timer = timer -1;
		}

		cameraIntent.putExtra("outputFile",ImageFileName);
		cameraIntent.putExtra("shotDelay",timer);
		cameraIntent.putExtra("Rotation",Integer.valueOf(rotation));
		cameraIntent.putExtra("CustomSize",customSize);
		
		
		
		
		pageHolder.imageFileReciever = ImageFileName;
		pageHolder.mutl.pLog("Log 2:" + pageHolder.imageFileReciever);
		pageHolder.startActivityForResult(cameraIntent,103);
	}
	
	/**
	 * Returns "true" at once for a plain alert. With withyesno the prompt is held until an answer
	 * confirms it. A message that fails to parse shows no dialog and returns "true".
	 */
	private String displayAlert(String message) {
		String retValue = "true";
		try {
			JSONObject json = new JSONObject(message);
			
			String title = json.getString("title");
			String msg = json.getString("msg");
			
			Boolean withYesNo = json.getBoolean("withyesno");
			
			if (withYesNo) {
				retValue = "waitforresult";
			}
			pageHolder.showDalert(title, msg, withYesNo);
		} catch (Exception e) {
			
		}
		return retValue;
	}
	
	/**
	 * Dispatches every bridge method other than the database verbs. The return value is the prompt
	 * reply: "" for an unknown method or one with no result, "waitforresult" to hold the prompt,
	 * or the action's own text.
	 */
	private String runFixedFunc(String message) {
		
		String method = pageHolder.mutl.getJsonFieldString("bridge",message, "method") ;
		String retValue = "";
		
		if (FormID.equals("3040")) {
			pageHolder.mutl.pLog("Back PRocess:" + method);
		}
		
		if (method.equals("showlog")) {
			pageHolder.showLog();
		} else if (method.equals("reg")) {
			retValue = pageHolder.serverConnector.manageReg(message,this);
		} else if (method.equals("showpbar")) {
			if (!isBGProcess) {
				pageHolder.pbar.setVisibility(View.VISIBLE);
			}
		} else if (method.equals("hidepbar")) {
			pageHolder.pbar.setVisibility(View.GONE);
		} else if (method.equals("animatenow")) {
			pageHolder.animate(this, DispType);
		} else if (method.equals("checkguide")) {
			retValue = pageHolder.goGuideMarker(message);
		} else if (method.equals("appendtogrid")) {
			appendToGrid(message);
		} else if (method.equals("templates")) {
			MATemplates templates = new MATemplates(this);
			retValue = templates.translateTemplates(message);
		} else if (method.equals("summation")) {
			retValue = summation(message);
		} else if (method.equals("zoomimage")) {
			pageHolder.mutl.zoomImage(message);
		} else if (method.equals("randomrecord")) {
			retValue = randomRecord(message);
		} else if (method.equals("tableimport")) {
			tableImport(message);
		} else if (method.equals("closeform")) {
			// A background form never closes itself; the request is only logged.
			if (!isBGProcess)
				pageHolder.closeForm(FormGuid);
			else 
				pageHolder.mutl.pLog("Close halt");
		} else if (method.equals("runactionpage")) {
			pageHolder.mutl.pLog(message);
			pageHolder.BPE.manualExec(message,ParName);
		} else if (method.equals("reloadapp")) {
			pageHolder.reloadapp(ParName);
		} else if (method.equals("closecallingform")) {
			pageHolder.closeForm(callingFormGuid);
		} else if (method.equals("runscripttocalling")) {
			pageHolder.runScriptToCallingForm(callingFormGuid,message);
		} else if (method.equals("killapp")) {
			pageHolder.killapp(ParName);
		} else if (method.equals("requestbuild")) {
			requestBuild();
		} else if (method.equals("shareapp")) {
			shareApp();
		} else if (method.equals("runform")) {
			runform(message);
		} else if (method.equals("setvariable")) {
			retValue = setVariable(message);
		} else if (method.equals("uploadfile")) {
			retValue = uploadFile(message);
		} else if (method.equals("takeapicture")) {
			takeapicture(message);
			retValue = "waitforresult";
		} else if (method.equals("timesnap")) {
			timesnap(message);
			retValue = "waitforresult";
		} else if (method.equals("reloadcaller")) {
			pageHolder.reloadCaller(callingFormGuid,this);
		} else if (method.equals("reloadmyviews")) {
			pageHolder.reloadByForm("1002");
		} else if (method.equals("httpreq")) {
			httpHandler.translatehttp(message);
		} else if (method.equals("httpget")) {
			httpGet(message);
			retValue = "waitforresult";
		} else if (method.equals("httpexport")) {
			httpExport(message);
			// Only foreground exports hold the prompt, since background forms get the reply
			// through pendingCallBack.
			if (!isBGProcess) {
				retValue = "waitforresult";
			}
		} else if (method.equals("httpexportupdate")) {
			httpExportUpdate(message);
			retValue = "done";
		} else if (method.equals("sendsms")) {
			retValue = pageHolder.sendSMSNow(message);
		} else if (method.equals("screenshot")) {
			pageHolder.takeScreenshot(ParName,FormID);
		} else if (method.equals("exporttocsv")) {
			retValue = exportToCSV(message);
		} else if (method.equals("geolocation")) {
			retValue = getGeoLocation(message);
		} else if (method.equals("clips")) {
			retValue = clips(message);
		} else if (method.equals("callalert")) {
			retValue = displayAlert(message);
		} else if (method.equals("eventSetSound")) {
			pageHolder.eventSetSound(message);
		} else if (method.equals("runurl")) {
			retValue = "Ok";
			runUrl(message);
		} else if (method.equals("eventValidateStorage")) {
			retValue = validateStorageAmount(message);
		}
		
		return retValue;
	}
	
	/**
	 * Opens WvActivity with the url from the message; a missing or unreadable url is passed as "".
	 */
	private void runUrl(String message) {
		pageHolder.mutl.pLog("here");
		String url = "";
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("url")) {
				url = json.getString("url");
			}
		} catch (JSONException e) {
			pageHolder.mutl.pLog(e.getMessage());
		}
		
		pageHolder.mutl.pLog("here 1:"+ url);
		Intent intent = new Intent(pageHolder,WvActivity.class);
		intent.putExtra("Url", url);
		pageHolder.startActivity(intent);
	}
	
	/**
	 * Copies rows between two tables with one INSERT ... SELECT and then gives the new rows ids.
	 * Fields [{field:"F_1",value:"F_3"},{field:"F_2",value:"'x'"}] from source "9" into table "8"
	 * build "INSERT INTO DT_8 (F_1,F_2) SELECT F_3,'x' FROM DT_9", followed by any WHERE, ORDER BY
	 * RANDOM() and LIMIT parts in that order.
	 */
	private void tableImport(String message) {
		String source = "";
		String table = "";
		JSONArray fields = null;
		String filter = "";
		boolean randomize = false;
		String maxRecords = "";
		String sql = "";
		String fs = "";
		
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("source")) {
				source = json.getString("source");
			}
			if (json.has("table")) {
				table = json.getString("table");
			}
			if (json.has("fields")) {
				fields= json.getJSONArray("fields");
			}
			if (json.has("filter")) {
				filter= json.getString("filter");
			}
			if (json.has("randomize")) {
				randomize= json.getBoolean("randomize");
			}
			if (json.has("maxRecords")) {
				maxRecords= json.getString("maxRecords");
			}
		} catch (JSONException e) {
			
		}
		
		String fullSql = "INSERT INTO DT_" + table + " (";
		
		try {
			sql = "SELECT ";
			// A message without fields leaves fields null, and the NullPointerException from
			// fields.length() is not caught here.
			for (int f=0;f<fields.length();f++) {
				String fieldName = fields.getJSONObject(f).getString("field").trim();
				String fieldValue = fields.getJSONObject(f).getString("value").trim();
				if (f == fields.length() - 1) {
					sql = sql + fieldValue;
					fs = fs + fieldName;
				} else {
					sql = sql + fieldValue + ",";
					fs = fs + fieldName + ",";
				}
			}
			sql = sql + " FROM DT_" + source + "";
		} catch (JSONException e) {}
		
		if (filter.length() > 0) {
			sql = sql + " WHERE " + filter;
		}
		
		if (randomize) {
			sql = sql + " ORDER BY RANDOM()";
		}
		
		if (maxRecords.length() > 0) {
			sql = sql + " LIMIT " + maxRecords;
		}
		
		ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
		fullSql = fullSql + fs + ") " + sql;
		
		pageHolder.mutl.pLog("SQL:" + fullSql);
		
		dbParams.rawSql(table, fullSql, false);
		dbParams.bpE.execBPData(ParName, table);
		// Imported rows come in without a rec_id, so they take their SQLite rowid as their id.
		fullSql = "UPDATE DT_" + table +" SET rec_id=rowid WHERE rec_id IS null";
		
		dbParams.rawSql(table, fullSql, false);
		dbParams.bpE.execBPData(ParName, table);
	}
	
	/**
	 * Returns a JSON array with at most one object, {"value": rec_id}, for a randomly chosen row
	 * that passes the filter, or "[]" when no row matches.
	 */
	private String randomRecord(String message) {
		String table = "";
		String filter = "";
		
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("table")) {
				table = json.getString("table");
			}
			if (json.has("filter")) {
				filter= json.getString("filter");
			}
		} catch (JSONException e) {}
		
		JSONArray result = new JSONArray();
		JSONObject jsonRow;
		String value;
		String FName;
		
		ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
		
		String sql = "SELECT rec_id as value FROM DT_" + table;
		
		if (filter.length() > 0) {
			sql = sql + " WHERE " + filter;
		}
		
		sql = sql + " ORDER BY RANDOM() LIMIT 1 ";
		
		dbParams.openDB(table, sql , false);
		dbParams.db_rs.moveToFirst();
		 while(! dbParams.db_rs.isAfterLast())  {
			 jsonRow = new JSONObject();
			 for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++) {
				 FName = dbParams.db_rs.getColumnName(i);	 
				 value = dbParams.retValueString(FName);
				 try {
					 jsonRow.put(FName,value);
				 } catch (JSONException e) {}
			 }
			 result.put(jsonRow);
			 dbParams.db_rs.moveToNext();
		 }
		dbParams.DBClose();
		
		return result.toString();
	}
	
	/**
	 * Runs one aggregate over column F_ + field and returns [{"value": ...}]. Type 13 maps to SUM,
	 * 14 to AVG, 15 to MAX, 16 to MIN and 17 to COUNT. Type "13", field "4" and table "2" give
	 * "SELECT SUM(F_4) as value FROM DT_2". A missing or non-numeric type makes parseInt throw out
	 * of this method.
	 */
	private String summation(String message) {
		String table = "";
		String field = "";
		String typeCatch = "";
		String type = "";
		String filter = "";
		
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("table")) {
				table = json.getString("table");
			}
			if (json.has("field")) {
				field = json.getString("field");
			}
			if (json.has("type")) {
				typeCatch = json.getString("type");
			}
			if (json.has("filter")) {
				filter= json.getString("filter");
			}
		} catch (JSONException e) {
			
		}
		
		// Any other number leaves type empty, so the query reads "SELECT (F_4) ...".
		switch (Integer.parseInt(typeCatch)) {
		    case 13:    
		        type = "SUM";
		        break;             
		    case 14:    
		        type = "AVG";
		        break;               
		    case 15:    
		        type = "MAX";
		        break;             
		    case 16:    
		        type = "MIN";
		        break;
		    case 17:    
		        type = "COUNT";
		        break;
		}
		
		JSONArray result = new JSONArray();
		JSONObject jsonRow;
		String value;
		String FName;
		
		ParTB dbParams = new ParTB(pageHolder,ParName,FormID);
		
		String sql = "SELECT " + type + "(F_" + field + ") as value FROM DT_" + table +"";
		 
		if (filter.length() > 0) {
			sql =  sql + " WHERE " + filter;
		}
		
		pageHolder.mutl.pLog("Sum Filter is:" + sql);
		
		dbParams.openDB(table, sql, false);
		dbParams.db_rs.moveToFirst();
		 while(! dbParams.db_rs.isAfterLast())  {
			 jsonRow = new JSONObject();
			 for (int i = 0; i < dbParams.db_rs.getColumnCount(); i++) {
				 
				 FName = dbParams.db_rs.getColumnName(i);	 
				 value = dbParams.retValueString(FName);
				 
				 // A blank result is reported as "0".
				 if (value.trim().length() == 0) {
					 value = "0"; 
				 }
				 
				 try {
					 jsonRow.put(FName,value);
				 } catch (JSONException e) {}
			 }
			 result.put(jsonRow);
			 dbParams.db_rs.moveToNext();
		 }
		dbParams.DBClose();
		
		return result.toString();
	}
	
	/**
	 * Only type 1 is handled. It finds an open form by formID and runs its appendGridNow script;
	 * other types do nothing.
	 */
	private void appendToGrid(String message) {
		String gridID = pageHolder.mutl.getJsonFieldString("appendtogrid",message, "gridID") ;
		Integer type = pageHolder.mutl.getJsonFieldInteger("appendtogrid",message, "type") ;
		String fID;
		switch (type) {
			case 1:
				fID = pageHolder.mutl.getJsonFieldString("appendtogrid",message, "formID") ;
				findAndAppendToGrid(fID,gridID);
				break;
		}
	}
	
	/**
	 * Only the first open view whose FormID matches receives the script. gridID is inserted
	 * unquoted, so it must already be valid JavaScript.
	 */
	private void findAndAppendToGrid(String fID,String gridID) {
		for (int i=0;i < pageHolder.guidCollections.size();i++) {
			if (pageHolder.guidCollections.get(i).FormID.compareTo(fID) == 0) {
				pageHolder.runScript("javascript:appendGridNow(" + gridID + ") ", pageHolder.guidCollections.get(i));
				break;
			}
		}
	}
	
	/**
	 * Uses two values held on the PageHolder and shared by every form. Clip type 0 stores
	 * clipObject and 1 returns it, type 2 stores clipEvent and 3 returns it, and any other type
	 * returns "".
	 */
	private String clips(String message) {
		String retValue = "";
		int cType = pageHolder.mutl.getJsonFieldInteger("bridge",message, "cliptype") ;
		
		switch (cType) {
			case 0:
				pageHolder.clipObject = pageHolder.mutl.getJsonFieldString("bridge",message, "clipvalue") ;
				break;
			case 1:
				retValue = pageHolder.clipObject;
				break;
			case 2:
				pageHolder.clipEvent = pageHolder.mutl.getJsonFieldString("bridge",message, "clipvalue") ;
				break;
			case 3:
				retValue = pageHolder.clipEvent;
				break;
		}
		
		return retValue;
	}
	
	
	/**
	 * Returns "true" when storageLimit, in MB, is no more than the free space on external storage.
	 * 1,000,000 free blocks of 4096 bytes give 4,096,000,000 / 1,048,576 = 3906 MB, so a limit of
	 * "500" returns "true". A missing limit counts as "0", and a non-numeric one makes parseLong
	 * throw.
	 */
	private String validateStorageAmount(String message) {
		String retvalue = "";
		String limits = "0";
		
		try {
			JSONObject json = new JSONObject(message);
			limits = json.getString("storageLimit");
		} catch (Exception e) {}
		
		File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
		Long megAvailable = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / (1024 * 1024);
        
        if (Long.parseLong(limits) <=  megAvailable) {
        	retvalue = "true";
        } else {
        	retvalue = "false";
        }
		return retvalue;
	}
	
	/**
	 * Uses the network provider's last known fix. When there is none, loc is null, the call throws
	 * inside the try, and the reply stays at lat and lng 0. The keys are unquoted, so the reply is
	 * JavaScript object text rather than strict JSON.
	 */
	private String getGeoLocation(String message) {
		LocationManager locationManager = (LocationManager) pageHolder.getSystemService(Context.LOCATION_SERVICE);
		Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		String retValue = "{lat:0,lng:0}";

		try {
			retValue = "{lat:" +loc.getLatitude() +",lng:"+loc.getLongitude()+"}";
		} catch (Exception ex) {}

		return retValue;
	}
	
	/**
	 * Opens an email chooser with a fixed recipient and the app's parameter file, named by
	 * ParName, attached as a file URI.
	 */
	private void requestBuild() {
		String sendTo = "build@studio.example";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String Body = "Requesting Build ";
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = {sendTo};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ParName));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Build Request");
		emailIntent.putExtra(Intent.EXTRA_TEXT,Body);
		pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	/**
	 * Same email chooser with no recipient. The body is the file name with parPath removed, so
	 * parPath + "Shop.makeapp" becomes "Shop.makeapp".
	 */
	private void shareApp() {
		String sendTo = "";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String Body = ParName.replace(pageHolder.mutl.parPath, "");
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = {sendTo};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ParName));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Share App");
		emailIntent.putExtra(Intent.EXTRA_TEXT,Body);
		pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Writes Content to the export folder and opens an email chooser with the file attached,
	 * returning the written path. Any failure, including a FileName that resolves outside
	 * exportPath, is logged and the method returns "".
	 */
	private String exportToCSV(String message) {
		String retValue = "";
		
		try {
			JSONObject json = new JSONObject(message);
			String content = json.getString("Content");
			String fileName = pageHolder.mutl.exportPath + json.getString("FileName");
			String sendTo = json.getString("Email");
			String Subject = json.getString("Subject");
			// CC and BCC each hold a single address string.
			String[] CC =  { json.getString("CC") };
			String[] BCC = { json.getString("BCC") };
			String Body = json.getString("Body");
			
			final File f = fileInFolder(pageHolder.mutl.exportPath, json.getString("FileName"));
			FileWriter writer = new FileWriter(f);
			writer.append(content);
			writer.flush();
			writer.close();
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("vnd.android.cursor.dir/email");
			String to[] = {sendTo};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT,Body);
			emailIntent.putExtra(Intent.EXTRA_CC, CC);
			emailIntent.putExtra(Intent.EXTRA_BCC, BCC);
			pageHolder.startActivity(Intent.createChooser(emailIntent, "Send email..."));

			retValue = fileName;
		} catch (Exception e) {
			pageHolder.mutl.pLog("Error runform:" + e.getMessage());
		}
			
		return retValue;

	}

	/**
	 * Runs a database verb off the UI thread for selects that have a resultCatcher. Its return
	 * value is dropped, so results reach the page only through the script runSelect runs.
	 */
	private class AsyncExec extends AsyncTask<Integer, Integer, String> {
		String message;
		
		@Override
		protected String doInBackground(Integer... params) {
			execMethod(message);
    		return null;
	    }
	}
}
