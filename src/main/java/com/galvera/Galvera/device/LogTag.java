package com.galvera.Galvera.device;

/**
 * The android.util.Log tag and the name of the Log method ("i", "d", "w", "e") used for one log
 * level.
 */
final class LogTag {
	
	final DeviceLog.LogLevel level;
	
	final String tag;
	
	final String methodName;
	
	LogTag(DeviceLog.LogLevel level, String tag, String methodName) {
		this.level = level;
		this.tag = tag;
		this.methodName = methodName;
	}
}
