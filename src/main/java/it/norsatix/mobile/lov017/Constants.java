/*
 * Holds the app-wide constants the other classes share: the log name, the CX01 device's USB ids,
 * language codes, action strings for custom notifications, preference keys with their string
 * defaults, dialog, file-dialog and navigation ids, bit masks for parameter flags, and the short
 * codes for field types, connection types, units and indicator kinds. It keeps no state, and the
 * download-result enum is the only nested type. Callers match on these exact strings and numbers,
 * so changing a value changes every place that uses it.
 */
package it.norsatix.mobile.lov017;

public class Constants
{
	//Log
	public static final String LOG_NAME="com.acmetron";	//Name used in log filename
	
	//Device
	public static final int NODE=1;
	/**
	 * USB ids are written in decimal; this vendor id and the product id below are 0x0483 and
	 * 0x5750 in hex, the form most USB tools print.
	 */
	public static final int CX01_VENDOR_ID=1155;
	public static final int CX01_PRODUCT_ID=22352;
	
	//Codes
	public static final String CULTURE_EN="en";		//English
	public static final String CULTURE_IT="it";		//Italian
	public static final String CULTURE_DE="de";		//German
	public static final String CULTURE_FR="fr";		//French
	public static final String CULTURE_CS="cs";		//Czech
	public static final String CULTURE_ES="es";		//Spanish
	public static final String CULTURE_TR="tr";		//Turkish
	public static final String CULTURE_ZH="zh";		//Chinese
	public static final String CULTURE_EL="el";		//Greek
	public static final String CULTURE_TH="th";		//Thai
	public static final String CULTURE_PL="pl";		//Polish
	public static final String CULTURE_RU="ru";		//Russian
	public static final String CULTURE_PT="pt";		//Portuguese
	public static final String CULTURE_RO="ro";		//Romanian
	public static final String CULTURE_HU="hu";		//Hungarian
	public static final String CULTURE_HR="hr";		//Croatian
	/**
	 * Indonesian uses in, the legacy code Android's Locale reports for that language, rather than
	 * id.
	 */
	public static final String CULTURE_IN="in";		//Indonesian
	
	//Custom notifications
	public static final String ACTION_SEND_COMMAND="SEND_COMMAND";
	/**
	 * Each action string must differ from the others so that a receiver matching on the string can
	 * tell the actions apart.
	 */
	public static final String ACTION_SAVE_VALUE="SAVE_VALUE";
	public static final String ACTION_PASSWORD_SAVED="PASSWORD_SAVED";
	public static final String ACTION_MENU_CLICK="MENU_CLICK";
	public static final String ACTION_SUBMENU_CLICK="SUBMENU_CLICK";
	public static final String ACTION_PARAMETER_CLICK="PARAMETER_CLICK";
	public static final String ACTION_PARAMETERS_FILE_SAVE="PARAMETERS_FILE_SAVE";
	public static final String ACTION_PARAMETERS_FILE_IMPORT="PARAMETERS_FILE_IMPORT";
	public static final String ACTION_SEND_PARAMETERS="SEND_PARAMETERS";
	public static final String ACTION_MEASURE_CLICK="MEASURE_CLICK";
	public static final String ACTION_PARAMETERS_MENU_DEFAULT="PARAMETERS_MENU_DEFAULT";
	public static final String ACTION_EVENT_LOG_RESET="EVENT_LOG_RESET";
	public static final String ACTION_EVENT_LOG_SAVE="EVENT_LOG_SAVE";
	public static final String ACTION_EVENT_LOG_LOAD_MORE="EVENT_LOG_LOAD_MORE";
	public static final String ACTION_SEND_DEVICE="SEND_DEVICE";
	public static final String ACTION_SHARE="SHARE";
	public static final String ACTION_DOWNLOAD_DRIVERS="DOWNLOAD_DRIVERS";
	public static final String ACTION_UPDATE_DEVICES="UPDATE_DEVICES";
	public static final String ACTION_KEEP_ALIVE="KEEP_ALIVE";	
	
	//SharedPreferences
	public static final String PREF_MEASURE_INTERVAL="measureInterval";
	/**
	 * Each key pairs with a PREF_DEFAULT_ value below; for example, measureInterval falls back to
	 * 3000 when nothing is stored.
	 */
	public static final String PREF_CONNECTION_TIMEOUT="connectionTimeout";
	public static final String PREF_ALARMS_INTERVAL="alarmInterval";
	public static final String PREF_EVENT_LOG_INTERVAL="eventLogInterval";
	public static final String PREF_EVENT_LOG_NUMBER="eventLogNumber";
	public static final String PREF_DEVICE_PORT="devicePort";
	public static final String PREF_DEVICE_IP_ADDRESS="deviceIpAddress";
	public static final String PREF_DATA_FOLDER="dataFolder";
	public static final String PREF_PASSWORD="password";
	public static final String PREF_ID_MENU_MEASURE_ALARMS="idMenuMeasureAlarms";
	public static final String PREF_DOWNLOAD_DRIVER_URL="downloadDriverUrl";
	public static final String PREF_DOWNLOAD_DRIVER_INTERNAL_URL="downloadDriverInternalUrl";
	public static final String PREF_MODBUS_ATTEMPTS="modbusAttempts";
	public static final String PREF_DRIVER_VERSION="driverVersion";
	public static final String PREF_DEVICE_KEEP_ALIVE="deviceKeepAlive";
	
	//Default values
	public static final String PREF_DEFAULT_MEASURE_INTERVAL="3000";
	/**
	 * Defaults are strings, not numbers, so a caller that needs a number must parse them: the
	 * connection timeout gives 10000, and the modbus attempts default gives 5.
	 */
	public static final String PREF_DEFAULT_CONNECTION_TIMEOUT="10000";
	public static final String PREF_DEFAULT_ALARMS_INTERVAL="3000";
	public static final String PREF_DEFAULT_EVENT_LOG_INTERVAL="3000";
	public static final String PREF_DEFAULT_EVENT_LOG_NUMBER="10";
	public static final String PREF_DEFAULT_DEVICE_PORT="2000";
	public static final String PREF_DEFAULT_DEVICE_IP_ADDRESS="1.2.3.4";
	public static final String PREF_DEFAULT_DATA_FOLDER="Acmetron";
	public static final String PREF_DEFAULT_PASSWORD="";
	public static final String PREF_DEFAULT_ID_MENU_MEASURE_ALARMS="19";
	public static final String PREF_DEFAULT_DOWNLOAD_DRIVER_URL="https://synergy.acmetron.example/WebDriver/Default.aspx?v=1";
	public static final String PREF_DEFAULT_DOWNLOAD_INTERNAL_DRIVER_URL="http://203.0.113.26:94/Acmetron/default.aspx?v=1";
	public static final String PREF_DEFAULT_DRIVER_VERSION="0";
	public static final String PREF_DEFAULT_MODBUS_ATTEMPTS="5";
	/**
	 * 6000 ms is six seconds.
	 */
	public static final String PREF_DEFAULT_DEVICE_KEEP_ALIVE="6000";	//milliseconds

	//Dialogs
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS=1;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS_SUCCESS=2;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS_FAILED=3;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS_ALREADY_UPDATED=4;
	public static final int DIALOG_NO_DEVICE_CONNECTION=5;
	public static final int DIALOG_DEVICE_UNKNOWN=6;
	public static final int DIALOG_PASSWORD_CONFIRMATION=7;
	public static final int DIALOG_SEND_PARAMETERS_SUCCESS=8;
	public static final int DIALOG_SEND_PARAMETERS_WITH_ERRORS=9;
	public static final int DIALOG_SAVE_PARAMETERS_PROMPT_FILENAME=10;
	public static final int DIALOG_DEVICE_USER_PASSWORD=11;
	public static final int DIALOG_DEVICE_ADV_PASSWORD=12;
	public static final int DIALOG_LAN_SEARCH_PROGRESS=12;
	public static final int DIALOG_GENERIC=14;
	public static final int CLOSE_LAN_SEARCH_DIALOG=15;
	public static final int DIALOG_MIGRATE_DATA_FOLDER_Q=16;

	
	//File Browser
	public static final int FILEDIALOG_IMPORT_FILE_PARAMETERS=0;
	/**
	 * File-dialog modes: 0 picks a parameters file to import and 1 picks a file to send by email;
	 * prm and evt are the file-name prefixes for parameter and event files.
	 */
	public static final int FILEDIALOG_SEND_FILE_BY_EMAIL=1;
	public static final String FILEDIALOG_FILE_PARAMS_PREFIX="prm";
	public static final String FILEDIALOG_FILE_EVENTS_PREFIX="evt";
	
	//Custom string encoding
	public static final String ENCODING_UTF_8="UTF-8";
	
	//Interface
	public static final int NAV_HOME 		= 110;
	/**
	 * Navigation ids step by 10 from 110 to 180, so a new section can take an unused value between
	 * two others without renumbering.
	 */
	public static final int NAV_MONITORING 	= 120;
	public static final int NAV_COMMAND 	= 130;
	public static final int NAV_PARAMETER 	= 140;
	public static final int NAV_EVENT 		= 150;
	public static final int NAV_ALARM 		= 160;
	public static final int NAV_ETHERNET	= 170;
	public static final int NAV_INFO 		= 180;
	
	public static final int FIRST_MENU_MODEM=95;	
	
	//Connection
	public static final long RECEIVE_TIMEOUT=500; 	//in milliseconds
	/**
	 * At -1, TOKEN_NO_INTERVAL lies outside the positive millisecond intervals set above, so it
	 * can't be taken for a real interval.
	 */
	public static final int TOKEN_NO_INTERVAL=-1;
	public static final String TOKENS_SEPARATOR="/";
	public static final String MIME_TYPE_HTML="text/html";
	/**
	 * The password expiry is an int while RECEIVE_TIMEOUT is a long; arithmetic that mixes the two
	 * widens to long.
	 */
	public static final int PWD_EXPIRE_IN_MILLISECONDS=2000;	//milliseconds
	public static final String NO_PASSWORD="NOPASSWORDATALL123";
	
	//Parameters masks
	public static final int MASK_PARAMETER_READ_ONLY=4;
	public static final int MASK_USER_PWD_PROTECTION=8;
	public static final int MASK_ADV_PWD_PROTECTION=16;
	public static final int MASK_ANY_PWD_PROTECTION=(MASK_USER_PWD_PROTECTION|MASK_ADV_PWD_PROTECTION);
	/**
	 * The reboot flag, 32, is its own bit apart from the password bits, so it combines with them;
	 * for example, 8|32 = 40 means user-protected and reboot after the command runs.
	 */
	public static final int MASK_REBOOT_AFTER_CMD_EXE=32;
	
	
	//Field type
	public static final String UNSIGNED_LONG="UL";
	public static final String UNSIGNED_INT="UI";
	public static final String SIGNED_LONG="SL";
	public static final String SIGNED_INT="SI";
	public static final String STRING_OFFSET_TYPE ="STROFF";
	public static final String STRING_TYPE="STR";
	
	//Connection type
	public static final String IP_TYPE="IP";
	/**
	 * OFFLCOS and OFFLONH both begin with OFFL, so connection codes must be matched whole, not by
	 * prefix.
	 */
	public static final String AUTL_TYPE="AUTL";
	public static final String OFFL_TYPE="OFFL";
	public static final String OFFH_TYPE="OFFH";
	public static final String ONH_TYPE="ONH";
	public static final String COS_TYPE="COS";
	public static final String OFFLCOS_TYPE="OFFLCOS";
	public static final String OFFLONH_TYPE="OFFLONH";
	public static final String POTL_TYPE="POTL";
	public static final String ENU_TYPE="ENU";
	
	//Units of measurement
	public static final String UM_PER="%";
	public static final String UM_Hz="Hz";
	public static final String UM_Vdc="Vdc";
	public static final String UM_Bar="Bar";
	/**
	 * Holds only the degree sign, with no letter C after it.
	 */
	public static final String UM_CELSIUS="°";
	public static final String UM_Inductive="IND";
	public static final String UM_Capacitive="CAP";
	public static final String UM_V="V";
	public static final String UM_A="A";
	public static final String UM_W="W";
	public static final String UM_kW="kW";
	public static final String UM_KVA="kVA";
	public static final String UM_KVAR="kVAr";
	
	//Indicators
	public static final String INDICATOR_BAR="B";
	public static final String INDICATOR_GAUGE_HALFCIRCOLAR="G";
	public static final String INDICATOR_GAUGE_WITH_CENTRAL_ZERO="Z";
	public static final String INDICATOR_TEXT="T";
	public static final String INDICATOR_COUNTER="C";
	public static final String INDICATOR_SEVEN_SEGMENTS="S";
	public static final String INDICATOR_LABEL="L";
	public static final String INDICATOR_GAUGE_INDUCTIVE_CAPACITIVE="F";
	public static final String INDICATOR_GAUGE_CIRCOLAR="N";
	public static final String INDICATOR_ENUMERATOR="E";
	public static final String INDICATOR_HARMONICS="A";
	public static final String INDICATOR_CHART="H";
	public static final String INDICATOR_BAR_HORIZONTAL="R";
	/**
	 * B is a prefix of BO and BU, so indicator codes must be compared whole, not by their first
	 * character.
	 */
	public static final String INDICATOR_BOX="BO";
	public static final String INDICATOR_PANEL_BIG="PB";
	public static final String INDICATOR_PANEL_SMALL="PS";
	public static final String INDICATOR_BUTTON="BU";
	public static final String INDICATOR_IMAGE="IM";
	public static final String INDICATOR_LINE="LI";
	
	
	public static final int INDICATOR_STEPS=5;	//Indicator gradations
	
	
	
	//Wi-Fi options
	public static final String WIFI_LOVATO_INSIDE="Acmetron-Inside";
	public static final String WIFI_CX02="CX02";
	
	/**
	 * Outcome of a driver download: UNKNOWN carries -1 and the other results count up from 0, each
	 * keeping its code in value.
	 */
	public enum DOWNLOAD_DRIVER_RESULT 
	{ 
		UNKNOWN(-1), 
		SUCCESS(0),
		VERSION_UPDATED(1),
		NO_VERSION_SPECIFIED(2); 
		
		private int value; 
		
		DOWNLOAD_DRIVER_RESULT(int value){
			this.value=value;
		}
	}
}
