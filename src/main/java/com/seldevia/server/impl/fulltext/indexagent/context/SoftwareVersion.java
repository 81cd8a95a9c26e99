package com.seldevia.server.impl.fulltext.indexagent.context;

import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * A class that represents a versioned software product. The version is
 * represented by 4 fields that, when formatted into a string, are separated
 * by '.'.
 */

public class SoftwareVersion {
	// Constants ---------------------------------------------------------------

	/** Performs comparison down to the major version */
	public static final int COMPARISON_DEPTH_MAJOR = 0;

	/** Performs comparison down to the minor version */
	public static final int COMPARISON_DEPTH_MINOR = 1;

	/** Performs comparison down to the maintenance version */
	public static final int COMPARISON_DEPTH_MAINTENANCE = 2;

	/** Performs comparison down to the update (or patch) version */
	public static final int COMPARISON_DEPTH_UPDATE = 3;

	/** The default character used to separate version levels. */
	public static final String VERSION_DELIMITER = ".";

	// Public API --------------------------------------------------------------

	/**
	 * Constructor
	 */
	public SoftwareVersion() {
	}

	/**
	 * Constructor that splits the version argument on the default delimiter to
	 * instantialize.
	 */
	public SoftwareVersion(String formattedVersion) {
		// StringTokenizer skips empty tokens, and tokens past the fourth are dropped. For example,
		// "6..5" gives major 6 and minor 5, and "1.2.3.4.5" keeps 1, 2, 3 and 4. Levels with no
		// token stay null.
		StringTokenizer tokenizer = new StringTokenizer(formattedVersion, VERSION_DELIMITER);

		if (tokenizer.hasMoreTokens()) {
			m_major = (String) tokenizer.nextElement();

			if (tokenizer.hasMoreTokens()) {
				m_minor = (String) tokenizer.nextElement();

				if (tokenizer.hasMoreTokens()) {
					m_maintenance = (String) tokenizer.nextElement();

					if (tokenizer.hasMoreTokens()) {
						m_update = (String) tokenizer.nextElement();
					}
				}
			}
		}
	}

	/**
	 * Get the value for the major version component
	 * 
	 * @return the major value
	 */
	public String getMajor() {
		return m_major;
	}

	/**
	 * Set the value for the major component
	 * 
	 * @param major
	 *            the value to set
	 */
	public void setMajor(String major) {
		m_major = major;
	}

	/**
	 * Get the value for the minor version component
	 * 
	 * @return the minor value
	 */
	public String getMinor() {
		return m_minor;
	}

	/**
	 * Set the value for the minor component
	 * 
	 * @param minor
	 *            the value to set
	 */
	public void setMinor(String minor) {
		m_minor = minor;
	}

	/**
	 * Get the value for the maintenance version component
	 * 
	 * @return the maintenance value
	 */
	public String getMaintenance() {
		return m_maintenance;
	}

	/**
	 * Set the value for the maintenance component
	 * 
	 * @param maintenance
	 *            the value to set
	 */
	public void setMaintenance(String maintenance) {
		m_maintenance = maintenance;
	}

	/**
	 * Get the value for the update version component
	 * 
	 * @return the update value
	 */
	public String getUpdate() {
		return m_update;
	}

	/**
	 * Set the value for the update component
	 * 
	 * @param update
	 *            the value to set
	 */
	public void setUpdate(String update) {
		m_update = update;
	}

	/**
	 * Constructs a string representation of this instance's values delimited by
	 * '.' (dot) characters. Version values are not validated. Formatting stops
	 * at the first missing level, so these are possible:
	 * <ul>
	 * <li> major.minor.maintenance.update </li>
	 * <li> major.minor.maintenance </li>
	 * <li> major.minor </li>
	 * <li> major </li>
	 * </ul>
	 * 
	 * @return the formatted version, or null if there is no major version
	 */
	public String getFormatted() {
		// Levels are emitted only while each one is set, so an update without a maintenance value
		// is not shown. Major 6, minor 5 and update 2 format as "6.5".
		if (m_major == null) {
			return null;
		}
		if (m_minor == null) {
			return m_major;
		}
		if (m_maintenance == null) {
			return new StringBuffer(m_major).append(VERSION_DELIMITER).append(m_minor).toString();
		}
		if (m_update == null) {
			return new StringBuffer(m_major).append(VERSION_DELIMITER).append(m_minor).append(VERSION_DELIMITER)
					.append(m_maintenance).toString();
		} else {
			return new StringBuffer(m_major).append(VERSION_DELIMITER).append(m_minor).append(VERSION_DELIMITER)
					.append(m_maintenance).append(VERSION_DELIMITER).append(m_update).toString();
		}
	}

	/**
	 * Returns the same value as {@link #getFormatted()}.
	 * 
	 * @return the formatted version
	 */
	public String toString() {
		return getFormatted();
	}

	/**
	 * Compares this version to another version and returns an integer according
	 * to the comparison result.
	 * 
	 * <p>
	 * The comparison covers the full depth of the version.
	 * Functionally, this is the same as calling {@link
	 * #compareTo(SoftwareVersion, int)} with the depth argument set to
	 * {@link
	 * #COMPARISON_DEPTH_UPDATE}.
	 * </p>
	 * 
	 * @param otherVersion
	 *            the version to compare
	 * @return a negative number if this is less than the otherVersion, a
	 *         positive number if it is greater and 0 if the two are equal.
	 */
	public int compareTo(SoftwareVersion otherVersion) {
		return compareTo(otherVersion, COMPARISON_DEPTH_UPDATE);
	}

	/**
	 * Compares this version to another version and returns an integer according
	 * to the comparison result and the specified depth of comparison.
	 * 
	 * <p>
	 * The depth argument is one of the comparison depth attributes defined
	 * in this class, such as {@link #COMPARISON_DEPTH_MAINTENANCE}.
	 * </p>
	 * 
	 * @param otherVersion
	 *            the version to compare
	 * @return a negative number if this is less than the otherVersion, a
	 *         positive number if it is greater and 0 if the two are equal.
	 */
	public int compareTo(SoftwareVersion otherVersion, int comparisonDepth) {
		// Depth is tested with greater-than, so any value below COMPARISON_DEPTH_MINOR compares
		// only the major level. Any value of COMPARISON_DEPTH_UPDATE or above compares all four
		// levels.
		int returnValue = compareVersionLevel(m_major, otherVersion.getMajor());

		if (returnValue == 0 && comparisonDepth > COMPARISON_DEPTH_MAJOR) {
			returnValue = compareVersionLevel(m_minor, otherVersion.getMinor());

			if (returnValue == 0 && comparisonDepth > COMPARISON_DEPTH_MINOR) {
				returnValue = compareVersionLevel(m_maintenance, otherVersion.getMaintenance());

				if (returnValue == 0 && comparisonDepth > COMPARISON_DEPTH_MAINTENANCE) {
					returnValue = compareVersionLevel(m_update, otherVersion.getUpdate());
				}
			}
		}

		return returnValue;
	}

	/**
	 * Performs a standard compareTo on the two levels supplied. Alphanumeric
	 * levels are handled by first checking the numeric information and
	 * then the trailing information.
	 * 
	 * @param level1
	 *            the first level to compare
	 * @param level2
	 *            the second level to compare
	 * @return zero if the values are equal; a negative number if
	 *         level2 is larger than level1 and a positive number if level1 is
	 *         larger than level2.
	 */
	private int compareVersionLevel(String level1, String level2) {
		try {
			// Null or blank levels count as 0, so "6.5" and "6.5.0" compare equal at every depth.
			int val1 = ((level1 != null) && level1.trim().length() != 0) ? Integer.parseInt(level1) : 0;
			int val2 = ((level2 != null) && level2.trim().length() != 0) ? Integer.parseInt(level2) : 0;

			int tmp = val1 - val2;

			// Normalize
			if (tmp != 0) {
				// Numeric results are reduced to -1, 0 or 1. The alphanumeric path below returns
				// the raw String.compareTo value instead.
				tmp = ((tmp > 0) ? 1 : -1);
			}

			return tmp;
		}
		catch (NumberFormatException e) {
			// For a non-numeric level, the leading digits are compared numerically and then the
			// rest as plain strings. For "10a" against "9b", 10 beats 9 and the result is 1. For
			// "5a" against "5b", the digits tie and "a".compareTo("b") gives -1.
			level1 = (level1 == null) ? "" : level1;
			level2 = (level2 == null) ? "" : level2;

			// Seems to be alphanumeric at this level. Split off number portion
			int idx1 = 0;
			int cLength = level1.length();
			for (; idx1 < cLength; idx1++) {
				char tmp = level1.charAt(idx1);
				if (tmp < '0' || tmp > '9') {
					break;
				}
			}

			int idx2 = 0;
			cLength = level2.length();
			for (; idx2 < cLength; idx2++) {
				char tmp = level2.charAt(idx2);
				if (tmp < '0' || tmp > '9') {
					break;
				}
			}

			// The prefixes are empty or all digits, and an empty prefix counts as 0. So "a"
			// against "0b" compares 0 with 0, then "a" with "b".
			int result = compareDigits(level1.substring(0, idx1), level2.substring(0, idx2));
			if (result == 0) {
				result = level1.substring(idx1, level1.length()).compareTo(level2.substring(idx2, level2.length()));
			}

			return result;
		}

	}

	/**
	 * Compares two strings that are empty or all digits numerically, with an
	 * empty string counting as 0.
	 */
	private static int compareDigits(String digits1, String digits2) {
		BigInteger num1 = (digits1.length() == 0) ? BigInteger.ZERO : new BigInteger(digits1);
		BigInteger num2 = (digits2.length() == 0) ? BigInteger.ZERO : new BigInteger(digits2);
		return num1.compareTo(num2);
	}

	// Private Data ------------------------------------------------------------

	private String m_major = null;
	private String m_minor = null;
	private String m_maintenance = null;
	private String m_update = null;

}
