/*
 * A command-line tool that logs in to a docbase, reads every row of the usage log, and prints the
 * rows to standard output as CSV under a header row. main checks for three arguments before it
 * calls exportUsageLog. That method opens the session, runs the query, and passes each of the five
 * columns through toCSV before joining them with commas.
 */
package com.seldevia.server.impl.method.license;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

public class ExportUsageLog {

	private static final char LF = '\n' ;
	private static final char CR = '\r' ;
	private static final char QUOTE = '\"' ;
	private static final char COMMA = ',' ;
	private static final char SPACE = ' ' ;
	private static final char TAB = '\t' ;

	/**
	 * Quotes a field when it is empty, starts with a space or tab, or contains a quote, comma, CR
	 * or LF, so CSV readers keep it as one intact value. For example, a,b becomes "a,b".
	 */
	private String toCSV(String s) {
		StringBuffer result = new StringBuffer() ;

		boolean mustQuote = s == null ||
			s.length() == 0 ||
		     s.charAt(0) == SPACE ||
		     s.charAt(0) == TAB ||
			s.indexOf(QUOTE) > -1 ||
			s.indexOf(LF) > -1 ||
			s.indexOf(CR) > -1  ||
			s.indexOf(COMMA) > -1 ;

		if (mustQuote) result.append(QUOTE) ;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i) ;
			// Embedded quotes are doubled whether or not the field is quoted; for example, a"b
			// becomes "a""b".
			if (c == QUOTE) {
				result.append(QUOTE) ;
			}
			result.append(c) ;
		}
		if (mustQuote) result.append(QUOTE) ;
		return result.toString() ;
	}

	/**
	 * The arguments are positional: args[0] is the docbase, args[1] the user, and args[2] the
	 * password.
	 */
	public void exportUsageLog(String args[]) throws Exception {
		IDfClient client = DfClient.getLocalClient();
		IDfLoginInfo li = new DfLoginInfo();
		li.setUser(args[1]);
		li.setPassword(args[2]);
		IDfSession sess = client.newSession(args[0], li);

		String queryStr = "select feature_name, feature_version, " +
				"user_login_name, first_use, latest_use " +
				"from dm_dbo.dm_usage_log";

		DfQuery query = new DfQuery() ;
		query.setDQL(queryStr) ;
		IDfCollection objects = query.execute(sess, 4);

		// The header's column order must match the order in which the fields are appended below.
		System.out.println("feature_name,feature_version,user_login_name,first_use,latest_use");
		while ( objects.next()) {
			StringBuffer result = new StringBuffer() ;
			result.append(toCSV(objects.getString("feature_name"))) ;
			result.append(",");
			result.append(toCSV(objects.getString("feature_version"))) ;
			result.append(",");
			result.append(toCSV(objects.getString("user_login_name"))) ;
			result.append(",");
			result.append(toCSV(objects.getString("first_use"))) ;
			result.append(",");
			result.append(toCSV(objects.getString("latest_use"))) ;
			System.out.println(result.toString()) ;
		}

	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: ExportUsageLog <docbase> <user> <password>");
			return ;
		}
		try {
			ExportUsageLog usageLogExporter = new ExportUsageLog();
			usageLogExporter.exportUsageLog(args);
		}
		catch (DfException dfe) {
			System.out.println("\nError: " + dfe.toString());
		}
	}
}
