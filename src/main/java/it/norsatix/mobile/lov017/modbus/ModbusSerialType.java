package it.norsatix.mobile.lov017.modbus;

/**
 * These values are the modbus mode passed to the master constructors, which map 0 and 1 to
 * connection_type.
 */
public class ModbusSerialType {

	/**
	      * Modbus RTU (Remote Terminal Unit) is a compact, binary representation of the data, 
	      * and Modbus ASCII (American Standard Code for Information Interchange) is a more verbose, ASCII representation
	      */

	public static final int RTU = 0;
	public static final int ASCII = 1;

}
