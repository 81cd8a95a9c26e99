/*
 * Keeps a text file of saved connection entries, one per line, keyed by server config, user and
 * domain, and serves them as an IConnectionInfoProvider. Lookups, size and edits reload the file
 * into m_connectionInfoMap before acting, and each completed edit then rewrites the whole file
 * from that map, so the map only caches the last read. Writes go through a temporary file that is
 * renamed over the target, and backup writes the current contents to a new numbered file beside
 * it.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.server.impl.method.common.ConnectionInfo;
import com.seldevia.server.impl.method.common.IConnectionInfoProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocbaseConnectionFile implements IConnectionInfoProvider
{
    public static DocbaseConnectionFile get(String fileName) throws Exception
    {
        File file = new File(fileName);
        // A path that does not exist yet is accepted and reads as an empty file; only an existing
        // non-file, such as a directory, is rejected.
        if (file.exists() && !file.isFile())
            throw DocbaseConnectionFileException.connectionFileNotAFile(fileName);
        DocbaseConnectionFile result = new DocbaseConnectionFile(file);
        return result;
    }

    private DocbaseConnectionFile(File file) throws Exception
    {
        m_file = file;
        // Reading here makes a malformed file fail at construction.
        read();
    }

    public String toString()
    {
        String result = "DocbaseConnectionFile: fileName=" + m_file.getName();
        return result;
    }

    public boolean exists()
    {
        return m_file.exists();
    }

    public int size() throws Exception
    {
        read();
        return m_connectionInfoMap.size();
    }

    public ConnectionInfo getConnectionInfo(String serverConfigName, String loginUserName, String loginDomainName)
            throws Exception
    {
        DocbaseConnectionFileKey key = new DocbaseConnectionFileKey(serverConfigName, loginUserName, loginDomainName);
        read();
        ConnectionInfo result = (ConnectionInfo) m_connectionInfoMap.get(key);
        return result;
    }

    public boolean remove(String serverConfigName, String loginUserName, String loginDomainName) throws Exception
    {
        // With no file there is nothing to remove, and no file is created.
        if (!m_file.exists())
            return false;
        DocbaseConnectionFileKey key = new DocbaseConnectionFileKey(serverConfigName, loginUserName, loginDomainName);
        read();
        boolean result = (m_connectionInfoMap.remove(key) != null);
        // The file is rewritten even when the key was not found.
        write(m_file);
        return result;
    }

    public boolean set(String serverConfigName, String loginUserName, String loginDomainName, String password)
            throws Exception
    {
        DocbaseConnectionFileKey key = new DocbaseConnectionFileKey(serverConfigName, loginUserName, loginDomainName);
        IDfClient dfc = DfClient.getLocalClient();
        // Only the form encrypted by the local client is kept in the entry and written to disk.
        String encPass = dfc.encryptPassword(password);
        ConnectionInfo connectionInfo = new ConnectionInfo(serverConfigName, loginUserName, loginDomainName, encPass);
        read();
        // Returns true when an entry with the same key was replaced and false when a new one was
        // added; a replaced entry keeps its position in the file.
        boolean result = (m_connectionInfoMap.put(key, connectionInfo) != null);
        write(m_file);
        return result;
    }

    public void backup() throws Exception
    {
        read();
        File backupFile = null;
        // Pick the first unused "<path>-b<n>" name
        for (int i = 1; backupFile == null;)
        {
            String path = m_file.getPath() + "-b" + i;
            File file = new File(path);
            if (!file.exists())
                backupFile = file;
            i++;
        }
        write(backupFile);
    }

    // Each line: serverConfig,domain,user,password with '\' escaping '\' and ','
    private void read() throws Exception
    {
        // A missing file yields an empty map rather than an error.
        if (!m_file.exists())
        {
            m_connectionInfoMap = new LinkedHashMap();
            return;
        }
        Map connectionInfos = new LinkedHashMap();
        BufferedReader bufferedReader = new BufferedReader(new FileReader(m_file));
        try
        {
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                Reader reader = new StringReader(line);
                // Fields are read in file order server config, domain, user, whereas the key and
                // ConnectionInfo take user before domain.
                String serverConfigName = readToken(reader);
                String loginDomainName = readToken(reader);
                String loginUserName = readToken(reader);
                String password = readPassword(reader);
                DocbaseConnectionFileKey key = new DocbaseConnectionFileKey(serverConfigName, loginUserName, loginDomainName);
                ConnectionInfo connectionInfo = new ConnectionInfo(serverConfigName, loginUserName, loginDomainName,
                        password);
                // A repeated key replaces the earlier value but keeps its first position.
                connectionInfos.put(key, connectionInfo);
            }
        }
        finally
        {
            bufferedReader.close();
        }
        // The map is replaced only after the whole file has parsed, so a parse error leaves the
        // previous contents in place.
        m_connectionInfoMap = new LinkedHashMap(connectionInfos);
    }

    private String readToken(Reader reader) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        for (;;)
        {
            int ch = reader.read();
            // An unescaped comma (code 44) ends the field; an empty field becomes null, so an
            // empty domain reads back as null.
            if (ch == 44)
                return (buffer.length() == 0) ? null : buffer.toString();
            // A backslash (code 92) must be followed by a backslash or a comma; anything else, end
            // of line included, makes the file invalid.
            if (ch == 92)
            {
                int next = reader.read();
                if (next == 92)
                {
                    buffer.append('\\');
                    continue;
                }
                if (next == 44)
                {
                    buffer.append(',');
                    continue;
                }
                throw DocbaseConnectionFileException.invalidConnectionFile(m_file.getName());
            }
            if (ch == -1)
            {
                // A line that ends before its third unescaped comma is invalid; a blank line fails
                // this way too.
                throw DocbaseConnectionFileException.invalidConnectionFile(m_file.getName());
            }
            buffer.append((char) ch);
        }
    }

    private String readPassword(Reader reader) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        // The password is the rest of the line, taken verbatim with no unescaping, and may contain
        // commas.
        for (int ch; (ch = reader.read()) != -1;)
        {
            buffer.append((char) ch);
        }
        String result = buffer.toString();
        return result;
    }

    private void write(File file) throws Exception
    {
        // Writing to <path>.tmp first means an error while writing leaves the existing target file
        // untouched.
        File tempFile = new File(file.getPath() + ".tmp");
        BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
        try
        {
            Iterator it = m_connectionInfoMap.values().iterator();
            while (it.hasNext())
            {
                StringBuffer builder = new StringBuffer();
                ConnectionInfo connectionInfo = (ConnectionInfo) it.next();
                writeToken(connectionInfo.getServerConfigName(), builder);
                builder.append(',');
                writeToken(connectionInfo.getDomain(), builder);
                builder.append(',');
                writeToken(connectionInfo.getUserName(), builder);
                builder.append(',');
                builder.append(connectionInfo.getPassword());
                String line = builder.toString();
                bw.write(line);
                bw.newLine();
            }
            bw.flush();
        }
        finally
        {
            bw.close();
        }
        // The target is deleted before the rename; if the rename then fails, IOException is
        // raised.
        file.delete();
        if (!tempFile.renameTo(file))
            throw new IOException("Unable to replace " + file.getPath());
    }

    private void writeToken(String token, StringBuffer builder) throws Exception
    {
        // A null field is written as nothing, which readToken turns back into null.
        if (token == null)
            return;
        Reader reader = new StringReader(token);
        for (int ch; (ch = reader.read()) != -1;)
        {
            // Example: the value a,b\c is written as a\,b\\c.
            if ((ch == 92) || (ch == 44))
                builder.append('\\');
            builder.append((char) ch);
        }
    }

    private final File m_file;
    private Map m_connectionInfoMap = new LinkedHashMap();
}
