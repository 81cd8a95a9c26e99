/*
 * Checked exception for lifecycle actions. The static factory builds its message from an error
 * code, optional parameters and optional server error text.
 */
package com.seldevia.server.impl.method.lifecycle;

public class ActionException extends Exception {

	public static ActionException getActionException(int code,
			String[] parameters, String serverError) {
		StringBuffer message = new StringBuffer();

		message.append("[ErrorCode] ");
		message.append(code);
		if (parameters != null) {
			for (int index = 0; index < parameters.length; index++) {
				message.append(" [Parameter] ");
				message.append(parameters[index]);
			}
		}
		// A null or empty server error adds no tag, so code 1007 with parameter CURRENT gives
		// "[ErrorCode] 1007 [Parameter] CURRENT".
		if (serverError != null && serverError.length() > 0) {
			message.append(" [ServerError] ");
			message.append(serverError);
		}

		return new ActionException(message.toString());
	}

	public ActionException(String message) {
		super(message);
	}
}
