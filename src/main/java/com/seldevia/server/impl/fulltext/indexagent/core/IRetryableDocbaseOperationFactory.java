/*
 * Declares a factory that wraps a docbase operation so it can be retried.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

/**
 * Retryable docbase operation factory.
 */
public interface IRetryableDocbaseOperationFactory
{
    IDocbaseOperation getRetryableDocbaseOperation(IDocbaseOperation docbaseOperation);
}
