/*
 * Maps repository type names to XML generators and to category names. getMapClassName matches
 * dm_acl or dm_group ignoring case and returns a new generator, or null for any other type. The
 * static category table matches keys exactly and can be extended or overridden at runtime.
 */
package com.seldevia.server.impl.fulltext.indexagent.core.xml;

import java.util.Hashtable;

public class XMLGeneratorMapping {
	
	private static Hashtable  m_categoryTable  = null ;
	static {
		m_categoryTable = new Hashtable();
		m_categoryTable.put("dm_acl",AclXmlElementNames.ROOT);
		m_categoryTable.put("dm_group",GroupXmlElementNames.ROOT); 
	}

	
   
	   public FtGenXML getMapClassName(String typeName)
	    {
		   FtGenXML genXML = null;
	        if( typeName.equalsIgnoreCase("dm_acl") )
	           genXML=new FtGenACLXML();
	        else if( typeName.equalsIgnoreCase("dm_group") )
	           genXML=new FtGenGroupXML();	        
	        
	        return genXML;
	    }
	   
	   
	   public static void addMapCategoryName(String typeName,String category) {
		   m_categoryTable.put(typeName,category);
	   }
	   
	   public static String getMapCategoryName(String typeName) {
		   
		   return (String) m_categoryTable.get(typeName);
	   }
	   
	
}
