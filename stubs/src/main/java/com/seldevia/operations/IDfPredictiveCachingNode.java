/*
 * Stand-in for the repository client library: one content to cache: the object's page of a format.
 */
package com.seldevia.operations;

public interface IDfPredictiveCachingNode extends IDfOperationNode
{
    void setFormat(String format);

    void setContentPageNumber(int page);

    void setPageModifier(String pageModifier);
}
