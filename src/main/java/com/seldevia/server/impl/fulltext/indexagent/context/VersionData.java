package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class contains several version information fields (Java, DFC, DMCL
 * and server) in addition to the product name and version.
 */

public class VersionData {

	/**
	 * The version fields are static, so each construction overwrites the values seen through every
	 * instance.
	 */
	public VersionData(IDfSessionManager sMgr, String docbase) throws IndexAgentException {

		s_javaVersion = System.getProperty(JAVA_VERSION);
		s_dfcVersion = new SoftwareVersion(DfClient.getDFCVersion());

		IDfSession session = null;

		try {
			// Server and DMCL values need a live session. Any DfException is rethrown as
			// IndexAgentException, and the session is still released.
			session = sMgr.newSession(docbase);
			s_serverVersion = new SoftwareVersion(session.getServerVersion());
			// Read from the server config attribute rather than from the session, and kept as an
			// unparsed string.
			s_serverVersionString = session.getServerConfig().getString("r_server_version");
			s_dmclVersion = new SoftwareVersion(session.getClientConfig().getString(DMCL_VERSION));
		} catch (DfException e) {
			throw IndexAgentException.makeUnexpectedDfExceptionException("Getting version information for server and dmcl",
					e);
		} finally {
			if (session != null) {
				sMgr.release(session);
			}
		}
	}

	/**
	 * Gets the name and version of the product being executed.
	 * 
	 * @return the formatted product name.
	 */
	public String getProductName() {
		// The bundle is read on every call. When the bundle or its Version key is missing, the
		// text ends in "Unknown".
		return PRODUCT_NAME + SPACE + readVersionFromResource();
	}

	/**
	 * Gets the Java version.
	 * 
	 * @return the formatted Java version.
	 */
	public String getJavaVersion() {
		return s_javaVersion;
	}

	/**
	 * Gets the server version as reported by the session.
	 * 
	 * @return the server version
	 */
	public SoftwareVersion getServerVersion() {
		return s_serverVersion;
	}

	/**
	 * Gets the full server version string, as stored in r_server_version of
	 * the server config.
	 * 
	 * @return the full docbase version string
	 */
	public String getServerVersionString() {
		return s_serverVersionString;
	}

	/**
	 * Gets the DFC version.
	 * 
	 * @return the DFC version
	 */
	public SoftwareVersion getDfcVersion() {
		return s_dfcVersion;
	}

	/**
	 * Gets the DMCL version, read from r_dmcl_version of the client config.
	 * 
	 * @return the DMCL version
	 */
	public SoftwareVersion getDmclVersion() {
		return s_dmclVersion;
	}

	private String readVersionFromResource() {
		ResourceBundle bundle;
		try {
			bundle = PropertyResourceBundle.getBundle(INDEX_AGENT_VERSION_PROPERTIES_FILE);

			// A missing Version key also throws MissingResourceException and ends in the same
			// fallback.
			return bundle.getString("Version");

		} catch (MissingResourceException e) {
			DfLogger.warn(this, "DM_INDEX_AGENT_VERSION_INFORMATION_LOOKUP", new String[] { "failure to locate :"
					+ INDEX_AGENT_VERSION_PROPERTIES_FILE }, null);
		}

		return "Unknown";
	}

	/** The product name (less version) */
	private static final String PRODUCT_NAME = "Documentum Index Agent";

	private static String s_javaVersion;

	private static String s_serverVersionString;

	private static SoftwareVersion s_serverVersion;

	private static SoftwareVersion s_dfcVersion;

	private static SoftwareVersion s_dmclVersion;

	/** Used to separate product and version items. */
	private static final String SPACE = " ";

	/**
	 * Constant that holds the key used to find the Java version string in the
	 * System properties.
	 */
	private static final String JAVA_VERSION = "java.version";

	/**
	 * Constant that holds the client config attribute that contains the DMCL
	 * version.
	 */
	private static final String DMCL_VERSION = "r_dmcl_version";

	/**
	 * Constant that holds the name of the resource bundle that contains the
	 * version.
	 */
	private static final String INDEX_AGENT_VERSION_PROPERTIES_FILE = "com.seldevia.server.impl.fulltext.indexagent.IndexAgentVersion";

}
