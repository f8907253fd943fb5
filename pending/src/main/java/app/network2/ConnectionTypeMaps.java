/*
 * Builds, once when the class is initialised, arrays that turn enum ordinals into case numbers
 * starting at 1, so a switch can branch on the array value. Each entry is set in its own try
 * block, so a constant missing at run time leaves only that entry at the default 0, which matches
 * no case.
 */
package app.network2;

import connection.ConnectionType;

/**
 * Maps enum constants to the case numbers used when switching over them.
 */
public abstract class ConnectionTypeMaps {
	/**
	 * Indexed by ConnectionType ordinal: for example, ordinal 4 gives case 2, and any ordinal not
	 * set below gives 0.
	 */
	public static final int[] $SwitchMap$connection$ConnectionType;

	static {
		// Indices are the ordinals of the ConnectionType constants; WIFI is only read to load the enum.
		int[] indices = new int[ConnectionType.values().length];
		try {
			indices[1] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			ConnectionType type = ConnectionType.WIFI;
			indices[4] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			ConnectionType type = ConnectionType.WIFI;
			indices[0] = 3;
		} catch (NoSuchFieldError ignored) {}
		try {
			ConnectionType type = ConnectionType.WIFI;
			indices[6] = 4;
		} catch (NoSuchFieldError ignored) {}
		try {
			ConnectionType type = ConnectionType.WIFI;
			indices[2] = 5;
		} catch (NoSuchFieldError ignored) {}
		try {
			ConnectionType type = ConnectionType.WIFI;
			indices[5] = 6;
		} catch (NoSuchFieldError ignored) {}
		try {
			ConnectionType type = ConnectionType.WIFI;
			indices[3] = 7;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$connection$ConnectionType = indices;
		// Sized from ConnectionState itself, so each ordinal looked up here is in range; states
		// not listed keep 0.
		int[] stateIndices = new int[ConnectionState.values().length];
		try {
			stateIndices[ConnectionState.THIRD.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.SEVENTH.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.EIGHTH.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.NINTH.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.TENTH.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.ELEVENTH.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.TWELFTH.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {}
		try {
			stateIndices[ConnectionState.THIRTEENTH.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {}
	}
}
