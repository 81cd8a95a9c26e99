/*
 * Stand-in for the repository client library's factory object.
 */
package com.seldevia.com;

import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfClientX
{
    IDfClient getLocalClient() throws DfException;

    IDfLoginInfo getLoginInfo();
}
