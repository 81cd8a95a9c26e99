/*
 * Holds the root element name for group XML, which is also the dm_group category.
 */
package com.seldevia.server.impl.fulltext.indexagent.core.xml;

public class GroupXmlElementNames {

    public static final String ROOT = "group";

}
