/*
 * Classifies the running JVM's os.name property into one of the fixed OS labels, reports
 * java.home, and builds an install.jnlp URL on the SignerFactory update site tagged with that
 * label.
 */
package es.bralera.signatura.impl;

import es.bralera.signatura.api.SignerFactory;

import java.net.URL;
import java.net.URLEncoder;

public class SigUtil {

	public static String OS_UNAVAILABLE = "No disponible";
	public static String OS_UNKNOWN = "Desconocido";
	public static String OS_WINDOWS = "windows";
	public static String OS_LINUX = "Linux";
	public static String OS_MAC = "Mac";

	/**
	 * matches() needs the whole name to match, so each pattern is a case-insensitive prefix
	 * followed by anything; "Windows 10" yields OS_WINDOWS.
	 */
	public static String OS_REGEXP_WINDOWS = "\\A(?i:win).*\\z";
	public static String OS_REGEXP_LINUX = "\\A(?i:linux).*\\z";
	public static String OS_REGEXP_MAC = "\\A(?i:mac).*\\z";

	public static String getCurrentOs() {
		String currentOsName = null;
		try {
			currentOsName = System.getProperty("os.name");
		} catch (Throwable t) {
			currentOsName = null;
			t.printStackTrace();
		}
		// A null, empty or unreadable property gives OS_UNAVAILABLE, and a name matching no prefix
		// falls through to OS_UNKNOWN.
		if (currentOsName == null || currentOsName.length() == 0) {
			return OS_UNAVAILABLE;
		} else {
			if (currentOsName != null) {
				if (currentOsName.matches(OS_REGEXP_WINDOWS))
					return OS_WINDOWS;
				if (currentOsName.matches(OS_REGEXP_LINUX))
					return OS_LINUX;
				if (currentOsName.matches(OS_REGEXP_MAC))
					return OS_MAC;
			}
		}
		return OS_UNKNOWN;
	}

	public static String getCurrentJVMPath() {
	    try {
	        return System.getProperty("java.home");
	    } catch (Throwable t) {
	        t.printStackTrace();
	        return null;
	    }
	}

	
	/**
	 * Returns null when the update site is null or empty, or when any step throws.
	 */
	public static URL getUpgradeUrl() {
		try {
			SignerFactory sf = new SignerFactory();
			String updateSite = sf.getUpdateSite();
			if (updateSite == null || updateSite.equals(""))
				return null;
			String installUrl = updateSite + "/install.jnlp";
			// For update site S on Linux this gives "S/install.jnlp?os=Linux".
			String surl = installUrl 
					+ "?os="+URLEncoder.encode(getCurrentOs(), "UTF-8");
			return new URL(surl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
