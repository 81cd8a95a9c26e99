/*
 * Turns the index agent's status into DOM documents and a plain map. Both generate methods create
 * a document, add an ia_status root and fill it from AgentStatusAnalyzer, which reads the status
 * held by Context. generateRawStatus adds only the latest snapshot, while generateStatus also adds
 * the computed averages and the given work items. generateSnapshot sorts each resource of a
 * snapshot by its name into one of four element builders, three of which keep only a fixed set of
 * counters. getQueuesSize reads the same latest snapshot into a name-to-size map instead of XML.
 */
package com.seldevia.server.impl.fulltext.indexagent.status;

import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds XML documents describing the status of the index agent.
 */
public final class AgentStatusXmlWriter
{
    /**
     * Tag names of the output elements; the builders choose one by matching a counter key
     * case-insensitively, for example Paused Time becomes pausedtime.
     */
    private static final String RESOURCE = "resource";

    private static final String WORKERTHREAD = "workerthread";

    private static final String QUEUE = "queue";

    private static final String PAUSEDTIME = "pausedtime";

    private static final String IDLETIME = "idletime";

    private static final String RUNNINGTIME = "runningtime";

    private static final String BLOCKINGTIME = "blockingtime";

    private static final String STATE = "state";

    private static final String ITEMCOUNT = "itemcount";

    private static final String SIZE = "size";

    private static final String THREADMANAGER = "threadmanager";

    private static final String TOTALTIME = "totaltime";

    public AgentStatusXmlWriter()
    {
    }

    public static void serializeXml(Document docStatus, OutputStream xmlStream) throws IOException
    {
    }

    /**
     * Returns the snapshot of current status in IAgentStatus component
     * @return the document with the last snapshot of the IAgentStatus component
     */
    public Document generateRawStatus()
    {
        // The analyzer has no fields of its own; each call reads the current status through
        // Context, so a snapshot gathered later is not in this document.
        AgentStatusAnalyzer analyzer = new AgentStatusAnalyzer();
        StatusSnapshot lastSnapshot = analyzer.getLastSnapshot();

        Document docOutput = makeDocument();
        Element rootElem = generateRoot(docOutput);
        // With no snapshot gathered yet, the result is just the empty ia_status root.
        if (lastSnapshot != null)
            rootElem.appendChild(generateSnapshot(docOutput, lastSnapshot));
        return docOutput;
    }

    /**
     * Returns the snapshot of a current state
     */
    public Document generateStatus(List currentItems)
    {
        Document docOutput = makeDocument();
        Element rootElem = generateRoot(docOutput);

        //  When the context is not initialized returns just the empty root
        if (!Context.isInitialized())
            return docOutput;

        // The initialization check above must come first, because the analyzer reaches the status
        // through Context.getInstance().
        AgentStatusAnalyzer analyzer = new AgentStatusAnalyzer();
        StatusSnapshot lastSnapshot = analyzer.getLastSnapshot();
        // Each average is null while the history holds no snapshot; getAverages spans the oldest
        // to the newest snapshot in the history, while the other two are measured from the status
        // starting time.
        IResourceCounters allAverages = analyzer.getAllAverages();
        IResourceCounters allAveragesUptoLastActivity = analyzer.getAllAveragesUptoLastActivity();
        IResourceCounters averages = analyzer.getAverages();

        // Children are appended in a fixed order: snapshot, all averages, averages up to last
        // activity, current averages, then work items; the three resource elements are told apart
        // only by their name attribute.
        if (lastSnapshot != null)
            rootElem.appendChild(generateSnapshot(docOutput, lastSnapshot));
        if (allAverages != null)
            rootElem.appendChild(generateResourceElement(docOutput, RESOURCE,
                    allAverages));
        if (allAveragesUptoLastActivity != null)
            rootElem.appendChild(generateResourceElement(docOutput, RESOURCE,
                    allAveragesUptoLastActivity));
        if (averages != null)
            rootElem.appendChild(generateResourceElement(docOutput, RESOURCE,
                    averages));
        // A null list leaves out the workitems element, while an empty list yields an empty
        // workitems element.
        if (currentItems != null)
            rootElem.appendChild(generateWorkItemsElement(docOutput, currentItems));

        return docOutput;
    }

    /**
     * Builds one item element per entry in list order; every entry must be an IWorkItem or the
     * cast fails.
     */
    private Element generateWorkItemsElement(Document docOutput, List currentItems)
    {
        Element workitemsElem = docOutput.createElement("workitems");
        for (int i = 0; i < currentItems.size(); i++)
        {
            IWorkItem workItem = (IWorkItem)currentItems.get(i);
            Element itemElem = generateItemElement(docOutput, workItem);
            workitemsElem.appendChild( itemElem);
        }
        return workitemsElem;
    }

    /**
     * Writes six text children under item; createtime and submittime show only the time of day as
     * HH:mm:ss in the JVM default time zone, so the date part is not kept.
     */
    private Element generateItemElement(Document docOutput, IWorkItem workItem)
    {
        Element itemElem = docOutput.createElement("item");

        String objectID = workItem.getObjectId();
        String queueID = workItem.getConnectorTag();
        String status = workItem.getStatus().toString();
        String createTime;
        String submitTime;
        // SimpleDateFormat is not thread-safe, so the shared static formatter is locked while both
        // times are formatted.
        synchronized (s_timeFormat)
        {
            createTime = s_timeFormat.format(new Date(workItem.getCreationTimeStamp()));
            submitTime = s_timeFormat.format(new Date(workItem.getCreationTimeStamp()));
        }
        String message = workItem.errorsAndWarningsToString();

        Element e = docOutput.createElement("objectid");
        e.appendChild( docOutput.createTextNode( objectID));
        itemElem.appendChild( e);
        e = docOutput.createElement("queueid");
        e.appendChild( docOutput.createTextNode( queueID));
        itemElem.appendChild( e);
        e = docOutput.createElement("status");
        e.appendChild( docOutput.createTextNode( status));
        itemElem.appendChild( e);
        e = docOutput.createElement("createtime");
        e.appendChild( docOutput.createTextNode( createTime));
        itemElem.appendChild( e);
        e = docOutput.createElement("submittime");
        e.appendChild( docOutput.createTextNode( submitTime));
        itemElem.appendChild( e);
        e = docOutput.createElement("message");
        e.appendChild( docOutput.createTextNode( message));
        itemElem.appendChild( e);

        return itemElem;
    }

    /**
     * Adds the root as the document element; a DOM document accepts only one, so this runs once
     * per new document.
     */
    private Element generateRoot(Document docOutput)
    {
        Element rootElem = docOutput.createElement("ia_status");
        docOutput.appendChild( rootElem);
        return rootElem;
    }

    /**
     * Returns the size of each queue of a current state
     */
    public HashMap<String, Object> getQueuesSize()
    {
        // Maps each queue resource name in the last snapshot to its Size counter as a string, so a
        // resource whose name contains Queue and whose Size is 12 gives an entry with the value
        // "12"; the map is empty when no snapshot exists.
        HashMap<String, Object> queuesAndSize = new HashMap<>();
        AgentStatusAnalyzer analyzer = new AgentStatusAnalyzer();
        StatusSnapshot lastSnapshot = analyzer.getLastSnapshot();

        if (lastSnapshot != null)
        {
            Iterator resourceIterator = lastSnapshot.getResources();
            while (resourceIterator.hasNext())
	        {
                ResourceCounters resourceCounters = (ResourceCounters)resourceIterator.next();
                String fieldName = resourceCounters.getName();
               
		        // Uses the same name test that generateSnapshot uses for queue elements, so the
		        // map and the XML cover the same resources; the test is case-sensitive, so other
		        // casings such as QUEUE do not match.
		        if (fieldName.contains("queue") || fieldName.contains("Queue"))
                {
                    Iterator keys = resourceCounters.keys();
                    while (keys.hasNext())
                    {
                       String key = (String)keys.next();
                       String value = resourceCounters.get(key).toString();
                       // Keys compare case-insensitively; if two keys differ only in case, the
                       // later one in iteration order overwrites the entry.
                       if (key.equalsIgnoreCase("Size"))
		               {
                            queuesAndSize.put(fieldName, value);
                       } 
                    }
                }
	        }
        }
        return queuesAndSize;
    }

    /**
     * Emits one child per resource, with the snapshot time as the date attribute in Date.toString
     * form. The first matching name test wins: names containing Connector: or Worker: become
     * workerthread, then names containing queue or Queue become queue, then names containing
     * Connectors, Exporters, Indexers or Finalizers become threadmanager. All other resources,
     * such as Active Item Registry or Indexer Plugin, become a generic resource that lists every
     * counter.
     */
    private Element generateSnapshot(Document docOutput,
            StatusSnapshot lastSnapshot)
    {
        Element snapshotElem = docOutput.createElement("snapshot");
        snapshotElem.setAttribute("date", lastSnapshot.getTime()
                .getTime().toString());
        Iterator resourceIterator = lastSnapshot.getResources();
        while (resourceIterator.hasNext())
        {
            // The cast needs every resource in a snapshot to be a ResourceCounters, which is how
            // AgentStatus.createSnapshot builds them.
            ResourceCounters resourceCounters = (ResourceCounters)
                                resourceIterator.next();
            String fieldName = resourceCounters.getName();
		    
            // Connector: with its colon does not match Connectors, so per-thread resources and
            // their managers end up in different element kinds.
            if (fieldName.contains("Connector:") || fieldName.contains("Worker:"))
		    {
                snapshotElem.appendChild(
                     generateThreadElement( docOutput, WORKERTHREAD,
                     resourceCounters));
            } 
            else if (fieldName.contains("queue") || fieldName.contains("Queue"))
		    {
                snapshotElem.appendChild(
                     generateQueueElement( docOutput, QUEUE,
                     resourceCounters));
            } 
            else if (fieldName.contains("Connectors") || fieldName.contains("Exporters") ||
            		 fieldName.contains("Indexers") || fieldName.contains("Finalizers"))
		    {
		    	snapshotElem.appendChild(
                    generateManagerElement( docOutput, THREADMANAGER,
                    resourceCounters));
            }
		    else    
		    {
		        snapshotElem.appendChild(
                    generateResourceElement( docOutput, RESOURCE,
                    resourceCounters));
		    }
        }
        return snapshotElem;
    }

    /**
     * Keeps only the Size counter, as a size child; all other queue counters are left out of the
     * XML.
     */
    private Element generateQueueElement(Document docOutput, String tagName,
            IResourceCounters resourceCounters)
    {
        Element resourceElem = docOutput.createElement( tagName);
        resourceElem.setAttribute("name", resourceCounters.getName());
        Iterator keys = resourceCounters.keys();
        while ( keys.hasNext())
        {
           String key = (String)keys.next();
           String value = resourceCounters.get(key).toString();
           Element counterElem = null;
           if (key.equalsIgnoreCase("Size"))
               counterElem = docOutput.createElement( SIZE);
           
           if (counterElem != null)
           {
                counterElem.appendChild(docOutput.createTextNode( value));
                resourceElem.appendChild(counterElem);
           }
        }
        return resourceElem;
    }

    /**
     * Keeps only Paused Time and Total Time, as pausedtime and totaltime children, in the order
     * the counters iterate.
     */
    private Element generateManagerElement(Document docOutput, String tagName,
            IResourceCounters resourceCounters)
    {
        Element resourceElem = docOutput.createElement( tagName);
        resourceElem.setAttribute("name", resourceCounters.getName());
        Iterator keys = resourceCounters.keys();
        while ( keys.hasNext())
        {
           String key = (String)keys.next();
           String value = resourceCounters.get(key).toString();
           Element counterElem = null;
           if (key.equalsIgnoreCase("Paused Time"))
                counterElem = docOutput.createElement( PAUSEDTIME);
           else if (key.equalsIgnoreCase("Total Time"))
                counterElem = docOutput.createElement( TOTALTIME);
           
           if (counterElem != null)
           {
                counterElem.appendChild(docOutput.createTextNode( value));
                resourceElem.appendChild(counterElem);
           }
        }
        return resourceElem;
    }

    /**
     * Maps six known thread counters to their tags, for example State to state and Item Count to
     * itemcount; any other key gets no element, though its value is still converted with toString.
     */
    private Element generateThreadElement(Document docOutput, String tagName,
            IResourceCounters resourceCounters)
    {
        Element resourceElem = docOutput.createElement( tagName);
        resourceElem.setAttribute("name", resourceCounters.getName());
        Iterator keys = resourceCounters.keys();
        while ( keys.hasNext())
        {
           String key = (String)keys.next();
           String value = resourceCounters.get(key).toString();
           Element counterElem = null;
           if (key.equalsIgnoreCase("Paused Time"))
                counterElem = docOutput.createElement( PAUSEDTIME);
           else if (key.equalsIgnoreCase("Idle Time"))
                counterElem = docOutput.createElement( IDLETIME);
           else if (key.equalsIgnoreCase("Running Time"))
                counterElem = docOutput.createElement( RUNNINGTIME);
           else if (key.equalsIgnoreCase("Blocking Time"))
                counterElem = docOutput.createElement( BLOCKINGTIME);
           else if (key.equalsIgnoreCase("State"))
                counterElem = docOutput.createElement( STATE);
           else if (key.equalsIgnoreCase("Item Count"))
                counterElem = docOutput.createElement( ITEMCOUNT);
           
           if (counterElem != null)
           {
                counterElem.appendChild(docOutput.createTextNode( value));
                resourceElem.appendChild(counterElem);
           }
        }
        return resourceElem;
    }

    
    /**
     * Copies every counter as a value child named by its key; for example, Indexed Documents/Sec
     * with 2.5 gives a value element whose name attribute is Indexed Documents/Sec and whose text
     * is 2.5. Averages and unclassified resources use this form.
     */
    private Element generateResourceElement(Document docOutput, String tagName,
            IResourceCounters resourceCounters)
    {
        Element resourceElem = docOutput.createElement( tagName);
        resourceElem.setAttribute("name", resourceCounters.getName());
        Iterator keys = resourceCounters.keys();
        while ( keys.hasNext())
        {
           String key = (String)keys.next();
           Element counterElem = docOutput.createElement( "value");
           counterElem.setAttribute( "name", key);
           counterElem.appendChild(docOutput.createTextNode(
              resourceCounters.get(key).toString()));
           resourceElem.appendChild(counterElem);
        }
        return resourceElem;
    }

    /**
     * Obtains the document to fill from the shared factory; generateRoot then adds its single root
     * element.
     */
    private Document makeDocument()
    {
        return s_xmlUtilsFactory.newDocument();
    }

    /**
     * Shared by all writer instances; callers synchronize on it because SimpleDateFormat is not
     * thread-safe.
     */
    private static final SimpleDateFormat s_timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final XMLUtilsFactory s_xmlUtilsFactory = new XMLUtilsFactory();
}
