/*
 * A server method that checks out a feature license for a user through the client's license
 * manager. execute reads the user, domain, feature and version from the parameter map; each value
 * is a String array, and only its first element is used. When execute completes it returns 0,
 * because a DfException from the checkout is caught and dropped. main builds the same map from
 * -name value pairs on the command line.
 */
package com.seldevia.server.impl.method.license;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.license.ILicenseManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class GetLicense implements IDfMethod {

	public GetLicense() {
	}

	public int execute(Map parameters, PrintWriter writer) throws Exception {
		int status = SUCCESSFUL;

		// Get a handle to the license manager
		IDfClient client = DfClient.getInstance();
		ILicenseManager lmgr = client.getLicenseManager();

		// Get all the input parameters
		String user = ((String[]) parameters.get(USER_PARAMETER))[0];
		String domain = ((String[]) parameters.get(DOMAIN_PARAMETER))[0];
		String feature = ((String[]) parameters.get(FEATURE_PARAMETER))[0];
		String version = ((String[]) parameters.get(VERSION_PARAMETER))[0];

		// Checkout a feature through license manager
		try {
			lmgr.getLicense(feature, version, user, domain);
		} catch (DfException ignored) {
		}

		return status;
	}

	public static void main(String[] args) throws Exception {
		Map parameters = new HashMap();
		int idx = 0;

		// Tokens are read in pairs. A name without a leading dash is skipped together with the
		// value after it, and a final unpaired token is ignored. For example, "-user_name u1
		// -domain d1" gives user_name→[u1] and domain→[d1].
		while (idx + 1 < args.length) {
			if (args[idx].startsWith("-")) {
				String argName = args[idx].substring(1);
				String[] argValue = new String[1];
				argValue[0] = args[idx + 1];
				parameters.put(argName, argValue);
			}
			idx = idx + 2;
		}

		GetLicense getLicense = new GetLicense();
		// execute never uses the writer, so passing null is accepted here.
		getLicense.execute(parameters, null);
	}

	private static int SUCCESSFUL = 0;
	private static int UNSUCCESSFUL = 1;
	private static String USER_PARAMETER = "user_name";
	private static String DOMAIN_PARAMETER = "domain";
	private static String FEATURE_PARAMETER = "feature_name";
	private static String VERSION_PARAMETER = "feature_version";


}
