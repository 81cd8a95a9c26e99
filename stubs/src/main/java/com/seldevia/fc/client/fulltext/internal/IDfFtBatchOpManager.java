/*
 * Stand-in for the repository client library: the batch of an exported object, which runs batch operations once.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.Map;

import com.seldevia.fc.common.DfException;

public interface IDfFtBatchOpManager
{
    Map getBatchOpMap(IDfFtBatchOperation operation) throws DfException;
}
