/*
 * Holds the state of one item as it moves through the index agent queue: object id, connector,
 * status, sizes, operation, collection names, and three lists of history events (full history,
 * warnings, errors). Status changes go through updateWithMessage, which appends an event each time
 * and never leaves FAILED once reached, while addWarning records a warning without touching
 * status. Items merged in by mergeWorkItem are kept, and finalizeProcessing pushes this item's
 * final status to each of them before asking the connector to finalize this item. Equality rests
 * on a private per-instance object, so two AbstractWorkItem instances are equal only when they are
 * the same instance.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnectorClientData;
import com.seldevia.server.impl.fulltext.indexagent.core.IDocbaseOperation;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

abstract class AbstractWorkItem implements IWorkItem  {

	private static final String[] EMPTY_ARRAY = new String[0];

	/**
	 * Each of the four new-item constructors stamps creation and current-operation time with one
	 * clock reading and starts both sizes at zero. Each then calls update, which adds one history
	 * event with an empty message for the starting status, plus a warning or error entry when that
	 * status is WARNING or FAILED. This constructor and the next default the operation to ADD and
	 * use synchronized lists.
	 */
	protected AbstractWorkItem(String objectId, IConnectorClientData clientData, IConnector connector, ItemStatus itemStatus,
                               long itemTimeStamp, ItemDebugMode itemDebugMode, String connectorTag) {
		final long now = System.currentTimeMillis();
        init(now, now, itemTimeStamp, objectId, clientData, connector, itemStatus,
							Collections.synchronizedList(new ArrayList()),
                            Collections.synchronizedList(new ArrayList()),
                            Collections.synchronizedList(new ArrayList()),
                            0, 0, ItemOperation.ADD, itemDebugMode, connectorTag, null, null);

        update(itemStatus);
	}
    protected AbstractWorkItem(String objectId, IConnectorClientData clientData, IConnector connector, ItemStatus itemStatus,
                               long itemTimeStamp, ItemDebugMode itemDebugMode, String connectorTag,
                               String priorCollectionName, String currentCollectionName) {
        final long now = System.currentTimeMillis();
        init(now, now, itemTimeStamp, objectId, clientData, connector, itemStatus,
							Collections.synchronizedList(new ArrayList()),
                            Collections.synchronizedList(new ArrayList()),
                            Collections.synchronizedList(new ArrayList()),
                            0, 0, ItemOperation.ADD, itemDebugMode, connectorTag, priorCollectionName, currentCollectionName);

        update(itemStatus);
    }

    /**
     * Unlike the two constructors above, these take the operation explicitly and use plain
     * LinkedLists, which have no locking of their own.
     */
    protected AbstractWorkItem(ItemOperation itemOperation, String objectId, IConnectorClientData clientData, IConnector connector, ItemStatus itemStatus,
                               long itemTimeStamp, ItemDebugMode itemDebugMode, String connectorTag) {
        final long now = System.currentTimeMillis();
        init(now, now, itemTimeStamp, objectId, clientData, connector, itemStatus,
						new LinkedList(), new LinkedList(), new LinkedList(),
                        0, 0, itemOperation, itemDebugMode, connectorTag, null, null);

        update(itemStatus);
	}
    protected AbstractWorkItem(ItemOperation itemOperation, String objectId, IConnectorClientData clientData, IConnector connector, ItemStatus itemStatus,
                               long itemTimeStamp, ItemDebugMode itemDebugMode, String connectorTag,
                               String priorCollectionName, String currentCollectionName) {
        final long now = System.currentTimeMillis();
        init(now, now, itemTimeStamp, objectId, clientData, connector, itemStatus,
						new LinkedList(), new LinkedList(), new LinkedList(),
                            0, 0, itemOperation, itemDebugMode, connectorTag, priorCollectionName, currentCollectionName);

        update(itemStatus);
    }

    /**
     * The source's list objects are stored directly, and an AbstractWorkItem source returns its
     * own lists, so both items then share history, warnings and errors. Merged items, the pending
     * handle, extra steps, batch and type are not carried over, and no history event is added. The
     * copy gets its own identity object, so it never equals the source.
     */
    protected AbstractWorkItem(IWorkItem workItem) {
        init(workItem.getCreationTimeStamp(), workItem.getCurrentOperationTimeStamp(), workItem.getItemTimeStamp(), workItem.getObjectId(),
                        workItem.getClientData(), workItem.getConnector(), workItem.getStatus(),
                        workItem.getHistory(), workItem.getWarnings(), workItem.getErrors(),
                        workItem.getTotalContentSize(), workItem.getDftXmlSize(), workItem.getOperation(), workItem.getDebugMode(),
                        workItem.getConnectorTag(), workItem.getPriorCollectionName(), workItem.getCurrentCollectionName());
    }

    /**
     * Moves an item onto a new operation and collection pair while keeping its id, connector,
     * status, debug mode and timestamps. The fresh lists are unsynchronized ArrayLists.
     */
    protected AbstractWorkItem(ItemOperation itemOperation, String priorCollectionName, String currentCollectionName, IWorkItem workItem) {
        // History, warnings and errors start empty; sizes are reset.
        init(workItem.getCreationTimeStamp(), workItem.getCurrentOperationTimeStamp(), workItem.getItemTimeStamp(),
                        workItem.getObjectId(), workItem.getClientData(), workItem.getConnector(),
                        workItem.getStatus(), new ArrayList(), new ArrayList(), new ArrayList(),
                        0, 0, itemOperation, workItem.getDebugMode(), workItem.getConnectorTag(),
                        priorCollectionName, currentCollectionName);
    }

    /**
     * Every constructor assigns its fields through this method. It stores the given lists as they
     * are and makes no copies.
     */
    private void init(long creationTimeStamp, long currentOperationTimeStamp, long itemTimeStamp, String objectId, IConnectorClientData clientData,
                        IConnector connector, ItemStatus itemStatus,
                        List history, List warnings, List errors, long totalContentSize, long dftXmlSize,
                        ItemOperation itemOperation, ItemDebugMode itemDebugMode, String connectorTag,
                        String priorCollectionName, String currentCollectionName) {
		m_creationTimeStamp = creationTimeStamp;
        m_currentOperationTimeStamp = currentOperationTimeStamp;
        m_itemTimeStamp = itemTimeStamp;
		m_objectId = objectId;
		m_clientData = clientData;
		m_connector = connector;
		m_status = itemStatus;
		m_history = history;
		m_warnings = warnings;
		m_errors = errors;
		m_totalContentSize = totalContentSize;
        m_dftXmlSize = dftXmlSize;
        m_itemOperation = itemOperation;
        m_itemDebugMode = itemDebugMode;
        m_connectorTag = connectorTag;
        m_priorCollectionName = priorCollectionName;
        m_currentCollectionName = currentCollectionName;
    }


	public String getObjectId() {
		return m_objectId;
	}

	public IConnectorClientData getClientData() {
		return m_clientData;
	}

	public IConnector getConnector() {
		return m_connector;
	}

	public ItemStatus getStatus() {
		return m_status;
	}

	public List getHistory() {
		return m_history;
	}

	public List getWarnings() {
		return m_warnings;
	}

	public List getErrors() {
		return m_errors;
	}

	public long getCreationTimeStamp() {
		return m_creationTimeStamp;
	}

    public long getCurrentOperationTimeStamp() {
        return m_currentOperationTimeStamp;
    }

    public void setCurrentOperationTimeStamp(long currentOperationTimeStamp) {
        m_currentOperationTimeStamp = currentOperationTimeStamp;
    }

    public long getItemTimeStamp() {
        return m_itemTimeStamp;
    }

	/**
	 * Only the two size fields are read and written under the instance lock; the other setters
	 * here take no lock.
	 */
	public synchronized long getTotalContentSize() {
		return m_totalContentSize;
	}

	public synchronized void setTotalContentSize(long totalContentSize) {
		m_totalContentSize = totalContentSize;
	}

	public synchronized long getDftXmlSize() {
		return m_dftXmlSize;
	}

	public synchronized void setDftXmlSize(long dftXmlSize) {
		m_dftXmlSize = dftXmlSize;
	}

    public ItemOperation getOperation() {
        return m_itemOperation;
    }

    public ItemDebugMode getDebugMode() {
        return m_itemDebugMode;
    }

    public void setDebugMode(ItemDebugMode itemDebugMode) {
        m_itemDebugMode = itemDebugMode;
    }

    public void update(ItemStatus status) {
		updateWithMessage(status, "");
	}

	/**
	 * Every call appends one event to history. A WARNING event also goes to warnings, and a FAILED
	 * event also goes to errors. Status changes only when the new status differs and the current
	 * one is not FAILED. For example, after FAILED, update(DONE) still records a DONE event, but
	 * the status stays FAILED.
	 */
	public void updateWithMessage(ItemStatus status, String message)
    {
		ConcreteHistoryEvent historyEvent = new ConcreteHistoryEvent(status, message);

		if (status == ItemStatus.WARNING) {
			m_warnings.add(historyEvent);
		}
		if (status == ItemStatus.FAILED) {
			m_errors.add(historyEvent);
		}
		if (m_status != status && m_status != ItemStatus.FAILED) {
			m_status = status;
			// m_creationTimeStamp is overwritten on each real status change, so it holds the time
			// of the latest change rather than the time of construction.
			m_creationTimeStamp = historyEvent.getTimeStamp();
		}
		m_history.add(historyEvent);
	}

    /**
     * Logs the warning and adds an event tagged with the current status to warnings only. History
     * and status are left alone, but finalizeProcessing later turns a DONE item with any warning
     * into WARNING.
     */
    public void addWarning(String warning) {
        DfLogger.warn(this, warning, EMPTY_ARRAY, null);
		ConcreteHistoryEvent historyEvent = new ConcreteHistoryEvent(m_status, warning);
		m_warnings.add(historyEvent);
	}

    /**
     * The operation that sorts later in ItemOperation's order wins. When the other item's
     * operation sorts after this one's, this item takes both that operation and the other item's
     * prior collection name, even a null one. Either way the other item is kept, so
     * finalizeProcessing can report back to it.
     */
    public void mergeWorkItem(final IWorkItem wi) {
        if (getOperation().compareTo(wi.getOperation()) < 0) {
            setPriorCollectionName(wi.getPriorCollectionName()); //could be null and we want to keep null.
            m_itemOperation = wi.getOperation();
        }
        m_mergedItems.add(wi);

    }

    /**
     * Retain a Handle to the pending item that corresponds to this item.
     * This handle can be used to activate or kill the pending item.
     *
     * @param pendingItemHandle the handle to the pending item in the pending queue
     */
    public void registerPendingItem(IPendingItemHandle pendingItemHandle) {
        m_pendingItemHandle = pendingItemHandle;
    }

    /**
     * Activate the pending item corresponding to this item.
     * This call depends on a previous call to 'registerPendingItem()'
     */
    public void activatePendingItem() {
        if (DfLogger.isDebugEnabled(this)) {
            DfLogger.debug(this, "DM_WORK_ITEM_ACTIVATE_PENDING", new String[]{toString()}, null);
        }
        // Without a registered handle, only the debug log happens.
        if (m_pendingItemHandle != null) {
            m_pendingItemHandle.activate();
        }
    }

    /**
     * Abort the pending item corresponding to this item.
     * This call depends on a previous call to 'registerPendingItem()'
     */
    protected void killPendingItem() {
        if (DfLogger.isDebugEnabled(this)) {
            DfLogger.debug(this, "DM_WORK_ITEM_KILL_PENDING", new String[]{toString()}, null);
        }
        // Same rule as activation: with no registered handle the kill is skipped.
        if (m_pendingItemHandle != null) {
            m_pendingItemHandle.kill();
        }
    }

    /**
     * The order of steps matters. DONE is promoted to WARNING first, so that merged items receive
     * the final status. Each merged item is then updated and finalized in turn, which recurses
     * through its own merged items. Only after that is the connector asked to finalize this item.
     */
    public void finalizeProcessing(IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory) {
        if (DfLogger.isDebugEnabled(this)) {
            DfLogger.debug(this, "DM_WORK_ITEM_FINALIZE", new String[]{toString()}, null);
        }
        if(getStatus() == ItemStatus.DONE && getWarnings().size() > 0) {
            m_status = ItemStatus.WARNING;
        }
        for(Iterator it = m_mergedItems.iterator(); it.hasNext();) {
            IWorkItem mergedItem = (IWorkItem)it.next();
            final String descrStatus = DfLogger.getFullMessage("DM_INDEX_AGENT_MERGED_FINALIZE",
                    new String[]{getObjectId(), getStatus().toString()} );
            // The merged item applies its own FAILED rule, so a merged item that already failed
            // stays FAILED.
            mergedItem.updateWithMessage(getStatus(), descrStatus);
            mergedItem.finalizeProcessing(retryableDocbaseOperationFactory);
        }
        // With no connector, nothing more happens. IndexAgentException and DfException from the
        // connector call are logged with the object id and are not passed on to the caller.
        if(getConnector() != null) {
            try {
                final IDocbaseOperation operation = retryableDocbaseOperationFactory.getRetryableDocbaseOperation(
                        new IDocbaseOperation() {
                                public Object doIt() throws IndexAgentException {
                                    getConnector().finalizeProcessing(AbstractWorkItem.this);
                                    return null;
                                }
                            });
                // Running the wrapped operation puts the connector call under the factory's retry
                // handling.
                operation.doIt();
            }  catch (com.seldevia.server.impl.fulltext.indexagent.IndexAgentException e) {
                DfLogger.error(this, "DM_INDEX_AGENT_EXCEPTION_DURING_ITEM_FINALIZATION",
                        new String[]{getObjectId(), e.getMessage()}, e);
            }
            catch(DfException e){
                DfLogger.error(this, "DM_INDEX_AGENT_EXCEPTION_DURING_ITEM_FINALIZATION",
                        new String[]{getObjectId(), e.getMessage()}, e);                
            }
         }
    }

	public final Object getIdentityObject() {
		return m_identityObject;
	}
	
	public final boolean equals(Object o) {
		if(o instanceof IWorkItem)
			return equals((IWorkItem)o);
		return false;
	}
	
	public final boolean equals(IWorkItem o) {
		// Compares identity objects by reference, not field contents, so two items with the same
		// object id are still unequal.
		return getIdentityObject() == o.getIdentityObject();
	}

	public final int hashCode() {
		// Consistent with equals because both rest on the same per-instance object.
		return getIdentityObject().hashCode();
	}

    /**
     * Reads the sizes through their synchronized getters and prints the lists through their own
     * toString.
     */
    public String toString() {
        return new StringBuilder().append("AbstractWorkItem{m_objectId='").append(m_objectId).append("'").
        append(", m_clientData=").append(m_clientData).
        append(", m_connector=").append(m_connector).
        append(", m_status=").append(m_status).
        append(", m_history=").append(m_history).
        append(", m_warnings=").append(m_warnings).
        append(", m_errors=").append(m_errors).
        append(", m_creationTimeStamp=").append(m_creationTimeStamp).
        append(", m_itemTimeStamp=").append(m_itemTimeStamp).
        append(", m_totalContentSize=").append(getTotalContentSize()).
        append(", m_dftXmlSize=").append(getDftXmlSize()).
        append(", m_itemOperation=").append(m_itemOperation).
        append(", m_pendingItemHandle=").append(m_pendingItemHandle).
        append(", m_priorCollectionName=").append(m_priorCollectionName).
        append(", m_currentCollectionName=").append(m_currentCollectionName).
        append(", m_mergedItems=").append(m_mergedItems).
        append("}").toString();
    }

    /**
     * Messages are joined with no separator, errors before warnings: errors ["a"] and warnings
     * ["b", "c"] give "abc".
     */
    public String errorsAndWarningsToString() {
        List errors = getErrors();
        List warnings = getWarnings();

        StringBuffer sb = new StringBuffer();

        IWorkItem.HistoryEvent evt;
        for (Iterator ii= errors.iterator(); ii.hasNext();) {
            evt = (IWorkItem.HistoryEvent) ii.next();
            sb.append(evt.getMessage());
        }
        for (Iterator ii= warnings.iterator(); ii.hasNext();) {
            evt = (IWorkItem.HistoryEvent) ii.next();
            sb.append(evt.getMessage());
        }
        return sb.toString();
    }


    public String getConnectorTag() {
        return m_connectorTag;
    }

    public String getPriorCollectionName() {
        return m_priorCollectionName;
    }

    public String getCurrentCollectionName() {
        return m_currentCollectionName;
    }

    public void setCurrentCollectionName(String currentCollectionName) {
        m_currentCollectionName = currentCollectionName;
    }

    public void setPriorCollectionName(String priorCollectionName) {
        m_priorCollectionName = priorCollectionName;
    }

    /**
     * The list is created on first use.
     */
    public void addExtraStep(ExtraStepWorkItem step) {
        if (m_extraSteps == null) {
            m_extraSteps = new ArrayList();
        }
        m_extraSteps.add(step);
    }

    /**
     * Steps come out last in, first out: after adding A then B, calls return B, then A, then null.
     */
    public ExtraStepWorkItem getAndRemoveNextExtraStepWorkItem() {
        if (m_extraSteps != null && !m_extraSteps.isEmpty()) {
            return (ExtraStepWorkItem) m_extraSteps.remove(m_extraSteps.size() - 1);
        }
        return null;
    }

    /**
     * Appends the other item's error, warning and history events to this item's lists, in that
     * order, without changing this item's status.
     */
    public void addMessages(IWorkItem from) {
        IWorkItem.HistoryEvent evt;
        for (Iterator ii= from.getErrors().iterator(); ii.hasNext();) {
            evt = (IWorkItem.HistoryEvent) ii.next();
            m_errors.add(evt);
        }
        for (Iterator ii= from.getWarnings().iterator(); ii.hasNext();) {
            evt = (IWorkItem.HistoryEvent) ii.next();
            m_warnings.add(evt);
        }
        for (Iterator ii= from.getHistory().iterator(); ii.hasNext();) {
            evt = (IWorkItem.HistoryEvent) ii.next();
            m_history.add(evt);
        }
    }

    public IDfFtBatchOpManager getBatch() {
        return m_batchOpMgr;
    }

    public void setBatch(final IDfFtBatchOpManager bom) {
        m_batchOpMgr = bom;
    }

    protected void setObjectId(String id) {
        m_objectId = id;
    }

    /**
     * Event record stamped with the wall-clock time in milliseconds when it is created. Nothing in
     * this class changes its fields after that.
     */
    private static class ConcreteHistoryEvent implements IWorkItem.HistoryEvent {
		public ConcreteHistoryEvent(ItemStatus status, String message) {
			long now = new Date().getTime();
			m_timeStamp = now;
			m_message = message;
			m_status = status;
		}

		public long getTimeStamp() {
			return m_timeStamp;
		}

		public ItemStatus getStatus() {
			return m_status;
		}

		public String getMessage() {
			return m_message;
		}

		public String toString() {
	        return new StringBuilder().append("ConcreteHistoryEvent{m_creationTimeStamp=").append(m_timeStamp).
	        append(", m_status=").append(m_status).
	        append(", m_message='").append(m_message).append("'").
	        append("}").toString();
	    }

		long m_timeStamp;
		ItemStatus m_status;
		String m_message;
	}

    public String getType() {
        return m_objectType;
    }

    public void setType(String type) {
        m_objectType = type;
    }

	private String m_objectId;
	private IConnectorClientData m_clientData;
	private IConnector m_connector;
	private ItemStatus m_status;
	private List m_history;
	private List m_warnings;
	private List m_errors;
	private long m_creationTimeStamp;
    private long m_currentOperationTimeStamp;
    private long m_itemTimeStamp;
	private long m_totalContentSize;
    private long m_dftXmlSize;
    private ItemOperation m_itemOperation;
    private ItemDebugMode m_itemDebugMode;
    /**
     * Filled only by mergeWorkItem and read by finalizeProcessing. The list itself has no locking.
     */
    private final List m_mergedItems = new ArrayList();
	/**
	 * Stays null until registerPendingItem is called.
	 */
	private IPendingItemHandle m_pendingItemHandle = null;
	/**
	 * Created fresh for each instance. It is the sole basis of equals and hashCode.
	 */
	private final Object m_identityObject = new Object();
    private String m_connectorTag;
    private String m_debugDirectory = null;
    private String m_priorCollectionName;
    private String m_currentCollectionName;
    /**
     * Created lazily by addExtraStep and used as a stack.
     */
    private List m_extraSteps = null;
    private IDfFtBatchOpManager m_batchOpMgr = null;
    private String m_objectType=null;
}
