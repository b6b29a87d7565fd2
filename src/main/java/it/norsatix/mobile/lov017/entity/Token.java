/*
 * Holds one request or event as a type from the enum plus optional payload fields, and only some
 * types fill them. The web client builds tokens from page links, sets text fields from URL parts
 * and posts them as message objects to the UI thread handler. Every field is a plain mutable slot
 * with no checks. Unset references stay null, flags stay false and the interval keeps its constant
 * default.
 */
package it.norsatix.mobile.lov017.entity;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.driver.Command;
import it.norsatix.mobile.lov017.driver.Measure;
import it.norsatix.mobile.lov017.driver.Model;
import it.norsatix.mobile.lov017.driver.Parameter;

import java.util.Date;
import java.util.LinkedHashMap;

public class Token {

	/**
	 * Kinds of token. URL names need not match enum names: the web client maps
	 * PARAMETERS_FILE_IMPORT to IMPORT_FILE_PARAMETERS and PARAMETERS_FILE_SAVE to
	 * SAVE_FILE_PARAMETERS.
	 */
	public enum TOKEN_TYPE {
		START, 
		SHOW_DEVICE_DETAILS, LOAD_DEVICE_DETAILS, DISABLE_DEBUG_WINDOW,
		DOWNLOAD_DRIVERS,
		ENABLE_DEBUG_WINDOW, LOAD_ALARMS_PAGE, LOAD_COMMANDS_PAGE, LOAD_EVENTLOG_PAGE, LOAD_HOME_PAGE,
		LOAD_LOGIN_PAGE, LOAD_MESSAGE_PAGE, lOAD_MONITORING_PAGE, LOAD_PARAMETERS_PAGE ,LOAD_LAN_DEVICES_PAGE, LOAD_INFO_PAGE,
		LOAD_WAIT_PAGE,
		PASSWORD_SAVED,
		SHARE,
		WIFI_INTERNET, WIFI_CX02, CX_COM_UPDATE, USB_CX01, USB_RS232, WIFI_UNAVAILABLE, WIFI_SIGNAL_STRENGTH,
		MENU_CLICK, SUBMENU_CLICK, MEASURE_CLICK, 
		PARAMETER_CLICK, READ_PARAMETERS,READ_PASSWORDS, SEND_PARAMETERS,SEND_PARAMETERS_ALL,SENT_PARAMETERS,SENT_PARAMETERS_ALL, SAVE_VALUE, SAVE_FILE_PARAMETERS, IMPORT_FILE_PARAMETERS, 
		SEND_COMMAND, SEND_DEVICE,
		UPDATE_DEVICES,
		EVENT_LOG_LOAD_MORE,EVENT_LOG_SAVE, EVENT_LOG_RESET, EVENT_LOG_READ_DONE,
		MEASURE_READ_DONE,
		STOP, DISCONNECT_DEVICE, KEEP_ALIVE,
		WIFI_SCAN_RESULT_AVAILABLE,
		LOG_DEBUG
	};
	
	/**
	 * Raw byte payloads, one inner array per message; null until set.
	 */
	private byte[][] messages = null;
	private TOKEN_TYPE tokenType = null;
	private boolean autoRefresh = false;
	/**
	 * General flag whose meaning depends on the token type.
	 */
	private boolean bool = false;
	/**
	 * The web client stores the first URL argument here, decoded for SAVE_VALUE and raw for the
	 * other types.
	 */
	private String text = null;
	/**
	 * The web client stores the decoded second URL argument here for MENU_CLICK, SUBMENU_CLICK and
	 * SAVE_VALUE.
	 */
	private String text2 = null;
	/**
	 * Keeps Constants.TOKEN_NO_INTERVAL unless the two-argument constructor or setInterval
	 * replaces it.
	 */
	private int interval = Constants.TOKEN_NO_INTERVAL;
	private Model model = null;
	private Command command = null;
	/**
	 * LinkedHashMap keeps entries in insertion order, so iterating gives them back in the order
	 * they were put.
	 */
	private LinkedHashMap<String, Parameter> parameters = null;
	private LinkedHashMap<Integer, Measure> measures = null;
	/**
	 * Null until someone calls setLastExecutionTime.
	 */
	private Date lastExecutionTime;
	
	public Token(TOKEN_TYPE tokenType) {
		this.setTokenType(tokenType);
	}
	
	/**
	 * Same as the one-argument constructor, but also replaces the default interval.
	 */
	public Token(TOKEN_TYPE tokenType, int interval) {
		this.setTokenType(tokenType);
		this.setInterval(interval);
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show up in this token.
	 */
	public byte[][] getMessages() {
		return messages;
	}
	
	public void setMessages(byte[][] messages) {
		this.messages = messages;
	}
	
	public TOKEN_TYPE getTokenType() {
		return tokenType;
	}
	
	public void setTokenType(TOKEN_TYPE tokenType) {
		this.tokenType = tokenType;
	}
	
	public boolean isBool() {
		return bool;
	}
	
	public void setBool(boolean bool) {
		this.bool = bool;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public int getInterval() {
		return interval;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public Model getModel() {
		return model;
	}
	
	public void setModel(Model model) {
		this.model = model;
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	/**
	 * Returns the stored map itself; changes made through it affect this token.
	 */
	public LinkedHashMap<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(LinkedHashMap<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public LinkedHashMap<Integer, Measure> getMeasures() {
		return measures;
	}

	public void setMeasures(LinkedHashMap<Integer, Measure> measures) {
		this.measures = measures;
	}
	
	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}
	
	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
	
	public boolean isAutoRefresh() {
		return autoRefresh;
	}
	
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	
}
