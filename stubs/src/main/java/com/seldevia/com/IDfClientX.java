/*
 * Stand-in for the repository client library's factory object.
 */
package com.seldevia.com;

import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.acs.IDfAcsClient;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.operations.IDfPredictiveCachingOperation;

public interface IDfClientX
{
    IDfClient getLocalClient() throws DfException;

    IDfLoginInfo getLoginInfo();

    IDfQuery getQuery();

    IDfId getId(String id);

    IDfList getList();

    /** The time of the text in the pattern's repository date tokens; the null date when it does not match. */
    IDfTime getTime(String value, String pattern);

    String getDFCVersion();

    IDfAcsClient getAcsClient();

    IDfPredictiveCachingOperation getPredictiveCachingOperation();
}
