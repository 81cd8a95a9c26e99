/*
 * Names of elements for ACL XML. The root name is also the category that XMLGeneratorMapping gives
 * the dm_acl type.
 */
package com.seldevia.server.impl.fulltext.indexagent.core.xml;

public class AclXmlElementNames {

    public static final String ROOT = "acl";
    public static final String ACCESSORS = "accessors";
    public static final String ACCESSOR = "accessor";
    public static final String ACCESSOR_NAME = "r_accessor_name";
    public static final String ACCESSOR_PERMIT = "r_accessor_permit";
    public static final String ACCESSOR_XPERMIT = "r_accessor_xpermit";

    public static final String PERMIT_TYPE = "r_permit_type";

    public static final String IS_GROUP = "r_is_group";
    public static final String APPLICATION_PERMIT = "r_application_permit";

}
