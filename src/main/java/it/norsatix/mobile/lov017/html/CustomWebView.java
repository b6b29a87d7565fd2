/*
 * Web view whose keyboard input connection wraps the default one. Pressing the editor action key
 * (Done, Go and similar) hides the soft keyboard, and the action is not passed on to the page.
 */
package it.norsatix.mobile.lov017.html;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	private class MyConnection extends InputConnectionWrapper {
	    public MyConnection(InputConnection target) {
	        // The false flag marks the wrapper as not mutable, so its target stays fixed.
	        super(target, false);
	    }

	    @Override
	    public boolean performEditorAction(int editorAction) {
			// Returns true without calling super, so the page never receives the editor action.
			View view = getRootView();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
	        return true;
	    }
	}
	
	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context) {
		super(context);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// When the base view offers no input connection, null is returned and no keyboard input is
		// set up; otherwise a fresh base connection is wrapped.
		if (super.onCreateInputConnection(outAttrs) != null) {
			return new MyConnection(super.onCreateInputConnection(outAttrs));
		}
		else {
			return null;
		}
	}
}
