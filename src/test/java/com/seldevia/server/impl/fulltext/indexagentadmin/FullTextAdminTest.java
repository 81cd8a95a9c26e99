/*
 * Checks the admin code that sets up full-text objects in a repository and the one that edits
 * indexagent.xml. FullTextObjects creates the engine config, the index and the agent config
 * objects through a session and adds or replaces the agent's app-server entry on the server
 * config; the tests read the rows back with SQL. ConfigXmlFileReader reads, edits and saves a copy
 * of the config file, and StorageMaps lists file stores with their locations. The config file name
 * is shared by all readers, so it is set back after the edit test.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTPlugin;
import com.seldevia.server.impl.method.TestRepository;

/** J38: the repository's full-text objects and app server entry; J39: indexagent.xml edited, the file-store maps. */
public class FullTextAdminTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A location named fast40 at "/opt/fast40"; the engine's query mapping file path is built
     * under it.
     */
    private static final String FAST40 = "INSERT INTO dm_location_s (r_object_id, object_name, file_system_path) VALUES "
            + "('3a${hex}00001200', 'fast40', '/opt/fast40')";

    /**
     * Opens a session for the superuser through the session manager of Utils.
     */
    static IDfSession session(String docbase) throws Exception
    {
        return Utils.createSessionManager(docbase, "dmadmin", "any", null).getSession(docbase);
    }

    /**
     * query() gives the first row's value, with an SQL array turned into an Object[]; no row
     * yields an empty list.
     */
    static List values(String docbase, String sql) throws Exception
    {
        Object value = query(docbase, sql);
        return value == null ? Collections.emptyList() : Arrays.asList((Object[]) value);
    }

    @Test
    public void engineIndexAndAgentObjectsAreCreatedAndTheAgentEntryRemoved() throws Exception
    {
        String docbase = create(FAST40, "INSERT INTO dm_acl_s (r_object_id, object_name, owner_name) VALUES "
                + "('45${hex}00001201', 'dm_fulltext_admin_acl', 'admins')");
        IDfSession session = session(docbase);
        // Host "fasthost", port "13000" and collection "col1" give the engine's parameters; the
        // ports below are derived from the base port, for example 13000 + 3005 = 16005 and 13000 +
        // 3099 = 16099.
        FullTextObjects.createFTEngineObjectAndFtIndexObject(session, "fasthost", "13000", "col1");
        FullTextObjects.createFTIndexAgentConfigObject(session, "IndexAgent1", "IAHost", 9200);

        List names = values(docbase, "SELECT param_name FROM dm_ftengine_config");
        List params = values(docbase, "SELECT param_value FROM dm_ftengine_config");
        assertEquals(19, names.size());
        // The first parameter value names the plug-in class, which must implement IFTPlugin.
        assertTrue(IFTPlugin.class.isAssignableFrom(Class.forName((String) params.get(0))));
        assertEquals(Arrays.asList("fasthost", "16005", "16099", "col1", "/opt/fast40/dm_AttributeMapping.xml"), Arrays
                .asList(params.get(names.indexOf("fds_config_host")), params.get(names.indexOf("fds_config_port")),
                        params.get(names.indexOf("fds_config_name_server_port")), params.get(names.indexOf(
                                "fds_collection")), params.get(names.indexOf("query_plugin_mapping_file"))));
        // The engine's ACL domain is taken from the owner of the ACL inserted above.
        assertEquals("admins", query(docbase, "SELECT acl_domain FROM dm_ftengine_config"));
        assertEquals(query(docbase, "SELECT r_object_id FROM dm_ftengine_config"), query(docbase,
                "SELECT ft_engine_id FROM dm_fulltext_index WHERE index_name = '" + docbase + "_ftindex_01'"));
        // A new agent config gets two exporter threads and a checkpoint interval of 60.
        assertEquals(2, FullTextObjects.getExportThreadCount("IAHost_IndexAgent1", session));
        assertEquals(60, ((Number) query(docbase, "SELECT checkpoint_interval FROM dm_ftindex_agent_config")).intValue());
        assertEquals(docbase + "_ftindex_01", query(docbase, "SELECT index_name FROM dm_ftindex_agent_config"));
        // The app-server entry is "<host>_<agent>", and its URI uses the lower-cased host with the
        // given port.
        assertEquals(Arrays.asList("IAHost_IndexAgent1"), values(docbase, "SELECT app_server_name FROM dm_server_config"));
        assertEquals(Arrays.asList("http://iahost:9200/IndexAgent1/servlet/IndexAgent"), values(docbase,
                "SELECT app_server_uri FROM dm_server_config"));

        // Deleting removes both the agent config object and its app-server entry.
        FullTextObjects.deleteFTIndexAgentConfigObject(session, "IndexAgent1", "IAHost", 9200);
        assertEquals(0L, ((Number) query(docbase, "SELECT COUNT(*) FROM dm_ftindex_agent_config")).longValue());
        assertEquals(Collections.emptyList(), values(docbase, "SELECT app_server_name FROM dm_server_config"));

        // With two agents, each one's settings are read and saved under its own name.
        FullTextObjects.createFTIndexAgentConfigObject(session, "IndexAgent1", "IAHost", 9200);
        FullTextObjects.createFTIndexAgentConfigObject(session, "IndexAgent2", "IAHost", 9200);
        // Only IndexAgent1's thread count is changed and saved, so IndexAgent2 must still read its
        // own value of 2.
        FullTextObjects.setExportThreadCount(session, "IAHost_IndexAgent1", 5);
        FullTextObjects.save(session);
        assertEquals(2, FullTextObjects.getExportThreadCount("IAHost_IndexAgent2", session));
        assertEquals(5, ((Number) query(docbase, "SELECT exporter_thread_count FROM dm_ftindex_agent_config WHERE "
                + "object_name = 'IAHost_IndexAgent1'")).intValue());
    }

    @Test
    public void aSecondSetUpUpdatesTheObjectsInPlace() throws Exception
    {
        // The server config already has a mail entry and an agent entry, and reports a Windows
        // server version.
        String docbase = create(FAST40, "UPDATE dm_server_config_s SET r_server_version = '7.0.0 Win32.SQLServer', "
                + "app_server_name = ARRAY(VALUES 'do_mail', 'h_IndexAgent1'), app_server_uri = ARRAY(VALUES "
                + "'http://h:9080/DmMail/servlet/DoMail', 'http://h:9100/IndexAgent1/servlet/IndexAgent')");
        // An existing index row points at another engine id, so the setup must update it rather
        // than add one.
        TestRepository.execute(docbase, "INSERT INTO dm_fulltext_index_s (r_object_id, index_name, is_standby, "
                + "ft_engine_id) VALUES ('3b${hex}00001202', '" + docbase + "_ftindex_01', FALSE, '0800000000000001')");
        IDfSession session = session(docbase);
        FullTextObjects.createFTEngineObjectAndFtIndexObject(session, "fasthost", "13000", "col1");
        // A second setup keeps a single engine config and takes the second call's parameters:
        // 14000 + 3005 = 17005, and the mapping path uses a backslash with the Windows server
        // version.
        FullTextObjects.createFTEngineObjectAndFtIndexObject(session, "fasthost2", "14000", "col2");
        assertEquals(1L, ((Number) query(docbase, "SELECT COUNT(*) FROM dm_ftengine_config")).longValue());
        assertEquals(query(docbase, "SELECT r_object_id FROM dm_ftengine_config"), query(docbase,
                "SELECT ft_engine_id FROM dm_fulltext_index"));
        List names = values(docbase, "SELECT param_name FROM dm_ftengine_config");
        List params = values(docbase, "SELECT param_value FROM dm_ftengine_config");
        assertEquals(Arrays.asList("fasthost2", "17005", "col2", "/opt/fast40\\dm_AttributeMapping.xml"), Arrays.asList(
                params.get(names.indexOf("fds_config_host")), params.get(names.indexOf("fds_config_port")), params.get(
                        names.indexOf("fds_collection")), params.get(names.indexOf("query_plugin_mapping_file"))));

        // The agent config keeps the name "h_IndexAgent1"; only its app-server URI is replaced,
        // with port 9300, and the mail entry stays in place.
        FullTextObjects.createFTIndexAgentConfigObject(session, "h_IndexAgent1", "h", 9300);
        assertEquals("h_IndexAgent1", query(docbase, "SELECT object_name FROM dm_ftindex_agent_config"));
        assertEquals(Arrays.asList("http://h:9080/DmMail/servlet/DoMail", "http://h:9300/IndexAgent1/servlet/IndexAgent"),
                values(docbase, "SELECT app_server_uri FROM dm_server_config"));
    }

    @Test
    public void theConfigFileIsEditedAndSavedWithABackupAndTheFileStoresListed() throws Exception
    {
        File original = new File(getClass().getResource("/indexagent.xml").toURI());
        File xml = new File(tmp.getRoot(), "indexagent.xml");
        // The reader works on a copy, so the classpath config file is never changed by this test.
        Files.copy(original.toPath(), xml.toPath());
        ConfigXmlFileReader reader = new ConfigXmlFileReader(xml.getPath());
        try
        {
            reader.refresh();
            // The config file path is the directory holding the file, not the file itself.
            assertEquals(tmp.getRoot().getPath(), reader.getConfigFilePath());
            assertEquals(2, reader.getExportThreadCount());
            reader.setExportThreadCount(2);
            reader.save();
            assertFalse(new File(xml.getPath() + ".bak.0").exists()); // nothing changed: not written
            reader.setExportThreadCount(4);
            reader.setCheckpointInterval(30000);
            reader.setConnectorsWaitTime(900);
            reader.setIndexAgentName("IndexAgent9");
            // Saving after changes first writes the old file as ".bak.0", whose bytes must equal
            // the original's.
            reader.save();
            assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(Paths.get(xml.getPath()
                    + ".bak.0"))));
            // A new reader on the saved file must read back each changed value.
            ConfigXmlFileReader saved = new ConfigXmlFileReader(xml.getPath());
            saved.refresh();
            assertEquals(Arrays.asList(4, 30000, 900, "IndexAgent9"), Arrays.asList(saved.getExportThreadCount(), saved
                    .getCheckpointInterval(), saved.getConnectorsWaitTime(), saved.getAgentInstanceName()));
        }
        finally
        {
            ConfigXmlFileReader.setConfigFileName(original.getAbsolutePath()); // one name for all readers
        }

        // stores of a distributed store and encrypted ones are left out; the root is a location's path
        String docbase = create("INSERT INTO dm_location_s (r_object_id, object_name, file_system_path) VALUES "
                + "('3a${hex}00001210', 'storage_01', '/data/storage_01')", "INSERT INTO dm_filestore_s (r_object_id, "
                + "name, root, crypto_mode) VALUES ('28${hex}00001220', 'filestore_02', 'storage_01', 0), "
                + "('28${hex}00001221', 'filestore_01', 'nowhere', 0), ('28${hex}00001222', 'secure_01', 'storage_01', 1), "
                + "('28${hex}00001223', 'part_01', 'storage_01', 0)", "INSERT INTO dm_distributedstore_s (r_object_id, "
                + "name, component, crypto_mode) VALUES ('2c${hex}00001224', 'dist_01', ARRAY(VALUES 'part_01'), 0)");
        List<String> maps = new ArrayList<String>();
        for (Enumeration e = new StorageMaps(session(docbase)).getStorageMaps(); e.hasMoreElements();)
        {
            StorageMap map = (StorageMap) e.nextElement();
            maps.add(map.getFileStoreName() + " " + map.getFileStoreLocation() + " " + map.getFileStoreMappingLevel());
        }
        // secure_01 is encrypted and part_01 is a component of the distributed store, so neither
        // is listed; filestore_01's root names no location, so its location is empty, and it comes
        // first though inserted second.
        assertEquals(Arrays.asList("filestore_01  0", "filestore_02 /data/storage_01 0"), maps);
    }
}
