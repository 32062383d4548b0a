package kd.bos.dataentity.resource;

/**
 * Stands in for the platform's ResManager: no translations, the text itself.
 */
public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
