/*
 * Numbers the four Modbus data tables: discrete inputs 0, coils 1, input registers 2, holding
 * registers 3.
 */
package it.norsatix.mobile.lov017.modbus;

public class ModbusDBTables {
    public static final int COIL_REGISTERS = 1;
    public static final int DISCRETE_INPUTS_REGISTERS = 0;
    public static final int HOLDING_REGISTERS = 3;
    public static final int INPUT_REGISTERS = 2;
}
