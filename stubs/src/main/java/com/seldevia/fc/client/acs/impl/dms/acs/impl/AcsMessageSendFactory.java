/*
 * Stand-in for the repository client library: the content-transfer server is not rebuilt; a message "sent" to it
 * is a file in the repository's acs/requests folder, named after the message.
 */
package com.seldevia.fc.client.acs.impl.dms.acs.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.acs.impl.dms.acs.IAcsMessageSendFactory;
import com.seldevia.fc.common.DfException;

import stub.repository.Repository;

public class AcsMessageSendFactory implements IAcsMessageSendFactory
{
    private static final AcsMessageSendFactory s_instance = new AcsMessageSendFactory();

    public static IAcsMessageSendFactory getInstance()
    {
        return s_instance;
    }

    public void send(IDfSession session, String name, String message) throws DfException
    {
        File dir = new File(Repository.dataDir(session.getDocbaseName()), "acs" + File.separator + "requests");
        try
        {
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), message.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new DfException("Cannot send the message " + name + ": " + e.getMessage(), e);
        }
    }
}
