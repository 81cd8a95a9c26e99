package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.task.AbstractTask;
import com.seldevia.tcf.task.filter.ContentFilter;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;
import com.seldevia.tcf.util.Version;

/**
 * Base class for lifecycle actions. Every hook is a no-op, so subclasses override only the steps
 * they need.
 */
public class Action extends AbstractTask {
	private static final Version VERSION = Version.INITIAL;
	private static final String VENDOR = "Documentum Inc";

	public void init(Activity activity) throws Exception {
	}

	public void execute(TaskInput input, TaskOutput output) throws Exception {
	}

	public String getVersion() {
		return VERSION.toString();
	}

	public String getVendorString() {
		return VENDOR;
	}

	public boolean isCompatible(String versionString) {
		Version version = new Version(versionString);
		// Compatible when this task's version is equal to or older than the given version.
		return (VERSION.compareTo(version) <= 0);
	}

	public void commit() throws Exception {
	}

	public void rollback() throws Exception {
	}

	public void destroy() {
	}

	public ContentFilter getFilter() {
		return null;
	}

	public String resolveAlias(IDfSysObject sysObj, String value)
			throws DfException {
		String resolvedValue = value;

		// Only values starting with "%" are treated as aliases; all other values are returned
		// unchanged. A null value throws a NullPointerException.
		if (value.startsWith("%")) {
			resolvedValue = sysObj.getSession().resolveAlias(
					sysObj.getObjectId(), value);
		}

		return resolvedValue;
	}

	/**
	 * Replaces every "$value(name)" in the path with the object's string value for that attribute.
	 * For example, "/Cab/$value(subject)/Docs" with subject "Q1" gives "/Cab/Q1/Docs".
	 */
	public String resolvePathAttributeValues(IDfSysObject sysObj, String path)
			throws DfException {
		String valuePrefix = "$value(";
		int prefixIndex = path.indexOf(valuePrefix);

		// If there are no attribute values in the string, leave.
		if (prefixIndex == -1) {
			return path;
		}

		// Create a new string to hold the modified path.
		StringBuffer newPathBuffer = new StringBuffer();

		// If there are characters before the first prefix, add them to the new
		// path.
		if (prefixIndex != 0) {
			newPathBuffer.append(path.substring(0, prefixIndex));
		}

		// Find all of the attribute names within the path and replace them
		// with attribute values.
		int postfixIndex = 0;
		while (prefixIndex != -1) {
			int attrNameIndex = prefixIndex + valuePrefix.length();
			// A prefix with no closing parenthesis makes indexOf return -1, and the following
			// substring throws.
			postfixIndex = path.indexOf(")", prefixIndex);
			String attrName = path.substring(attrNameIndex, postfixIndex);
			String attrValue = sysObj.getString(attrName);
			newPathBuffer.append(attrValue);
			prefixIndex = path.indexOf(valuePrefix, prefixIndex + 1);
			if (prefixIndex == -1) {
				// If there are more characters after the last postfix add them
				// to
				// the path.
				newPathBuffer.append(path.substring(postfixIndex + 1));
			} else if (prefixIndex > (postfixIndex + 1)) {
				// There are characters between this prefix and the last
				// postfix,
				// so add them to the path.
				newPathBuffer.append(path.substring(postfixIndex + 1,
						prefixIndex));
			}
		}

		return new String(newPathBuffer);
	}
}
