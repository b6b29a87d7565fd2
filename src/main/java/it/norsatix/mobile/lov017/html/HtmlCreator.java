/*
 * Builds the HTML of each app page from a template in the assets folder. getHtmlFromAssets reads
 * the file and fills three placeholders shared by every page. Each page method then swaps its own
 * {@@...@@} placeholders for localized strings or the given values. String.replace changes every
 * occurrence and leaves absent placeholders alone. A failure such as a missing asset or a null
 * replacement is logged, and the method returns an empty HTML page instead of throwing.
 */
package it.norsatix.mobile.lov017.html;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import it.norsatix.mobile.lov017.BuildConfig;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HtmlCreator {
	
	/**
	 * Fills the commands template's title and single label from string resources.
	 */
	public static String getCommands(Context context) {

		try {
			String result = getHtmlFromAssets(context, "commands.html");
			result = result.replace("{@@TITLE@@}", context.getString(R.string.commands_title));
			result = result.replace("{@@COMMANDS_LABEL01@@}", context.getString(R.string.commands_label01));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}
	
	/**
	 * A null device or firmware name is shown as "-", so the placeholders never remain in the
	 * page.
	 */
	public static String getDevice(Context context, String deviceName, String firmwareName) {

		try {
			String result = getHtmlFromAssets(context, "device.html");
			result = result.replace("{@@DEVICE_LABEL01@@}", context.getString(R.string.device_label01));
			result = result.replace("{@@DEVICE_LABEL02@@}", context.getString(R.string.device_label02));
			if (deviceName != null) {
				result = result.replace("{@@DEVICE@@}", deviceName);
			}
			else {
				result = result.replace("{@@DEVICE@@}", "-");
			}
			if (firmwareName != null) {
				result = result.replace("{@@VERSION@@}", firmwareName);
			}
			else {
				result = result.replace("{@@VERSION@@}", "-");
			}
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the alarms template's title and single label from string resources.
	 */
	public static String getAlarms(Context context) {

		try {
			String result = getHtmlFromAssets(context, "alarms.html");
			result = result.replace("{@@TITLE@@}", context.getString(R.string.alarms_title));
			result = result.replace("{@@ALARMS_LABEL01@@}", context.getString(R.string.alarms_label01));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the event log title, two labels and the two button captions.
	 */
	public static String getEventLog(Context context) {

		try {
			String result = getHtmlFromAssets(context, "eventlog.html");
			result = result.replace("{@@TITLE@@}", context.getString(R.string.events_title));
			result = result.replace("{@@EVENTS_LABEL01@@}", context.getString(R.string.events_label01));
			result = result.replace("{@@EVENTS_LABEL02@@}", context.getString(R.string.events_label02));
			result = result.replace("{@@EVENTS_BUTTON01@@}", context.getString(R.string.events_button01));
			result = result.replace("{@@EVENTS_BUTTON02@@}", context.getString(R.string.events_button02));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the two home page labels from string resources.
	 */
	public static String getHome(Context context) {

		try {
			String result = getHtmlFromAssets(context, "home.html");
			result = result.replace("{@@HOME_LABEL01@@}", context.getString(R.string.home_label01));
			result = result.replace("{@@HOME_LABEL02@@}", context.getString(R.string.home_label02));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the five login page labels from string resources.
	 */
	public static String getLogin(Context context) {

		try {
			String result = getHtmlFromAssets(context, "login.html");
			result = result.replace("{@@LOGIN_LABEL01@@}", context.getString(R.string.login_label01));
			result = result.replace("{@@LOGIN_LABEL02@@}", context.getString(R.string.login_label02));
			result = result.replace("{@@LOGIN_LABEL03@@}", context.getString(R.string.login_label03));
			result = result.replace("{@@LOGIN_LABEL04@@}", context.getString(R.string.login_label04));
			result = result.replace("{@@LOGIN_LABEL05@@}", context.getString(R.string.login_label05));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * The title is inserted as given; a null title makes replace throw, and the caller gets the
	 * empty fallback page.
	 */
	public static String getMessage(Context context, String title, String content) {
		
		try {
			String result = getHtmlFromAssets(context, "message.html");
			result = result.replace("{@@MESSAGE_LABEL01@@}", title);
			// Null content becomes an empty string; empty content also ends up empty through
			// either branch.
			if (content != null && content != "") {
				result = result.replace("{@@MESSAGE_LABEL02@@}", content);
			}
			else {
				result = result.replace("{@@MESSAGE_LABEL02@@}", "");
			}
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the monitoring template's title and single label from string resources.
	 */
	public static String getMonitoring(Context context) {

		try {
			String result = getHtmlFromAssets(context, "monitoring.html");
			result = result.replace("{@@TITLE@@}", context.getString(R.string.monitoring_title));
			result = result.replace("{@@MONITORING_LABEL01@@}", context.getString(R.string.monitoring_label01));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Labels 12 and 13 reuse the dialog cancel and OK strings rather than parameter-specific ones.
	 */
	public static String getParameters(Context context) {

		try {
			String result = getHtmlFromAssets(context, "parameters.html");
			result = result.replace("{@@TITLE@@}", context.getString(R.string.parameters_title));
			result = result.replace("{@@PARAMETERS_LABEL01@@}", context.getString(R.string.parameters_label01));
			result = result.replace("{@@PARAMETERS_LABEL02@@}", context.getString(R.string.parameters_label02));
			result = result.replace("{@@PARAMETERS_LABEL03@@}", context.getString(R.string.parameters_label03));
			result = result.replace("{@@PARAMETERS_LABEL04@@}", context.getString(R.string.parameters_label04));
			result = result.replace("{@@PARAMETERS_LABEL05@@}", context.getString(R.string.parameters_label05));
			result = result.replace("{@@PARAMETERS_LABEL06@@}", context.getString(R.string.parameters_label06));
			result = result.replace("{@@PARAMETERS_LABEL07@@}", context.getString(R.string.parameters_label07));
			result = result.replace("{@@PARAMETERS_LABEL10@@}", context.getString(R.string.parameters_label10));
			result = result.replace("{@@PARAMETERS_LABEL11@@}", context.getString(R.string.parameters_label11));
			result = result.replace("{@@PARAMETERS_LABEL12@@}", context.getString(R.string.dpc_cancel));
			result = result.replace("{@@PARAMETERS_LABEL13@@}", context.getString(R.string.dpc_OK));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the LAN devices template's title and two labels from string resources.
	 */
	public static String getLanDevices(Context context) {

		try {
			String result = getHtmlFromAssets(context, "lanDevices.html");
			result = result.replace("{@@TITLE@@}", context.getString(R.string.lan_devices_title));
			result = result.replace("{@@DEVICES_LABEL01@@}", context.getString(R.string.lan_devices_label01));
			result = result.replace("{@@DEVICES_LABEL02@@}", context.getString(R.string.lan_devices_label02));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Builds the about page. The title is the app name, then the version name, then "build:" and
	 * the version code. The build line formats BuildConfig.TIMESTAMP as epoch milliseconds in the
	 * device locale. The company line takes the current year from the device clock, not the build
	 * year.
	 */
	public static String getInfo(Context context) {

		try {
			// Throws when the package is not found, which sends control to the catch and the empty
			// page.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			String label = context.getString(R.string.app_name);
			Log.i("com.example.panelapp", "Versione: " + label);
			
			Date date = new Date(BuildConfig.TIMESTAMP);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.getDefault());
			
			// The app label is joined into the format pattern itself, so only the two placeholders
			// %s and %d are filled by the arguments.
			String title = String.format(label + " %s build: %d", packageInfo.versionName, packageInfo.versionCode);
			Log.i("com.example.panelapp", "title: " + title);

			String build = simpleDateFormat.format(date);
			Log.i("com.example.panelapp", "build: " + build);
			
			String company = "©" + " " + context.getString(R.string.company_title) + " " + Calendar.getInstance().get(Calendar.YEAR);
			Log.i("com.example.panelapp", "company: " + company);
			
			String result = getHtmlFromAssets(context, "info.html");
			result = result.replace("{@@TITLE@@}", title);
			result = result.replace("{@@INFO_LABEL01@@}", build);
			result = result.replace("{@@INFO_LABEL02@@}", company);
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}

	/**
	 * Fills the wait page's single label from string resources.
	 */
	public static String getWait(Context context) {

		try {
			String result = getHtmlFromAssets(context, "wait.html");
			result = result.replace("{@@WAIT_LABEL01@@}", context.getString(R.string.wait_label01));
			return result;
		}
		catch (Exception e) {
			Log.e("com.example.panelapp", e.getMessage());
		}
        return "<html><body></body></html>";
	}
	
	/**
	 * Reads the whole asset line by line and appends '\n' after each line, so the result always
	 * ends with a newline. Try-with-resources closes the stream on both success and failure, and
	 * the catch rethrows the same exception to the calling page method.
	 */
	private static String getHtmlFromAssets(Context context, String fileName) throws Exception {
		AssetManager am = context.getAssets();
        try (InputStream is = am.open(fileName)) {
            StringBuilder sb = new StringBuilder();
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                 sb.append(line).append('\n');
            }
            String result = sb.toString();
            // Shared placeholders: the phone flag comes from Utils.isPhone, and the other two are
            // fixed strings in every page.
            result = result.replace("{@@IS_PHONE_ADAPTED@@}", (Utils.isPhone(context)) ? "true" : "false");
            result = result.replace("{@@USE_ISCROLL_TOOL@@}", "false");
            result = result.replace("{@@IS_AT_LEAST_HONEYCOMB@@}", "true");
            return result;
        }
        catch (Exception e) {
             throw e;
        }
  }
}
