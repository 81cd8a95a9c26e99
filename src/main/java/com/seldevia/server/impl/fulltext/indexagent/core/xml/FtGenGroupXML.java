/*
 * Exports a group object's attributes into an XML document whose root element is named group.
 * generateXML builds an export context from the object's session, a file store map and a
 * MockBatchOpMgr. It then adds the root, runs export and returns the context's result. export
 * chooses the attribute exclusion set and hands the work to the inherited attribute writer.
 */
package com.seldevia.server.impl.fulltext.indexagent.core.xml;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.fulltext.impl.DfFtExportContext;
import com.seldevia.fc.client.fulltext.impl.DfFtUtils;
import com.seldevia.fc.client.fulltext.internal.DfFtFileStoreMapFactory;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportContextInternal;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.server.impl.fulltext.indexagent.core.MockBatchOpMgr;
import com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch.ESSIndexer;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FtGenGroupXML extends FtGenXML{

	public FtGenGroupXML(){
   }

   public IDfFtExportResult generateXML(IDfPersistentObject persistentObject,String operation,IDfFtOptions options)
          throws DfException{

	   IDfSession session = persistentObject.getObjectSession();
       IDfFtExportContextInternal context = new DfFtExportContext( session ,
                                                                    operation,
                                                                    options,
                                                                    DfFtFileStoreMapFactory.getFileStoreMap(session,null),
                                                                    new MockBatchOpMgr());
       addRoot(context, "group" );
       export( context, persistentObject );
       return context.getResult();
    }


	public void export( IDfFtExportContextInternal context, IDfPersistentObject p_object)
        	throws DfException{
	Document p_document = context.getDocument();
    Element root_element = p_document.getDocumentElement();

    // a configured exclusion list takes precedence over the default one
    if(ESSIndexer.m_groupAttributeToExclude.size()>0){
    // A non-empty exclusion set on ESSIndexer replaces the default set entirely rather than adding
    // to it, so i_all_users_names is exported unless it is listed there too.
    exportPersistentObjectAttributes(p_document,p_object,root_element,ESSIndexer.m_groupAttributeToExclude);
    }else{
    exportPersistentObjectAttributes(p_document,p_object,root_element,m_attributesToExclude);
    }
   }

	@Override
	protected void makeRepeatingAttrElement(Document document,Element parent,
	               IDfTypedObject object,IDfAttr attr,
	               String displayAttrName)
	                  throws DfException
	 {
		  String attrName = attr.getName();
		  int attrType = attr.getDataType();

		  if ( displayAttrName == null )
		     displayAttrName = attrName;

		  // The wrapper element takes the attribute's own name, while each value child takes the
		  // display name, which falls back to the attribute name when null.
		  Element r_element=document.createElement(attrName);
		  int val_count = object.getValueCount(attrName);
		  for (int i = 0; i < val_count; i++){
		   String elemValue= DfFtUtils.makeAttrValue(object,attrType,attrName, i);

		   // empty string values are skipped
		   if ((attrType != IDfAttr.DM_STRING) || (elemValue.length() != 0)) {
		    // Only string attributes lose empty values: with values a, empty and b, two children
		    // are added, while values of other types are written whatever their text.
		    Element child = makeAttrElement(document, displayAttrName, elemValue);
		    r_element.appendChild(child);
		   }
		  }
		  // The wrapper is appended even when no child was added, so a repeating attribute with no
		  // values still appears as an empty element.
		  parent.appendChild(r_element);
	}

	 // attributes excluded by default from the group export
	 private static Set m_attributesToExclude=new HashSet();
	 static{
	  	// This static default exclusion set is shared by all instances and filled once at class
	  	// load.
	  	m_attributesToExclude.add("i_all_users_names");
	 }

}
