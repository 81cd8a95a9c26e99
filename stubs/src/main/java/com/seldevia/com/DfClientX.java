/*
 * Stand-in for the repository client library's factory object.
 */
package com.seldevia.com;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

public class DfClientX implements IDfClientX
{
    public IDfClient getLocalClient()
    {
        return DfClient.getLocalClient();
    }

    public IDfLoginInfo getLoginInfo()
    {
        return new DfLoginInfo();
    }
}
