/*
 * Debug logging helpers that write every message under one fixed tag. Each message is prefixed
 * with the current thread's name, and a throwable's formatted stack trace is appended on a new
 * line when one is given. LOG_OUT is a compile-time constant, so setting it to false silences all
 * output. The no-argument ntImp() and invoked() find and log their caller's stack frame.
 */
package wsd.common.base.uti;

import android.util.Log;

public class MyDebug
{

	private static final boolean	LOG_OUT		= true;

	private static final String		LOG_TAG		= "XXX";

	public static void ntImp()
	{
		String strRes = "";
		StackTraceElement[] stackElements = new Throwable().getStackTrace();
		if (stackElements != null)
		{
			// Element 0 is this method, so element 1 is whoever called ntImp(); its toString gives
			// class, method, file and line, for example "a.B.run(B.java:42)".
			strRes += stackElements[1];
		}
		ntImp(strRes);
	}

	public static void ntImp(String funName)
	{
		// Routed through d(), so these messages appear at debug level and obey LOG_OUT.
		d(funName + " Not Implemented");
	}

	public static void invoked()
	{
		String strRes = "";
		StackTraceElement[] stackElements = new Throwable().getStackTrace();
		if (stackElements != null)
		{
			// Same caller lookup as ntImp(): index 1 skips the frame of invoked() itself.
			strRes += stackElements[1];
		}
		invoked(strRes);
	}

	public static void invoked(String funName)
	{
		d(funName + " Invoked");
	}

	public static void v(String log)
	{
		if (LOG_OUT)
		{
			Log.v(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log);
		}
	}

	public static void d(String log)
	{
		if (LOG_OUT)
		{
			Log.d(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log);
		}
	}

	public static void i(String log)
	{
		if (LOG_OUT)
		{
			Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log);
		}
	}

	public static void i(String log, Throwable tr)
	{
		if (LOG_OUT)
		{
			Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log + '\n' + Log.getStackTraceString(tr));
		}
	}

	public static void w(String log)
	{
		if (LOG_OUT)
		{
			Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log);
		}
	}

	public static void w(String log, Throwable tr)
	{
		if (LOG_OUT)
		{
			Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log + '\n' + Log.getStackTraceString(tr));
		}
	}

	public static void e(String log)
	{
		if (LOG_OUT)
		{
			Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log);
		}
	}

	public static void e(String log, Throwable tr)
	{
		if (LOG_OUT)
		{
			Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName() + "}:" + log + '\n' + Log.getStackTraceString(tr));
		}
	}
}
