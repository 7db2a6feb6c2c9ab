package com.tencent.xinge.common;

import android.util.Log;

/**
 * Two gates. The short methods (i, v, w, e, d) log only when debugEnable is set. The long ones
 * check only logLevel.
 */
public final class Logger {
	private static String tag = "XPush";
	private static boolean debugEnable = false;
	private static int logLevel = Log.VERBOSE;
	
	
	public static boolean isDebugEnable() {
		return debugEnable;
	}

	public static void setDebugEnable(boolean debugEnable) {
		Logger.debugEnable = debugEnable;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int logLevel) {
		Logger.logLevel = logLevel;
	}

	public Logger() {
		
	}
	
	/**
	 * The tag is static, so constructing any instance changes the tag for all logging.
	 */
	public Logger(String tag) {
		Logger.tag = tag;
	}

	public static void setTag(String tag) {
		Logger.tag = tag;
	}

	/**
	 * Walks the stack to the first frame outside Thread and Logger, the actual caller, and
	 * prefixes its thread, file and line. Returns null if no such frame is found.
	 */
	private static String getLoggerClassInfo() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace != null) {
			for (StackTraceElement st : stackTrace) {
				if (!st.isNativeMethod()
						&& !st.getClassName()
								.equals(Thread.class.getName())
						&& !st.getClassName().equals(Logger.class.getName())) {
					return "[" + Thread.currentThread().getName() + "(" + Thread.currentThread().getId()
							+ "): " + st.getFileName() + ":" + st.getLineNumber()
							+ "]";
				}
			}
		}
		return null;
	}

	/**
	 * Prints a message at INFO level.
	 * 
	 * @param msg the message to log
	 */
	public static void info(Object msg) {
		// A null msg throws here when no caller info is found.
		if(logLevel <= Log.INFO) {
			String name = getLoggerClassInfo();
	        msg =  (name == null ? msg.toString() : name + " - " + msg);
			Log.i(tag, (String)msg);
		}		
	}
	/**
	 * Prints a message at INFO level.
	 * 
	 * @param msg the message to log
	 */
	public static void i(Object msg) {
		if(isDebugEnable())
			info(msg);
	}
	
	/**
	 * Prints a message at VERBOSE level.
	 * 
	 * @param msg the message to log
	 */
	public static void verbose(Object msg) {
		if(logLevel <= Log.VERBOSE) {
			String name = getLoggerClassInfo();
	        msg =  (name == null ? msg.toString() : name + " - " + msg);
			Log.v(tag, (String)msg);
		}		
	}
	/**
	 * Prints a message at VERBOSE level.
	 * 
	 * @param msg the message to log
	 */
	public static void v(Object msg) {
		if(isDebugEnable())
			verbose(msg);
	}		

	/**
	 * Prints a message at WARN level.
	 * 
	 * @param msg the message to log
	 */
	public static void warn(Object msg) {
		if(logLevel <= Log.WARN) {
			String name = getLoggerClassInfo();
	        msg =  (name == null ? msg.toString() : name + " - " + msg);
			Log.w(tag, (String)msg);
		}		
	}
	
	/**
	 * Prints a message at WARN level.
	 * 
	 * @param msg the message to log
	 */
	public static void w(Object msg) {
		if(isDebugEnable())
			warn(msg);
	}
	
	/**
	 * Prints a message at ERROR level.
	 * 
	 * @param msg the message to log
	 */
	public static void error(Object msg) {
		if(logLevel <= Log.ERROR) {
			String name = getLoggerClassInfo();
	        msg =  (name == null ? msg.toString() : name + " - " + msg);
			Log.e(tag, (String)msg);
		}		
	}
	
	/**
	 * Prints an exception at ERROR level.
	 * 
	 * @param ex the exception (throwable) to log
	 */
	public static void error(Throwable ex) {
		// Logs the full stack trace with an empty message and no caller prefix.
		if(logLevel <= Log.ERROR) {
			Log.e(tag, "", ex);
		}		
	}
	
	/**
	 * Prints a message at ERROR level.
	 * 
	 * @param msg the message to log
	 */
	public static void e(Object msg) {
		if(isDebugEnable())
			error(msg);
	}
	
	/**
	 * Prints an exception at ERROR level.
	 * 
	 * @param ex the exception (throwable) to log
	 */
	public static void e(Throwable ex) {
		if(isDebugEnable())
			error(ex);
	}

	/**
	 * Prints a message at DEBUG level.
	 * 
	 * @param msg the message to log
	 */
	public static void debug(Object msg) {
		if(logLevel <= Log.DEBUG) {
			String name = getLoggerClassInfo();
	        msg =  (name == null ? msg.toString() : name + " - " + msg);
			Log.d(tag, (String)msg);
		}		
	}
	
	/**
	 * Prints a message at DEBUG level.
	 * 
	 * @param msg the message accompanying the exception
	 * @param e the exception to log
	 */
	public static void debug(Object msg, Exception e) {
		if(logLevel <= Log.DEBUG) {
			String name = getLoggerClassInfo();
	        msg =  (name == null ? msg.toString() : name + " - " + msg);
			Log.d(tag, (String)msg, e);
		}
	}
	
	/**
	 * Prints a message at DEBUG level.
	 * 
	 * @param msg the message to log
	 */
	public static void d(Object msg) {
		if(isDebugEnable())
			debug(msg);
	}
}
