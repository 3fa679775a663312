package com.galvera.Galvera.device;

/**
 * One message to log, with the tag of its level and the stack frame of the caller.
 */
final class LogRecord {
	
	final LogTag logTag;
	
	final String message;
	
	/**
	 * The frame of the code that logged, not of the logging code.
	 */
	final StackTraceElement element;
	
	LogRecord(LogTag logTag, String message, StackTraceElement element) {
		this.logTag = logTag;
		this.message = message;
		this.element = element;
	}
}
