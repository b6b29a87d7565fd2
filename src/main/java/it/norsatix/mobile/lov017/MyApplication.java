package it.norsatix.mobile.lov017;

import android.app.Application;

import it.norsatix.mobile.lov017.driver.Model;
import it.norsatix.mobile.lov017.driver.Parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shared state for the whole process, held only in memory, so everything here is lost when the
 * process ends.
 */
public class MyApplication extends Application{
	
	//Debug
	private boolean isDebugEnabled=false;
	
	//Folders
	private String rootFolder;								//Root folder
	private String driverFolder;							//Folder that contains driver (".txt", ".dmd", ...)
	private String dataFolder;								//Data folder
	private String imagesFolder;							//Folder used as images (".bmp")
	private String tmpFolder;								//Folder used as temp ("Tmp")
	
	//Culture
	private String culture;
	
	//Connection	
	private boolean isConnectionAvailable;					//True if device has been connected
	
	//Is authenticated with a password
	private boolean isAuthenticated=false;
	
	//Device connection option
	private boolean isCX01Available;						//Next connection with CX01
	private boolean isRs232Available;						//Next connection with USB/RS232
	private boolean isLanAvailable;
	
	private Model model;																		//Model of the currently connection device
	
	private LinkedHashMap<String, Parameter> parameters;										//LinkedHashMap of Parameters
	
	//Event log
	private short eventLogPointer=-1;
	private short eventLogCounter=-1;
	private short eventLogNumber=-1;
	
	//Locking
	private boolean isBusy;																	//Indicates the activity is busy
	/**
	 * Starts true, so threads are closed on pause unless turned off.
	 */
	private boolean closeThreadsOnPause=true;												//Close the running threads after application has been paused
	
	//Passwords
	private boolean driverDevicePwdsAvailable=false;										//Device passwords are available from the driver
	private boolean devicePwdEnabled=false;													//Connected device has any password protection
	private boolean isUserAuthenticated;													//Connected device has been authenticated with user password
	private boolean isAdvAuthenticated;													//Connected device has been authenticated with advanced password
	private String deviceUserPassword=null;													//User password of the connected device
	private String deviceAdvPassword=null;													//Advanced password of the connected device 
	
	//LAN
	private ArrayList<String[]> lanDevices;													//Devices found on LAN

	//Debug
	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public void setDebugEnabled(boolean isDebugEnabled) {
		this.isDebugEnabled = isDebugEnabled;
	}
	
	//Root folder/Driver/Data
	public void setRootFolder(String rootFolder) {
		// The four subfolders are derived once, here; they stay null until this is called. For
		// example "/sdcard/X" gives "/sdcard/X/Driver", "/sdcard/X/Data", "/sdcard/X/Images" and
		// "/sdcard/X/Tmp".
		this.rootFolder=rootFolder;
		this.driverFolder=rootFolder+"/Driver";
		this.dataFolder=rootFolder+"/Data";
		this.imagesFolder=rootFolder+"/Images";
		this.tmpFolder=rootFolder+"/Tmp";
	}
	public String getRootFolder() {
		return rootFolder;
	}
	public String getDriverFolder() {
		return driverFolder;
	}
	public String getDataFolder() {
		return dataFolder;
	}
	public String getImagesFolder()
	{
		return imagesFolder;
	}
	public String getTmpFolder()
	{
		return tmpFolder;
	}
	
	//Model
	public Model getModel() {
		return model;
	}
	public void setModel(Model model) 
	{
		this.model = model;		
	}
	
	//Culture
	public String getCulture() {
		return culture;
	}
	public void setCulture(String culture) {
		this.culture = culture;
	}
	
	//Connection
	public boolean isConnectionAvailable() {
		return isConnectionAvailable;
	}
	public void setConnectionAvailable(boolean isConnectionAvailable) {
		this.isConnectionAvailable = isConnectionAvailable;
		// Any change of connection state, true or false, clears the stored device passwords and
		// flags, so passwords must be set after this call, not before.
		resetDeviceAccess();
	}
	
	//Parameters
	public LinkedHashMap<String, Parameter> getParameters() {
		// The stored map itself is returned, so changes made by a caller are seen by every other
		// user of this object.
		return parameters;
	}
	public void setParameters(LinkedHashMap<String, Parameter> parameters) {
		this.parameters = parameters;
	}
	
	//LAN Devices
	public ArrayList<String[]> getLanDevices() {
		// The stored list itself is returned, not a copy.
		return lanDevices;
	}
	public void setLanDevices(ArrayList<String[]> lanDevices) {
		this.lanDevices = lanDevices;
	}
	
	//Busy
	public boolean getIsBusy() {
		return isBusy;
	}
	public void setIsBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}
	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}


	public short getEventLogPointer() {
		return eventLogPointer;
	}
	public void setEventLogPointer(short eventLogPointer) {
		this.eventLogPointer = eventLogPointer;
	}
	public short getEventLogCounter() {
		return eventLogCounter;
	}
	public void setEventLogCounter(short eventLogCounter) {
		this.eventLogCounter = eventLogCounter;
	}
	public short getEventLogNumber() {
		return eventLogNumber;
	}
	public void setEventLogNumber(short eventLogNumber) {
		this.eventLogNumber = eventLogNumber;
	}

	//Thread management
	public boolean isCloseThreadsOnPause() {
		return closeThreadsOnPause;
	}
	public void setCloseThreadsOnPause(boolean closeThreadsOnPause) {
		this.closeThreadsOnPause = closeThreadsOnPause;
	}

	//Password
	public String getDeviceAdvPassword() {
		return deviceAdvPassword;
	}
	public void setDeviceAdvPassword(String deviceAdvPassword) 
	{
		this.deviceAdvPassword = deviceAdvPassword;
	}
	
	public boolean isDevicePwdEnabled() {
		return devicePwdEnabled;
	}
	public void setDevicePwdEnabled(boolean devicePwdEnabled) 
	{
		this.devicePwdEnabled = devicePwdEnabled;
	}

	public String getDeviceUserPassword() {
		return deviceUserPassword;
	}
	public void setDeviceUserPassword(String deviceUserPassword) 
	{
		this.deviceUserPassword = deviceUserPassword;
	}
	public boolean isUserAuthenticated() {
		return isUserAuthenticated;
	}
	public void setIsUserAuthenticated(boolean isUserAuthenticated) 
	{
		this.isUserAuthenticated = isUserAuthenticated;
	}

	public boolean isAdvAuthenticated() {
		return isAdvAuthenticated;
	}
	public void setIsAdvAuthenticated(boolean isAdvAuthenticated) 
	{
		this.isAdvAuthenticated = isAdvAuthenticated;
	}


	public boolean isDriverDevicePwdsAvailable() {
		return driverDevicePwdsAvailable;
	}
	public void setDriverDevicePwdsAvailable(boolean driverDevicePwdsAvailable) {
		this.driverDevicePwdsAvailable = driverDevicePwdsAvailable;
	}
	
	/**
	 * Only the password values and the two availability flags are cleared; isAuthenticated,
	 * isUserAuthenticated and isAdvAuthenticated keep their values and must be reset separately.
	 */
	public void resetDeviceAccess()
	{
		deviceAdvPassword=null;
		deviceUserPassword=null;
		devicePwdEnabled=false;
		driverDevicePwdsAvailable=false;
	}
	
	public boolean isCX01Available() {
		return isCX01Available;
	}
	public void setCX01Available(boolean isCX01Available) {
		this.isCX01Available = isCX01Available;
	}
	public boolean isRs232Available() {
		return isRs232Available;
	}
	public void setRs232Available(boolean isRs232Available) {
		this.isRs232Available = isRs232Available;
	}
	
	public boolean isLanAvailable() {
		return isLanAvailable;
	}
	public void setLanAvailable(boolean isLanAvailable) {
		this.isLanAvailable = isLanAvailable;
	}
}
