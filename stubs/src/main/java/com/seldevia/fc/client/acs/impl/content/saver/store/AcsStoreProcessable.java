/*
 * Stand-in for the repository client library: asks the content-transfer server to store a parked content in the
 * repository, by a "store" message that names the content, its file and the request's time to live.
 */
package com.seldevia.fc.client.acs.impl.content.saver.store;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.acs.impl.dms.acs.IAcsMessageSendFactory;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class AcsStoreProcessable
{
    private final IDfId m_contentId;
    private IAcsMessageSendFactory m_factory;
    private long m_timeToLive;

    public AcsStoreProcessable(IDfId contentId)
    {
        m_contentId = contentId;
    }

    public void setAcsMessageSendFactory(IAcsMessageSendFactory factory)
    {
        m_factory = factory;
    }

    public void setTimeToLive(long milliseconds)
    {
        m_timeToLive = milliseconds;
    }

    public void process(IDfSession session) throws DfException
    {
        String file = session.getObject(m_contentId).getString("set_file");
        m_factory.send(session, m_contentId.getId() + ".store", "store " + m_contentId.getId() + "\nfile " + file
                + "\nexpires " + (System.currentTimeMillis() + m_timeToLive) + "\n");
    }
}
