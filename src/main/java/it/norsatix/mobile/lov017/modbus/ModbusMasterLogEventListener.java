/*
 * Callback that receives each text line the Modbus master logs.
 */
package it.norsatix.mobile.lov017.modbus;

import java.util.EventListener;

public interface ModbusMasterLogEventListener extends EventListener {
    void log(String s);
}
