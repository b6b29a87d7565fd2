package it.norsatix.mobile.lov017.html;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the app's WebView. It keeps the default handling of dialogs, progress and
 * console messages.
 */
public class CustomWebChromeClient extends WebChromeClient {

	public CustomWebChromeClient(Context context) {
		super();
	}
}
