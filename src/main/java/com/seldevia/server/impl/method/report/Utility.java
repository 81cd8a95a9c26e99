/*
 * Helpers for the report writers: the seconds between two repository times, and copying a text
 * file into a PrintWriter line by line.
 */
package com.seldevia.server.impl.method.report;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Date;

public class Utility {
	public static final String DATE_PATTERN = "yyyy/mm/dd hh:mi:ss";

	/**
	 * Whole seconds from start to end, truncated, and negative if end is earlier; null arguments
	 * or null dates throw.
	 */
	public static long timeDiff(IDfTime start, IDfTime end) throws DfException {
		if ((start == null) || (end == null))
			throw new DfException("Invalidate argument");
		if ((start.compareTo(DfTime.DF_NULLDATE) == 0)
				|| (end.compareTo(DfTime.DF_NULLDATE) == 0)) {
			throw new DfException("Invalidate argument");
		}
		Date d1 = start.getDate();
		Date d2 = end.getDate();
		if ((d1 == null) || (d2 == null)) {
			throw new DfException("Invalidate argument");
		}
		
		return (d2.getTime() - d1.getTime()) / 1000L; 
	}

	public static void copy(String from, PrintWriter to) throws Exception {
		copy(new File(from), to);
	}

	/**
	 * Each line is written with println, so line endings follow the writer. FileReader uses the
	 * platform default charset. Only the reader is closed; the writer is neither flushed nor
	 * closed.
	 */
	private static void copy(File from, PrintWriter to) throws Exception {
		String line = null;
		BufferedReader br = new BufferedReader(new FileReader(from));
		try {
			while ((line = br.readLine()) != null) {
				to.println(line);
			}
		} finally {
			br.close();
		}
	}
}
