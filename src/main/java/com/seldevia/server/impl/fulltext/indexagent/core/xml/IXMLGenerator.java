/*
 * Contract for turning a persistent object and an operation name into a full-text export result
 * built from generated XML.
 */
package com.seldevia.server.impl.fulltext.indexagent.core.xml;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;

public interface IXMLGenerator {
	
   public IDfFtExportResult generateXML(IDfPersistentObject persistentObject,String operation,IDfFtOptions options)
           throws DfException ;
        	
}
