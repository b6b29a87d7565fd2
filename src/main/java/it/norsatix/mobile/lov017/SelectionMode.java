/*
 * Two int mode codes: 0 for create, 1 for open.
 */
package it.norsatix.mobile.lov017;

public class SelectionMode {
	public static final int MODE_CREATE   = 0;
	public static final int MODE_OPEN     = 1;
}
