/*
 * Turns link navigations inside the page into app actions. Each URL is split on slashes. Its
 * fourth part selects a token type, the next two parts fill the token's text fields, and the token
 * is posted to the UI thread handler. Every navigation is reported as handled, so the web view
 * never follows these links itself. A script URL set through setJsOnPageFinished runs once, when
 * the next page finishes loading, and is then cleared.
 */
package it.norsatix.mobile.lov017.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.norsatix.mobile.lov017.MyApplication;
import it.norsatix.mobile.lov017.Utils;
import it.norsatix.mobile.lov017.entity.Token;
import it.norsatix.mobile.lov017.entity.Token.TOKEN_TYPE;
import it.norsatix.mobile.lov017.handler.UIThreadHandler;

public class CustomWebViewClient extends WebViewClient {

	private Context context = null;
	private UIThreadHandler uiThreadHandler;
	private MyApplication myApplication;
	/**
	 * One-shot URL loaded after the next page load; null or empty means nothing to run.
	 */
	private String jsOnPageFinished;
	
	public CustomWebViewClient(Context context, UIThreadHandler uiThreadHandler, MyApplication myApplication) {
		this.context = context;
		this.uiThreadHandler = uiThreadHandler;
		this.myApplication = myApplication;
	}
	
	@Override
    public void onPageFinished(WebView view, String url) { 
        super.onPageFinished(view, url);
        if (jsOnPageFinished != null && !jsOnPageFinished.isEmpty()) {
        	view.loadUrl(jsOnPageFinished);
        	// Cleared after the first use, so later page loads do not run the script again.
        	jsOnPageFinished = null;
        }
    }
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Action URLs with the APP host are stopped here so they do not replace the current page.
		if (url.startsWith("http://APP") || url.startsWith("androidurl://APP")) {
			view.stopLoading();
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		
		try {
			Token token = null;
			
			// URL layout: scheme://host/TYPE/firstArgument/secondArgument
			String[] urlStringArray = urlString.split("/");
			String type = urlStringArray[3];
			// Missing arguments become empty strings, so the setters never receive null from the
			// split.
			String firstArgument = (urlStringArray.length > 4) ? urlStringArray[4] : "";
			String secondArgument = (urlStringArray.length > 5) ? urlStringArray[5] : "";
			
			// compareTo equal to zero is an exact, case-sensitive match; a type that matches no
			// branch leaves the token null.
			if (type.compareTo("PASSWORD_SAVED") == 0) {
				// The preference is stored before the token is built. One fixed value, compared
				// ignoring case, also marks the application as authenticated at once.
				Utils.setPreference(context, "password", firstArgument);
				if (firstArgument.equalsIgnoreCase("NOPASSWORDATALL123")) {
					myApplication.setAuthenticated(true);
				}
				token = new Token(TOKEN_TYPE.PASSWORD_SAVED);
				token.setText(firstArgument);
			} else if (type.compareTo("DOWNLOAD_DRIVERS") == 0) {
				token = new Token(TOKEN_TYPE.DOWNLOAD_DRIVERS);
			} else if (type.compareTo("SHARE") == 0) {
				token = new Token(TOKEN_TYPE.SHARE);
			} else if (type.compareTo("MENU_CLICK") == 0) {
				token = new Token(TOKEN_TYPE.MENU_CLICK);
				token.setText(firstArgument);
				// Only the second argument is passed through Utils.decode; the first is kept as it
				// appears in the URL.
				token.setText2(Utils.decode(secondArgument));
			} else if (type.compareTo("SUBMENU_CLICK") == 0) {
				token = new Token(TOKEN_TYPE.SUBMENU_CLICK);
				token.setText(firstArgument);
				token.setText2(Utils.decode(secondArgument));
			} else if (type.compareTo("PARAMETER_CLICK") == 0) {
				token = new Token(TOKEN_TYPE.PARAMETER_CLICK);
				token.setText(firstArgument);
			} else if (type.compareTo("SEND_PARAMETERS") == 0) {
				token = new Token(TOKEN_TYPE.SEND_PARAMETERS);
			} else if (type.compareTo("SAVE_VALUE") == 0) {
				token = new Token(TOKEN_TYPE.SAVE_VALUE);
				token.setText(Utils.decode(firstArgument));
				token.setText2(Utils.decode(secondArgument));
			} else if (type.compareTo("PARAMETERS_FILE_IMPORT") == 0) {
				token = new Token(TOKEN_TYPE.IMPORT_FILE_PARAMETERS);
			} else if (type.compareTo("PARAMETERS_FILE_SAVE") == 0) {
				token = new Token(TOKEN_TYPE.SAVE_FILE_PARAMETERS);
			} else if (type.compareTo("SEND_COMMAND") == 0) {
				token = new Token(TOKEN_TYPE.SEND_COMMAND);
				token.setText(firstArgument);
			} else if (type.compareTo("SEND_DEVICE") == 0) {
				token = new Token(TOKEN_TYPE.SEND_DEVICE);
				token.setText(firstArgument);
			} else if (type.compareTo("UPDATE_DEVICES") == 0) {
				token = new Token(TOKEN_TYPE.UPDATE_DEVICES);
			} else if (type.compareTo("EVENT_LOG_LOAD_MORE") == 0) {
				token = new Token(TOKEN_TYPE.EVENT_LOG_LOAD_MORE);
			} else if (type.compareTo("EVENT_LOG_RESET") == 0) {
				token = new Token(TOKEN_TYPE.EVENT_LOG_RESET);
			} else if (type.compareTo("EVENT_LOG_SAVE") == 0) {
				token = new Token(TOKEN_TYPE.EVENT_LOG_SAVE);
			} else if (type.compareTo("MEASURE_CLICK") == 0) {
				token = new Token(TOKEN_TYPE.MEASURE_CLICK);
				token.setText(firstArgument);
			} else if (type.compareTo("KEEP_ALIVE") == 0) {
				token = new Token(TOKEN_TYPE.KEEP_ALIVE);
			}
			
			// An unknown type sends no message, yet the method still reports the URL as handled.
			if (token != null) {
				// obtainMessage takes a Message from the handler's pool already targeted at it,
				// and obj carries the token to the UI thread.
				Message message = uiThreadHandler.obtainMessage();
				message.obj = token;
				uiThreadHandler.sendMessage(message);
			}
			
		}
		catch (Exception e) {  
	    }
		// Returning true tells the WebView that the app handled the URL, so it never navigates,
		// even after an exception.
		return true;
	}

	public String getJsOnPageFinished() {
		return jsOnPageFinished;
	}

	public void setJsOnPageFinished(String jsOnPageFinished) {
		this.jsOnPageFinished = jsOnPageFinished;
	}

}
