/*
 * Stand-in for the repository client library: a DQL statement.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfQuery
{
    int DF_READ_QUERY = 0;

    void setDQL(String dql);

    String getDQL();

    IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
