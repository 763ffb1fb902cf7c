/*
 * Logs through android.util.Log at four levels and passes each message to writeToFile, which
 * returns at once while no log directory is set. init stores the log directory, a context and the
 * expiry days that getExpiredDays returns.
 */
package com.jalrarex.common;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

	private static String sLogDir= null;	
	private static Context sGlobalContext= null;	
	/**
	 * Three until init sets another value.
	 */
	private static int EXPIRED_DAYS	= 3;	
	protected static int getExpiredDays(){	
		return EXPIRED_DAYS	;	
	}	
	public static void init(Context context, String logDir, int expiredDays){	
		sGlobalContext= context;	
		sLogDir= logDir;	
		EXPIRED_DAYS = expiredDays;	
	}	
	public static void i(String tag, String msg){	
		Log.i(tag, msg);	
		writeToFile(LEVEL.INF, tag, msg);	
	}	
	public static void d(String tag, String msg){	
		Log.d(tag, msg);	
		writeToFile(LEVEL.DBG, tag, msg);	
	}	
	public static void w(String tag, String msg){	
		Log.w(tag, msg);	
		writeToFile(LEVEL.WAR, tag, msg);	
	}	
	public static void e(String tag, String msg){	
		Log.e(tag, msg);	
		writeToFile(LEVEL.ERR, tag, msg);	
	}	
	private static void writeToFile(LEVEL lv, String tag, String msg){	
		if(null== sLogDir|| sLogDir.isEmpty()){
			return;	
		}
	}
	private enum LEVEL {	
		INF, DBG, WAR, ERR	
	}	
	static public String getPath(){	
		// Appends the current date as yyyy-MM-dd plus ".txt" directly to sLogDir, so the directory
		// string needs its own trailing separator.
		return sLogDir+new SimpleDateFormat("yyyy-MM-dd").format(new Date())+".txt";	
	}	
	private static LogInfo m_li = null;	
	private static String format(String level, String tag, String text){	
		String li = "";	
		// One LogInfo is created lazily and reused, with its fields overwritten on each call. If
		// building the line throws, the empty string is returned.
		if(null== m_li){	
			m_li = new LogInfo();	
		}	
		try {	
			li = 
					m_li.setLevel(level)	
			.setTag(tag)	
			.setText(text)	
			.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aaa").format(new Date()))	
			.toString();	
		} catch (Exception e) {	
			e.printStackTrace();	
		}	
		return li;	
	}	
}
