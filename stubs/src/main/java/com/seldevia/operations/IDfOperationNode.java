/*
 * Stand-in for the repository client library: one object handed to an operation.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.IDfId;

public interface IDfOperationNode
{
    IDfId getId();
}
