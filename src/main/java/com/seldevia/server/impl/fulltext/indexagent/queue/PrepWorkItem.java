/*
 * A concrete work item that starts every instance in ACQUIRED status with NORMAL debug mode and
 * passes all remaining state to AbstractWorkItem. Its four constructors differ in whether they
 * take an explicit operation and whether they take prior and current collection names. It adds a
 * single flag for child objects, which is false unless set.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.server.impl.fulltext.indexagent.connector.IConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnectorClientData;

/**
 * Class which represents an individual item for processing by the
 * indexagent.
 */
public final class PrepWorkItem extends AbstractWorkItem implements IWorkItem
    {
    public PrepWorkItem(String objectId, IConnectorClientData clientData, IConnector connector, long itemTimeStamp, String connectorTag)
        {
        super(objectId, clientData, connector, ItemStatus.ACQUIRED, itemTimeStamp, ItemDebugMode.NORMAL, connectorTag);
        }

    /**
     * The prior and current collection names given here are what PendingItemManager compares to
     * decide whether an item is a move.
     */
    public PrepWorkItem(String objectId, IConnectorClientData clientData, IConnector connector, long itemTimeStamp, String connectorTag, String priorCollectionName, String currentCollectionName)
        {
        super(objectId, clientData, connector, ItemStatus.ACQUIRED, itemTimeStamp, ItemDebugMode.NORMAL, connectorTag, priorCollectionName, currentCollectionName);
        }

    /**
     * This form takes an explicit operation; the forms without one leave that choice to
     * AbstractWorkItem.
     */
    public PrepWorkItem(ItemOperation itemOperation, String objectId, IConnectorClientData clientData, IConnector connector, long itemTimeStamp, String connectorTag)
        {
        super(itemOperation, objectId, clientData, connector, ItemStatus.ACQUIRED, itemTimeStamp, ItemDebugMode.NORMAL, connectorTag);
        }

    public PrepWorkItem(ItemOperation itemOperation, String objectId, IConnectorClientData clientData, IConnector connector, long itemTimeStamp, String connectorTag, String priorCollectionName, String currentCollectionName)
        {
        super(itemOperation, objectId, clientData, connector, ItemStatus.ACQUIRED, itemTimeStamp, ItemDebugMode.NORMAL, connectorTag, priorCollectionName, currentCollectionName);
        }

    public void setAffectsChildObjects(boolean newState)
    	{
    	// This is plain mutable state with no synchronization; it defaults to false.
    	m_affectsChildObjects = newState;
    	}

    public boolean getAffectsChildObjects()
    	{
    	return m_affectsChildObjects;
    	}

    // Signals whether this prep work item affects its child objects.
    private boolean m_affectsChildObjects = false;
    }
