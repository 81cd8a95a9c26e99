/*
 * Wraps a DSadmin client for a FAST index server behind a single process-wide instance:
 * getInstance builds it once from a host and base port, and initialize opens the DSadmin
 * connection. Most operations first fetch the node controller list and then act on each node in
 * turn, reading status pages, copying log files, reading disk status, or starting and stopping
 * processes. Failures from DSadmin are wrapped in DfException, except in isStarted, which reports
 * false instead. checkIfInitialized guards isStarted, getDiskStatus, start and stop by requiring a
 * client, a non-empty host and a non-zero port.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.common.DfException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import no.fast.ds.admin.DSadmin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IndexServer implements IIndexServer
{
    /**
     * Created by initialize; every node and collection query goes through this client.
     */
    private DSadmin m_fastAdmin = null;
    private String m_hostName = null;
    private int m_basePort = 0;
    /**
     * Passed to the DSadmin constructor as the API version.
     */
    public static final String FAST_API_VERSION = "1.1";
    /**
     * Set by the first successful getInstance call; later calls return it and ignore their host
     * and port arguments.
     */
    private static IIndexServer INSTANCE = null;
    /**
     * Appended to a node name to form the local copy's file name, e.g. node n1 gives n1_log.zip.
     */
    private final static String LOG_FILE_SUFFIX = "_log.zip";
    /**
     * Path on each node that getFile is asked to copy.
     */
    private final static String INDEX_SERVER_LOG_FILE = "var/log/all.log" ;
    /**
     * Cluster name passed to suspendIndexing and resumeIndexing.
     */
    private final static String CLUSTER_NAME = "webcluster";

    private IndexServer(String hostname, int baseport) throws DfException
    {
        try
        {
            initialize(hostname, baseport);
        }
        catch(DfException e)
        {
            throw e;
        }
    }

    public boolean isReadyForIndexing()
    {
        // Not implemented.
        System.out.println("IndexServer.isReadyForIndexingNOT_IMPLEMENTED");
        // Returns false whatever the server state, so callers cannot tell ready from not ready.
        return false;
    }

    public boolean isRunningInSuspendMode() throws DfException
    {
        try
        {
            List nodes  = m_fastAdmin.getNodeControllers();
            Iterator nodeIterator = nodes.iterator();
            if (!nodeIterator.hasNext())
            {
                // With no node controllers there is no status page to read, so the server counts
                // as not suspended.
                return false;
            }
            // Only the first node's status page is checked.
            String nodeName = (String) nodeIterator.next();
            String rtsxmlStatusPage = m_fastAdmin.getRTSXMLStatusPage(nodeName);
            Document statusDoc = DOMUtils.getDocumentObject(rtsxmlStatusPage);
            Element el = (Element) DOMUtils.findFirst(statusDoc, "smallestindexdelay");
            // Only the status attribute of the first smallestindexdelay element is read; it must
            // equal "Indexing Suspended", ignoring case, and an empty value means not suspended.
            String runningStatus = el.getAttribute("status");
            if ( ! Utils.isNull(runningStatus) && runningStatus.equalsIgnoreCase("Indexing Suspended") )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            // Any failure, including reading or parsing the status page, surfaces as DfException,
            // unlike in isStarted.
            throw new DfException(e);
        }
    }


    /**
     * Check if FAST Index server is started
     * @return true if any collection has content services or a QR server running
     * @throws DfException
     */

    public boolean isStarted() throws DfException
    {
        // Throws when not initialized; this is the only failure that leaves the method, since
        // errors in the loop become false.
        this.checkIfInitialized();
        boolean returnValue   = false;
        try
        {
            List collectionList = m_fastAdmin.getCollectionList();
            for (Iterator iterator = collectionList.iterator(); iterator.hasNext();)
            {
                String collectionName = (String) iterator.next();
                // One collection with either content services or a QR server running is enough; an
                // empty collection list yields false.
                if(     m_fastAdmin.checkContentServices(collectionName)
                    ||  m_fastAdmin.checkQRServer(collectionName))
                {
                    returnValue = true;
                    break;
                }
            }
        }
        catch(Exception e)
        {
            // A failure talking to the server is read as not started rather than reported.
            returnValue     =   false ;
        }
        return returnValue;
    }

    public void enableSuspendMode() throws DfException
    {
        try
        {
            m_fastAdmin.suspendIndexing(IndexServer.CLUSTER_NAME, 0, 0);

        }
        catch(Exception e)
        {
            throw new DfException(e);
        }

    }

    public void enableIndexingMode() throws DfException
    {
        try
        {
            m_fastAdmin.resumeIndexing(IndexServer.CLUSTER_NAME, 0, 0);
        }
        catch(Exception e)
        {
            throw new DfException(e);
        }

    }


    /**
     * Get the Log Files from all Machines or nodes.
     * @param tempDir
     * @return Vector
     * @throws DfException
     */
    public Vector getLogFilePathFromAllNodes(String tempDir) throws DfException
    {
        Vector filePaths = new Vector();

        try
        {
            List nodes  = m_fastAdmin.getNodeControllers();
            for (Iterator nodeIterator = nodes.iterator(); nodeIterator.hasNext();)
            {
                String nodeName = (String) nodeIterator.next();
                // Each node's log is copied into tempDir as the node name plus LOG_FILE_SUFFIX,
                // e.g. tempDir /tmp and node n1 give /tmp/n1_log.zip.
                String fullFilePath = new File (tempDir, nodeName + IndexServer.LOG_FILE_SUFFIX).getAbsolutePath();
                m_fastAdmin.getFile(nodeName, IndexServer.INDEX_SERVER_LOG_FILE , fullFilePath) ;
                filePaths.addElement(fullFilePath);
            }

            return filePaths ;
        }
        catch (Exception e)
        {
            // The first failing copy ends the loop; files already copied stay on disk but their
            // paths are not returned.
            throw new DfException (e) ;
        }
    }

    /**
     * get the Index Server log file path on the local filesystem.
     * @param nodeName
     * @param tempDir
     * @return String
     * @throws DfException
     */
    public String getLogFilePath(String nodeName, String tempDir) throws DfException
    {
         // The path is built before the copy so the same value is returned once getFile succeeds;
         // the node name is not checked against the node list.
         String fullFilePath = new File (tempDir, nodeName + IndexServer.LOG_FILE_SUFFIX).getAbsolutePath();
        try
        {
            m_fastAdmin.getFile(nodeName, IndexServer.INDEX_SERVER_LOG_FILE , fullFilePath) ;
            return fullFilePath;
        }
        catch (Exception e)
        {
            throw new DfException (e) ;
        }
    }

    /**
     * get the list of nodes. (all nodes)
     * @return List
     * @throws DfException
     */
    public List getIndexServerNodeNames() throws DfException
    {
        try
        {
            List nodes  = m_fastAdmin.getNodeControllers();
            // Copies the node list into a new list, casting each entry to String; a non-string
            // entry fails and is wrapped in DfException.
            List nodeNames = new ArrayList(nodes.size()) ;

            for (Iterator nodeIterator = nodes.iterator(); nodeIterator.hasNext();)
            {
                String nodeName = (String) nodeIterator.next();
                nodeNames.add(nodeName);
            }

            return nodeNames ;
        }
        catch (Exception e)
        {
            throw new DfException (e) ;
        }
    }

	private void initialize(String hostname, int basePort) throws DfException
	{
        m_hostName  =   hostname ;
        m_basePort  =   basePort ;
        try
        {
            m_fastAdmin = new DSadmin(FAST_API_VERSION, m_hostName, m_basePort);

        }
        catch(Exception e)
        {
            throw new DfException(e);
        }
	}

    /**
     * Get the Status of Index Server
     * @return String status is either "running" or "not_running"
     * @throws DfException
     */


	public String getStatus() throws DfException
	{
        // Follows isStarted: an uninitialized server throws, while a connection failure gives
        // "not_running".
        if(isStarted())
        {
            return "running" ;
        }
        else
        {
            return "not_running" ;
        }
	}


    /**
     * Get the List of Disk Status from all the Machines or Nodes
     * @return List
     * @throws DfException
     */
    public List getDiskStatus() throws DfException
    {
        this.checkIfInitialized();

        java.util.List statusList = new ArrayList();
        try
        {
            List nodeControllers  = m_fastAdmin.getNodeControllers();
            for (Iterator iterator = nodeControllers.iterator(); iterator.hasNext(); )
            {
                String host = (String) iterator.next();
                List diskStatus   = m_fastAdmin.getDiskStatus (host);
                // The host name is appended to the list DSadmin returned, which is changed in
                // place, so each result entry is one node's disk status followed by its host.
                diskStatus.add (host) ;
                statusList.add (diskStatus) ;
            }
        }
        catch(Exception e)
        {
            throw new DfException(e);
        }
        return (statusList) ;
    }


    public boolean start() throws DfException
    {
        this.checkIfInitialized();

        boolean status          = false;
        List emptyList          = new Vector();
        try
        {
            List nodeControllers    = m_fastAdmin.getNodeControllers();
			for (Iterator iterator = nodeControllers.iterator(); iterator.hasNext();)
            {
                String host = (String) iterator.next();
                // Each call overwrites status, so the result reflects only the last node, and no
                // nodes gives false.
                status = m_fastAdmin.startProcesses(host, emptyList);
            }
        }
        catch(Exception e)
        {
            throw new DfException(e);
        }
        return status;

    }

    public boolean stop() throws DfException
    {
        this.checkIfInitialized();
        boolean status              = false;
        List emptyList              = new Vector();
        try
        {
        List nodeControllers        = m_fastAdmin.getNodeControllers();
        for (Iterator iterator = nodeControllers.iterator(); iterator.hasNext();)
        {
            String host = (String) iterator.next();
            // As in start, only the last node's result is returned.
            status = m_fastAdmin.stopProcesses(host, emptyList);
        }
        }
        catch(Exception e)
        {
            throw new DfException(e);
        }
        return status;
    }

    private void checkIfInitialized() throws DfException
    {
        // An empty host or a zero base port makes every guarded call throw, even though initialize
        // stored them.
        if(     m_fastAdmin      !=  null
            &&  m_hostName       !=  null && m_hostName.length() != 0
            &&  m_basePort       !=  0 )
        {
            return ;
        }
        else
        {
            throw new DfException("Server controller not initialized");
        }
    }

    public static IIndexServer getInstance(String hostname, int baseport) throws DfException
    {
        if(IndexServer.INSTANCE == null)
        {
            // If the constructor throws, INSTANCE stays null and the next call tries again.
            INSTANCE = new IndexServer(hostname, baseport);
        }

        return INSTANCE;
    }

    /**
     * Manual check that prints node names and log file paths for a fixed host, port, temporary
     * directory and node name; failures are only printed.
     */
    public static void main(String[] args)
    {
        try
        {
            IIndexServer is = IndexServer.getInstance("172.20.68.31", 13000);
            System.out.println(is.getIndexServerNodeNames());
            System.out.println(is.getLogFilePathFromAllNodes("c:\\temp"));
            System.out.println(is.getLogFilePath("indexnode.example", "c:\\temp"));
        }
        catch (DfException e)
        {
            e.printStackTrace();
        }
    }
}
