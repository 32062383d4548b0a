package kd.imc.rim.common.utils;

public class RimConfigUtils {
	/**
	 * The integer system property "form.key", else defaultValue.
	 */
	public static int getPageSizeFromConfig(int defaultValue, String form, String key) {
		return Integer.getInteger(form + "." + key, defaultValue);
	}
}
