package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * Class to provide a PP action for adding a link to a dm_sysobject.
 */
public final class AddLink extends Action {
	private String m_linkLocation = null;

	public void init(Activity activity) throws Exception {
		m_linkLocation = activity.getTaskProperties().getValue(
				"/link/linkLocation");
		if (m_linkLocation == null) {
			throw new NullPointerException("linkLocation");
		}
	}

	public void execute(TaskInput input, TaskOutput output) throws Exception {
		Content content = input.getInputContent("object");
		IDfSysObject sysObj = (IDfSysObject) content.getObject();

		// The alias is resolved first, so an alias may expand to a path that still contains
		// $value(...) placeholders.
		String resolvedAliasLinkLocation = resolveAlias(sysObj, m_linkLocation);

		String resolvedLinkLocation = resolvePathAttributeValues(sysObj,
				resolvedAliasLinkLocation);

		try {
			sysObj.link(resolvedLinkLocation);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			// The linkLocation to be added may also be the folder where the
			// object
			// currently resides. If the link already exists throw an
			// exception, but
			// ignore failures due to linking to a folder where the object
			// already
			// resides.
			if (errorMessage.indexOf("DM_SYSOBJECT_E_ALREADY_LINKED") == -1) {
				// Any other link failure is reported with code 1010 and the location as
				// configured, before resolution.
				String parameters[] = { m_linkLocation };
				ActionException actionException = ActionException
						.getActionException(1010, parameters, e.getMessage());

				throw actionException;
			}
		}
	}
}
