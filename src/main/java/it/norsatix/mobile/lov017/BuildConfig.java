package it.norsatix.mobile.lov017;

public final class BuildConfig {
	public static final String APPLICATION_ID = "it.norsatix.mobile.lov017";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final long TIMESTAMP = 1631259906556L;
	public static final int VERSION_CODE = 37;
	public static final String VERSION_NAME = "1.91";
}
