/*
 * Adds a version label to the input object. The label comes from the /label/versionLabel task
 * property and is alias-resolved when it starts with %. Failures are wrapped in ActionException
 * code 1007.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * Class to provide a PP action for adding a label to a dm_sysobject.
 */
public final class AddLabel extends Action {
	private String m_versionLabel = null;

	public void init(Activity activity) throws Exception {
		m_versionLabel = activity.getTaskProperties().getValue(
				"/label/versionLabel");
		if (m_versionLabel == null) {
			throw new NullPointerException("versionLabel");
		}
	}

	public void execute(TaskInput input, TaskOutput output) throws Exception {
		Content content = input.getInputContent("object");
		IDfSysObject sysObj = (IDfSysObject) content.getObject();

		String resolvedVersionLabel = resolveAlias(sysObj, m_versionLabel);

		try {
			// Marking is skipped when r_version_label already holds the label, so running the
			// action again changes nothing.
			if (sysObj.findString("r_version_label", resolvedVersionLabel) == -1) {
				sysObj.mark(resolvedVersionLabel);
			}
		} catch (Exception e) {
			// The error reports the label as configured, before alias resolution.
			String parameters[] = { m_versionLabel };
			ActionException actionException = ActionException
					.getActionException(1007, parameters, e.getMessage());

			throw actionException;
		}
	}
}
