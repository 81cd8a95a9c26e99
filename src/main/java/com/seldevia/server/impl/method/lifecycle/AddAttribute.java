/*
 * Adds a string value to a repeating property of the input object. init reads the property name,
 * value and target index from task properties. execute resolves a leading-% alias in the value,
 * then appends it or inserts it at the index. Failures are rethrown as ActionException, with code
 * 1006 for appends and 1005 for inserts.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * Class to provide a PP action for adding a new string value to a repeating
 * string property of a dm_sysobject.
 */
public final class AddAttribute extends Action {
	/**
	 * Index value that means append instead of inserting at a position.
	 */
	private static final int ADD_TO_END = -2;
	private String m_attrName = null;
	private String m_attrValue = null;
	private int m_attrIndex = -1;

	public void init(Activity activity) throws Exception {
		m_attrName = activity.getTaskProperties().getValue(
				"/attribute/attrName");
		if (m_attrName == null) {
			throw new NullPointerException("attrName");
		}

		m_attrValue = activity.getTaskProperties().getValue(
				"/attribute/attrValue");
		if (m_attrValue == null) {
			throw new NullPointerException("attrValue");
		}

		String attrIndexString = activity.getTaskProperties().getValue(
				"/attribute/attrIndex");
		if (attrIndexString == null) {
			throw new NullPointerException("attrIndex");
		}
		// A non-numeric index makes parseInt throw NumberFormatException.
		m_attrIndex = Integer.parseInt(attrIndexString);
	}

	public void execute(TaskInput input, TaskOutput output) throws Exception {
		Content content = input.getInputContent("object");
		IDfSysObject sysObj = (IDfSysObject) content.getObject();

		String resolvedAttrValue = resolveAlias(sysObj, m_attrValue);

		try {
			int location = sysObj.findString(m_attrName, resolvedAttrValue);

			if (m_attrIndex == ADD_TO_END) {
				sysObj.appendString(m_attrName, resolvedAttrValue);
			} else {
				// findString gives the first matching position, so an insert is skipped only when
				// that match already sits at the target index. With values [x, y], inserting y at
				// 1 does nothing, but inserting x at 1 gives [x, x, y].
				if (location != m_attrIndex) {
					sysObj
							.insertString(m_attrName, m_attrIndex,
									resolvedAttrValue);
				}
			}
		} catch (Exception e) {
			ActionException actionException = null;
			if (m_attrIndex == ADD_TO_END) {
				String parameters[] = { m_attrName, m_attrValue };
				actionException = ActionException.getActionException(1006,
						parameters, e.getMessage());
			} else {
				String parameters[] = { m_attrName, m_attrValue,
						Integer.toString(m_attrIndex) };
				actionException = ActionException.getActionException(1005,
						parameters, e.getMessage());
			}

			throw actionException;
		}
	}
}
