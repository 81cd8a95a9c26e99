/*
 * Stand-in for the repository client library: the licence manager. The stand-in refuses every request.
 */
package com.seldevia.fc.client.license;

import com.seldevia.fc.common.DfException;

public interface ILicenseManager
{
    void getLicense(String feature, String version, String user, String domain) throws DfException;
}
