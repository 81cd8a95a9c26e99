/*
 * Reads and checks the arguments for GetClientDocbrokers: the standard job arguments through the
 * base class plus the required output path f.
 */
package com.seldevia.server.impl.method.docbroker;

import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethodArgumentManager;

/**
 * Validation of arguments passed to GetClientDocbrokers.
 */
public class GetClientDocbrokersArgs extends DfStandardJobArguments {

    public static GetClientDocbrokersArgs get(IDfMethodArgumentManager mam) throws Exception {
        return new GetClientDocbrokersArgs(mam);
    }

    /**
     * Private, so instances come only through get.
     */
    private GetClientDocbrokersArgs(IDfMethodArgumentManager mam) throws DfMethodArgumentException {
        super(mam);
        m_path = mam.getString(PATH);
        // A missing f stops construction with a missing-argument exception, so getPath never
        // returns null.
        if (m_path == null) throw DfMethodArgumentException.missingArgument(PATH);
        // Called after the base class and this class have read their arguments.
        mam.checkForUnsupportedArguments();
    }

    public String toString() {
        return "GetClientDocbrokersArgs: " + super.toString() +
            " path=" + m_path;
    }

    public String getPath() {
        return m_path;
    }
    public static final String PATH      = "f";
    private final       String m_path;
}
