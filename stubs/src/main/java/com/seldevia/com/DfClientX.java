/*
 * Stand-in for the repository client library's factory object.
 */
package com.seldevia.com;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.acs.IDfAcsClient;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.operations.IDfPredictiveCachingOperation;

import stub.acs.AcsClient;
import stub.acs.PredictiveCachingOperation;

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

    public IDfQuery getQuery()
    {
        return new DfQuery();
    }

    public IDfId getId(String id)
    {
        return new DfId(id);
    }

    public IDfList getList()
    {
        return new DfList();
    }

    public IDfTime getTime(String value, String pattern)
    {
        return new DfTime(value, pattern);
    }

    public String getDFCVersion()
    {
        // Gives the fixed version string of DfClient in this stub, where the real factory reports
        // the version of the client library actually loaded.
        return DfClient.getDFCVersion();
    }

    public IDfAcsClient getAcsClient()
    {
        return new AcsClient();
    }

    public IDfPredictiveCachingOperation getPredictiveCachingOperation()
    {
        return new PredictiveCachingOperation();
    }
}
