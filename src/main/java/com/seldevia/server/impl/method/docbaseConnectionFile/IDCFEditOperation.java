package com.seldevia.server.impl.method.docbaseConnectionFile;

import com.seldevia.fc.methodserver.DfMethodArgumentException;

interface IDCFEditOperation
{
    /**
     * Returns the tag to be used to invoke this operation.
     * 
     * @return a string like "add", "remove", ...
     */
    public String getTag();

    /**
     * Checks the required, optional and unsupported arguments
     */
    public void validateArguments(DCFEditArgs args) throws DfMethodArgumentException;

    /**
     * Applies the changes specified for the given DocbaseConnectionFile.
     */
    public void doIt(DocbaseConnectionFile dcf, DCFEditArgs args) throws Exception;
}
