package com.seldevia.server.impl.fulltext.indexagent.core.xml;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.fulltext.impl.DfFtUtils;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportContextInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the XML generators of types that are not exported through the object itself (ACLs, groups): the
 * document gets a root element of its own and one element per attribute value.
 */
public abstract class FtGenXML implements IXMLGenerator
{
    public FtGenXML()
    {
    }

    /** Makes the root element of the context's document. */
    protected void addRoot(IDfFtExportContextInternal context, String rootName)
    {
        Document document = context.getDocument();
        document.appendChild(document.createElement(rootName));
    }

    /** Adds an element per value of each attribute of the object that is not excluded. */
    protected void exportPersistentObjectAttributes(Document document, IDfPersistentObject object, Element parent,
            Set attributesToExclude) throws DfException
    {
        for (int i = 0; i < object.getAttrCount(); i++)
        {
            IDfAttr attr = object.getAttr(i);
            if (attributesToExclude.contains(attr.getName()))
                continue;
            if (attr.isRepeating())
                makeRepeatingAttrElement(document, parent, object, attr, null);
            else
                parent.appendChild(makeAttrElement(document, attr.getName(),
                        DfFtUtils.makeAttrValue(object, attr.getDataType(), attr.getName(), 0)));
        }
    }

    /** Adds an element per value of the repeating attribute, named displayAttrName (the attribute's name for null). */
    protected void makeRepeatingAttrElement(Document document, Element parent, IDfTypedObject object, IDfAttr attr,
            String displayAttrName) throws DfException
    {
        String name = displayAttrName == null ? attr.getName() : displayAttrName;
        for (int i = 0; i < object.getValueCount(attr.getName()); i++)
            parent.appendChild(makeAttrElement(document, name,
                    DfFtUtils.makeAttrValue(object, attr.getDataType(), attr.getName(), i)));
    }

    protected Element makeAttrElement(Document document, String name, String value)
    {
        Element element = document.createElement(name);
        element.appendChild(document.createTextNode(value));
        return element;
    }
}
