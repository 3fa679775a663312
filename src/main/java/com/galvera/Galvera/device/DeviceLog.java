/*
 * Public log methods replace null or empty messages with a fixed notice and pass the message to
 * log with a level. log checks the master flag, then that level's flag, finds the caller on the
 * current stack, and calls the android.util.Log method named in that level's LogTag through
 * reflection.
 */
package com.galvera.Galvera.device;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Writes to android.util.Log under the tag "Galvera". Each line is prefixed with the calling
 * class, method and line number.
 */
public class DeviceLog {
	
	public enum LogLevel {
		INFO,
		DEBUG,
		WARNING,
		ERROR
	}
	
	/**
	 * enabled overrides the per-level flags: when it is false, nothing is logged at any level.
	 */
	public static boolean enabled = true;
	public static boolean errorEnabled = true;
	public static boolean warningEnabled = true;
	public static boolean debugEnabled = true;
	public static boolean infoEnabled = true;
	
	private static HashMap<LogLevel, LogTag> levelTags = null;
	
	
	static {
		if (levelTags==null) {
			levelTags = new HashMap<LogLevel, LogTag>();
			// The letters are names of android.util.Log methods (i, d, w, e), which log looks up
			// with a (String, String) signature.
			levelTags.put(LogLevel.INFO, new LogTag(LogLevel.INFO,"Galvera","i"));
			levelTags.put(LogLevel.DEBUG, new LogTag(LogLevel.DEBUG,"Galvera","d"));
			levelTags.put(LogLevel.WARNING, new LogTag(LogLevel.WARNING,"Galvera","w"));
			levelTags.put(LogLevel.ERROR, new LogTag(LogLevel.ERROR,"Galvera","e"));
		}
	}

	private static void log(LogLevel lvl, String str) {
		boolean loggable = enabled;
		if (loggable) {
			switch (lvl) {
			case INFO:
				loggable = infoEnabled;
				break;
			case DEBUG:
				loggable = debugEnabled;
				break;
			case WARNING:
				loggable = warningEnabled;
				break;
			case ERROR:
				loggable = errorEnabled;
				break;
			}
		}
		
		if (!loggable) return;
		
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		
		LogRecord logRecord = null;
		
		LogTag logTag = levelTags.get(lvl);
		if (logTag != null) {
			// find the first caller frame after the DeviceLog frames
			boolean logFound = false;
			int i = 0;
			while(i < elements.length) {
				StackTraceElement element = elements[i];
				if (element.getClassName().equals(DeviceLog.class.getName())) {
					logFound = true;
				}
				if (!element.getClassName().equals(DeviceLog.class.getName()) && logFound) {
					break;
				}
				i++;
			}
			StackTraceElement caller = i < elements.length ? elements[i] : null;
			if (caller != null) {
				logRecord = new LogRecord(logTag, str,caller);
			}
		}
		
		if (logRecord != null && logRecord.logTag != null) {
			Method logMethod = null;
			try {
				// Reflection failures here and in invoke below are swallowed silently.
				logMethod = Log.class.getMethod(logRecord.logTag.methodName, String.class, String.class);
			} catch (Exception e) {
			}
			
			if (logMethod != null) {
				try {	
					String tag = logRecord.logTag.tag;
					String className = "UnknownClass";
					String methodName = "unknownMethod";
					int lineNum = -1;
					if (logRecord.element != null) {
						className = logRecord.element.getClassName();
						methodName = logRecord.element.getMethodName();
						lineNum = logRecord.element.getLineNumber();
						
					}
					String extra = "";
					if (logRecord.message != null && logRecord.message.length() > 0) {
						extra = " :: "+logRecord.message;
					}
					// Produces, for example,
					// "com.galvera.Galvera.config.AuthConfig.isConfigValid() (line:N) :: Galvera
					// clientId not set or invalid" under the tag Galvera.
					logMethod.invoke(null, tag, className+"."+methodName+"()"+" (line:"+lineNum+")"+extra);
				} catch (Exception e) {
				}
			}
		}	
	}
	
	public static void logInfo(String str) {
		log(LogLevel.INFO, nonEmptyMessage(str));
	}
	
	public static void logWarning(String str) {
		log(LogLevel.WARNING, nonEmptyMessage(str));
	}
	
	public static void logError(String str) {
		log(LogLevel.ERROR, nonEmptyMessage(str));
	}
	
	/**
	 * Keeps every message non-empty, so the " :: " part is always added for calls made through the
	 * public methods.
	 */
	private static String nonEmptyMessage(String str) { 
		if (str == null || str.length() == 0) {
			str = "DO NOT USE EMPTY MESSAGES, use GalveraDeviceLog.entered() instead"; 
		}
		return str;
	}

	
}
