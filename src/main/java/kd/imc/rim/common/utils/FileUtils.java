package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {
	/**
	 * Whether the file's extension, in any case, is one of types.
	 */
	public static boolean checkFileType(String fileName, String... types) {
		String extension = StringUtils.substringAfterLast(fileName, ".");
		for (String type : types) {
			if (type.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isExcel(String fileName) {
		return checkFileType(fileName, "xls", "xlsx");
	}
}
