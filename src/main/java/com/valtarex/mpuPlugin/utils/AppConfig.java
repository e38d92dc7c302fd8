package com.valtarex.mpuPlugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class which reads the application config file into memory for quick data
 *  sets configuration data which's unlikely to change at runtime.
 */
public class AppConfig {
	/**
	 * Holds our configuration data
	 */
	static Properties props = new Properties();

	/**
	 * Static constructor which loads the data
	 */
	static {
		// Load the data from our app.cfg file
		InputStream is = null;
		// If reading fails or the file is missing, props keeps whatever was read so far, possibly
		// nothing, and every getter below falls back to its default.
		try {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/valtarex/mpuPlugin/utils/app.cfg");
			if (is != null) props.load(is);
		} catch (IOException ioe) {
			System.err.println("Error! Could NOT LOAD APPCONFIG DATA!");
			ioe.printStackTrace();
		} finally {
			// Any failure while closing is ignored, including a stream that was never opened.
			try { is.close(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Simple static method to get properties data
	 *
	 * @param key  Key of properties data being searched for
	 * @param dflt Default value being used
	 */
	public static String getString(String key, String dflt) {
		return props.getProperty(key, dflt);
	}

	/**
	 * Simple static method to get properties data back as a boolean
	 *
	 * @param key  Key of properties data being searched for
	 * @param dflt Default value being used
	 */
	public static boolean getBoolean(String key, boolean dflt) {
		try {
			// The value is trimmed and matched ignoring case. A missing key makes getProperty
			// return null and trim throw, which the catch turns into dflt.
			String str = props.getProperty(key, null).trim();
			if(str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("true") || str.equalsIgnoreCase("y") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("1")) {
				return true;
			} else if(str.equalsIgnoreCase("no") || str.equalsIgnoreCase("false") || str.equalsIgnoreCase("n") || str.equalsIgnoreCase("f") || str.equalsIgnoreCase("0")) {
				return false;
			}
		} catch(Exception e) {}
		// Unrecognised text such as "maybe" also yields dflt.
		return dflt;
	}

	/**
	 * Simple static method to get properties data back as a long
	 *
	 * @param key  Key of properties data being searched for
	 * @param dflt Default value being used
	 */
	public static long getLong(String key, long dflt) {
		try {
			// Nothing is trimmed here, so " 5", a missing key or text out of long range all yield
			// dflt.
			return Long.parseLong(props.getProperty(key, null));
		} catch(Exception e) {
			return dflt;
		}
	}

	/**
	 * Simple static method to get properties data back as a int
	 *
	 * @param key  Key of properties data being searched for
	 * @param dflt Default value being used
	 */
	public static int getInt(String key, int dflt) {
		try {
			// The same rules apply for int, so "3000000000" overflows and yields dflt.
			return Integer.parseInt(props.getProperty(key, null));
		} catch(Exception e) {
			return dflt;
		}
	}

}
