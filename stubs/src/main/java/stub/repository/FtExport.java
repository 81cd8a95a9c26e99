/*
 * Part of the stand-in for the repository client library: exportForFtIndexing, the export document that the index
 * agent's plug-ins read:
 *   <dmftdoc dmftkey="id" dmftoperation="add|update"><dmftkey>id</dmftkey>
 *     <dmftmetadata><type><attr dmfttype="dmstring|dmid|dmbool|dmint|dmdouble|dmdate">value</attr>...</type></dmftmetadata>
 *     <dmftsecurity>..</dmftsecurity> <dmftinternal>..</dmftinternal> <dmftfolders>..</dmftfolders>
 *     <dmftcontents><dmftcontent><dmftcontentattrs>..</dmftcontentattrs>
 *       <dmftcontentref content-type="mime type">file:///path</dmftcontentref></dmftcontent></dmftcontents></dmftdoc>
 * A repeating attribute gives one element per value. Content (page 0 only, all content objects with the option
 * getAllRenditions) is copied into the option local_content_area when it is given, or read from a store's local
 * mount of the file-store map; "reindexmetadata" exports no content.
 */
package stub.repository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.fulltext.impl.DfFtExportContext;
import com.seldevia.fc.client.fulltext.impl.DfFtUtils;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;

class FtExport
{
    private static final String[] TYPE_NAMES = {"dmbool", "dmint", "dmstring", "dmid", "dmdate", "dmdouble"};
    private static final List SECURITY = Arrays.asList(new String[] {"owner_name", "acl_name", "acl_domain",
            "group_name", "owner_permit", "group_permit", "world_permit"});
    private static final String[][] MIME_TYPES = {{"text", "text/plain"}, {"crtext", "text/plain"},
            {"html", "text/html"}, {"xml", "text/xml"}, {"pdf", "application/pdf"}, {"msw8", "application/msword"}};

    static IDfFtExportResult export(PersistentObject object, String operation, IDfFtOptions options,
            IDfFtFileStoreMap fileStoreMap, IDfFtBatchOpManager batchOpManager) throws DfException
    {
        DfFtExportContext context = new DfFtExportContext(object.getSession(), operation, options, fileStoreMap,
                batchOpManager);
        Document d = context.getDocument();
        String id = object.getObjectIdString();
        Element root = d.createElement("dmftdoc");
        root.setAttribute("dmftkey", id);
        root.setAttribute("dmftoperation", "reindexmetadata".equals(operation) ? "update" : "add");
        d.appendChild(root);
        add(root, "dmftkey").appendChild(d.createTextNode(id));
        Element metadata = add(add(root, "dmftmetadata"), object.m_type.name);
        Element security = add(root, "dmftsecurity");
        Element internal = add(root, "dmftinternal");
        Element folders = add(root, "dmftfolders");
        for (int a = 0; a < object.getAttrCount(); a++)
        {
            TypedObject.Attr attr = (TypedObject.Attr) object.getAttr(a);
            Element parent = attr.name.equals("i_folder_id") ? folders : SECURITY.contains(attr.name) ? security
                    : attr.name.startsWith("i_") ? internal : metadata;
            addValues(object, attr, parent);
        }
        if (object.isInstanceOf("dm_sysobject") && !"reindexmetadata".equals(operation))
            addContents(object, context, options, fileStoreMap, add(root, "dmftcontents"));
        return context.getResult();
    }

    private static Element add(Element parent, String name)
    {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    static void addValues(TypedObject object, TypedObject.Attr attr, Element parent) throws DfException
    {
        for (int i = 0; i < object.getValueCount(attr.name); i++)
        {
            Element e = add(parent, attr.name);
            e.setAttribute("dmfttype", TYPE_NAMES[attr.type]);
            e.appendChild(parent.getOwnerDocument().createTextNode(DfFtUtils.makeAttrValue(object, attr.type,
                    attr.name, i)));
        }
    }

    private static void addContents(PersistentObject object, DfFtExportContext context, IDfFtOptions options,
            IDfFtFileStoreMap fileStoreMap, Element contents) throws DfException
    {
        boolean all = "true".equals(options.getOption("getAllRenditions"));
        String area = options.getOption("local_content_area");
        IDfCollection c = object.m_session.query("select r_object_id, full_format, set_file from dmr_content where"
                + " any parent_id = '" + object.getObjectIdString() + "'" + (all ? "" : " and any page = 0")
                + " order by r_object_id");
        while (c.next())
        {
            String format = c.getString("full_format");
            File file = new File(c.getString("set_file"));
            String mount = fileStoreMap == null ? null : fileStoreMap.getLocalMount(object.getString("a_storage_type"));
            if (mount != null)
                file = new File(mount, file.getName());
            if (!file.isFile())
            {
                context.addMessage("Content " + c.getString("r_object_id") + " of " + object.describe()
                        + ": file " + file + " does not exist.");
                continue;
            }
            if (area != null)
                file = copy(file, new File(area, c.getString("r_object_id") + "." + format));
            Element content = add(contents, "dmftcontent");
            Element attrs = add(content, "dmftcontentattrs");
            for (int i = 0; i < c.getAttrCount(); i++)
                if (!c.getAttr(i).getName().equals("set_file"))
                    addValues((TypedObject) c, (TypedObject.Attr) c.getAttr(i), attrs);
            Element ref = add(content, "dmftcontentref");
            ref.setAttribute("content-type", mimeType(format));
            ref.appendChild(contents.getOwnerDocument().createTextNode("file://" + file.getAbsolutePath()));
            context.addContentSize(file.length());
        }
        c.close();
    }

    private static File copy(File from, File to) throws DfException
    {
        try
        {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return to;
        }
        catch (IOException e)
        {
            throw new DfException("Cannot copy content " + from + " to " + to + ": " + e.getMessage(), e);
        }
    }

    private static String mimeType(String format)
    {
        for (int i = 0; i < MIME_TYPES.length; i++)
            if (MIME_TYPES[i][0].equalsIgnoreCase(format))
                return MIME_TYPES[i][1];
        return "application/octet-stream";
    }
}
