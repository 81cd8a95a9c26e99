/*
 * Stand-in for the repository client library: registers this client as privileged in a repository. The repository
 * gets a dm_client_rights object for the client's identity with principal_auth_priv set, and the client's
 * dm_public_key_certificate (key_type 2, its value the identity); a principal-mode login of the stand-in needs that
 * object.
 */
package com.seldevia.fc.client.privilege.internal;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.security.impl.PublicIdentity;
import com.seldevia.fc.common.DfException;

public class PrivilegedDfcRegistry
{
    public static void enablePrincipalAuthPriv(IDfSession session, String appName, boolean globallyManaged)
            throws DfException
    {
        String clientId = new PublicIdentity().getIdentity();
        IDfPersistentObject rights = session.getObjectByQualification("dm_client_rights where client_id = '"
                + clientId.replace("'", "''") + "'");
        if (rights == null)
        {
            IDfPersistentObject cert = session.newObject("dm_public_key_certificate");
            cert.setString("object_name", clientId);
            cert.setString("certificate_value", clientId);
            cert.setInt("key_type", 2);
            cert.save();
            rights = session.newObject("dm_client_rights");
            rights.setString("object_name", clientId);
            rights.setString("client_id", clientId);
            rights.setString("public_key_identifier", cert.getString("key_identifier"));
        }
        rights.setString("app_name", appName == null ? "" : appName);
        rights.setBoolean("principal_auth_priv", true);
        rights.setBoolean("is_globally_managed", globallyManaged);
        rights.save();
    }
}
