package com.quataro;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped status, error and debug lines. An error that is a
 * Throwable also gets its stack trace.
 */
public class Log {

	private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public static void status(Object o)
	{
		write(System.out, "STATUS", o);
	}

	public static void error(Object o)
	{
		write(System.err, "ERROR", o);
		if(o instanceof Throwable)
			((Throwable)o).printStackTrace();
	}

	public static void debug(Object o)
	{
		write(System.out, "DEBUG", o);
	}

	private static synchronized void write(PrintStream ps, String level, Object o)
	{
		ps.println(sdf.format(new Date())+" "+level+" "+o);
	}
}
