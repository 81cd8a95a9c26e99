package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;

/**
 * The administered agent's configuration: its mode (NORMAL, REINDEXING, MIGRATION) and the settings of its
 * configuration file.
 */
public interface IFtIndexAgentConfig
{
    String getConfigFilePath();

    String getMode();

    void setMode(String mode);

    String getIndexAgentName() throws BadConfigException;

    String getFulltextIndexUser() throws BadConfigException;

    String getIndexAgentMBeanType() throws BadConfigException;

    String getIndexAgentHost() throws BadConfigException;

    int getIndexAgentPort() throws BadConfigException;

    String getIndexServerHostname(IDfSession session) throws BadConfigException;

    int getIndexServerBasePort(IDfSession session) throws BadConfigException;

    String getTypeBaseMigrationTypeName() throws BadConfigException;

    /** Sets the mode; the normal mode needs the repository's full-text objects for the index server and the agent. */
    void switchModeTo(String mode, IDfSession session, String serverHost, String basePort, String agentName,
            String agentHost, int httpPort) throws DfException, BadConfigException;
}
