/*
 * Stand-in for the repository client library: an error of an operation on one node.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfOperationError
{
    int getErrorCode();

    String getMessage();

    IDfOperationNode getNode();

    DfException getException();
}
