/*
 * Turns one ACL object into an XML export result. It builds a fresh export context on the object's
 * session, adds the root element, then writes the object's ordinary attributes through the base
 * class helper. Last comes an accessors element holding one accessor element per accessor entry.
 * The six per-accessor attributes are kept out of the flat attribute export, so their values
 * appear only grouped by accessor, one value index per accessor element. The context owns both the
 * DOM document and the returned result.
 */
package com.seldevia.server.impl.fulltext.indexagent.core.xml;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML export of a dm_acl object under an "acl" root: its attributes (less the configured exclusion
 * list), then one accessor element per accessor with its name, permits, permit type, group flag and application
 * permit.
 */
public class FtGenACLXML extends FtGenXML
{
    /**
     * These are written per accessor: each is a repeating attribute whose value at index a belongs
     * to accessor number a.
     */
    private static final String[] ACCESSOR_ATTRS = {AclXmlElementNames.ACCESSOR_NAME,
            AclXmlElementNames.ACCESSOR_PERMIT, AclXmlElementNames.ACCESSOR_XPERMIT, AclXmlElementNames.PERMIT_TYPE,
            AclXmlElementNames.IS_GROUP, AclXmlElementNames.APPLICATION_PERMIT};

    public FtGenACLXML()
    {
    }

    public IDfFtExportResult generateXML(IDfPersistentObject persistentObject, String operation, IDfFtOptions options)
            throws DfException
    {
        IDfSession session = persistentObject.getObjectSession();
        // The context gets the session's file-store map and a MockBatchOpMgr, so no batch
        // operation manager of the running agent is involved.
        IDfFtExportContextInternal context = new DfFtExportContext(session, operation, options,
                DfFtFileStoreMapFactory.getFileStoreMap(session, null), new MockBatchOpMgr());
        // The root must exist before getDocumentElement is read below, otherwise root would be
        // null.
        addRoot(context, AclXmlElementNames.ROOT);
        Document document = context.getDocument();
        Element root = document.getDocumentElement();
        // This copies the shared ESSIndexer exclusion list, so adding the accessor attributes to
        // the set leaves that static list unchanged.
        Set exclude = new HashSet(ESSIndexer.m_aclAttributeToExclude);
        for (int i = 0; i < ACCESSOR_ATTRS.length; i++)
            exclude.add(ACCESSOR_ATTRS[i]);
        exportPersistentObjectAttributes(document, persistentObject, root, exclude);
        Element accessors = document.createElement(AclXmlElementNames.ACCESSORS);
        root.appendChild(accessors);
        // The number of values of the accessor-name attribute sets the number of accessor
        // elements; for example, three names give three accessor elements even if another accessor
        // attribute holds fewer values.
        for (int a = 0; a < persistentObject.getValueCount(AclXmlElementNames.ACCESSOR_NAME); a++)
        {
            Element accessor = document.createElement(AclXmlElementNames.ACCESSOR);
            accessors.appendChild(accessor);
            for (int i = 0; i < persistentObject.getAttrCount(); i++)
            {
                IDfAttr attr = persistentObject.getAttr(i);
                // Only the six accessor attributes are taken, in the object's attribute order, and
                // only when they have a value at index a; a shorter attribute adds no child to the
                // later accessor elements.
                if (Arrays.asList(ACCESSOR_ATTRS).contains(attr.getName()) && a < persistentObject.getValueCount(attr.getName()))
                    accessor.appendChild(makeAttrElement(document, attr.getName(),
                            DfFtUtils.makeAttrValue(persistentObject, attr.getDataType(), attr.getName(), a)));
            }
        }
        return context.getResult();
    }
}
