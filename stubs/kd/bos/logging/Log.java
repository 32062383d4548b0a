package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stands in for the platform's Log, handing on to slf4j.
 */
public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void info(String format, Object... args) {
		logger.info(format, args);
	}
}
