/*
 * Builds the list of file stores with their on-disk locations when constructed, using one DQL read
 * query on the given session. The query keeps plain file stores only: those not a component of a
 * distributed store, not named as an external or distributed store, and with crypto_mode 0, sorted
 * by name. For each row, the store's root, a dm_location name, is resolved to that location's
 * file_system_path, and the configuration reader supplies the mapping level and local mount by
 * store name. The results are exposed as an Enumeration of StorageMap.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;

import java.util.Enumeration;
import java.util.Vector;

public class StorageMaps
{
    /**
     * Package-visible list of StorageMap in name order, filled once by the constructor.
     */
    Vector m_storageList;
    private static final String FILE_STORE_QUERY =
            "select root, name from dm_filestore " +
            "where name not in " +
                "(select s.name from dm_filestore s, dm_distributedstore d " +
                "where any d.component = s.name) and name not in " +
                    "(select name from dm_extern_store) and name not in " +
                    "(select name from dm_distributedstore) and crypto_mode = 0" ;

    private static final String FILE_STORE_QUERY_ORDERBY_CLAUSE =
            "  order by name" ;

    /**
     * StorageMaps Constructor.
     */
    StorageMaps(IDfSession session) throws BadConfigException, DfException
    {
        m_storageList = getStorageList(session);
    }

    private Vector getStorageList(IDfSession session) throws DfException, BadConfigException
    {
        DfQuery q = new DfQuery();
        q.setDQL(StorageMaps.FILE_STORE_QUERY + StorageMaps.FILE_STORE_QUERY_ORDERBY_CLAUSE);
        IDfCollection col = null;

        try
        {
            col = q.execute(session, IDfQuery.DF_READ_QUERY);
            Vector maps = new Vector();
            ConfigXmlFileReader xmlFileReader = ConfigXmlFileReader.getInstance();

            String rootPath;
            String rootName;

            while (col.next())
            {
                rootPath = ""; //Initialize root path for the store.
                // root names a dm_location object; single quotes in it are doubled for the DQL
                // literal, so o'x is queried as o''x. An empty root or a missing location leaves
                // the path empty.
                rootName = col.getString("root");

                //If storage store object's root attribute not null.
                if  (rootName != null && rootName.length() > 0)
                {
                    //Get the root attribute from dm_filestore object as this
                    //value now just holds location object name, not the real
                    //location.  Real location is located in dm_location object.
                    IDfPersistentObject locationObj =
                        session.getObjectByQualification("dm_location where object_name = '" + rootName.replace("'", "''") + "'");

                    //If location object found for the given object name.
                    if (locationObj != null)
                    {
                        rootPath = locationObj.getString("file_system_path");
                    }
                }

                maps.add(new StorageMap(col.getString("name"), rootPath,
                        xmlFileReader.getStorageMappingLevel(col.getString("name")),
                        xmlFileReader.getStorageLocalMount(col.getString("name"))));
            }

            return maps;
        }
        finally
        {
            // Closes the collection whether the loop finished or threw, so a failed configuration
            // lookup does not leave it open.
            if (col != null)
            {
                col.close();
            }
        }
    }

    public Enumeration getStorageMaps()
    {
        return m_storageList.elements();
    }

    public IDfTypedObject getStorageObjects(IDfSession session) throws DfException
    {
        return null;
    }

}
