package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

/**
 * Defines the interface for docbase operations.
 */
public interface IDocbaseOperation
{
    /**
     * Performs the DocbaseOperation.
     * @return resulting object, possible null.
     * @throws DfException on underlying docbase errors.
     * @throws IndexAgentException on other errors.
     */
    Object doIt() throws DfException, IndexAgentException;
}
