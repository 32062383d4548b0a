package kd.bos.dataentity.utils;

/**
 * Stands in for the platform's StringUtils.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
