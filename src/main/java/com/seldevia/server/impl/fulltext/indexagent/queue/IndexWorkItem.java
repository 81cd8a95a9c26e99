/*
 * Wraps a prep work item and forwards almost all IWorkItem state to it: id, status, messages,
 * timestamps, sizes, operation, collection names, extra steps and the pending-item handle. A
 * status change or merge made through the wrapper therefore lands on the shared prep item. The
 * wrapper adds only two fields of its own, a batch operation manager and a DOM Document, and these
 * are never forwarded. getPrepWorkItem returns the wrapped instance. equals and hashCode are also
 * taken from the wrapped item.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.IConnectorClientData;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;

import java.util.List;

import org.w3c.dom.Document;

/**
 * An implementation of IWorkItem that delegates all non-specific methods
 * against an internal prep work item.
 */
public final class IndexWorkItem implements IWorkItem
	{
	/**
	 * No null check is made; every delegating method dereferences the wrapped item, so a null
	 * argument makes them throw NullPointerException when first called.
	 */
	public IndexWorkItem(IWorkItem prepWorkItem)
		{
		m_prepWorkItem = prepWorkItem;
		}

	public String getObjectId()
		{
			return m_prepWorkItem.getObjectId();
		}

	public IConnectorClientData getClientData()
		{
			return m_prepWorkItem.getClientData();
		}

	public IConnector getConnector()
		{
			return m_prepWorkItem.getConnector();
		}

	public ItemStatus getStatus()
		{
			return m_prepWorkItem.getStatus();
		}

	public void update(ItemStatus status)
		{
			// The status is written to the wrapped prep item, so the new status is seen through
			// both the wrapper and the prep item.
			m_prepWorkItem.update(status);
		}

	public void updateWithMessage(ItemStatus status, String message)
		{
			m_prepWorkItem.updateWithMessage(status, message);
		}

	public List getHistory()
		{
			return m_prepWorkItem.getHistory();
		}

	public List getWarnings()
		{
			return m_prepWorkItem.getWarnings();
		}

	public List getErrors()
		{
			return m_prepWorkItem.getErrors();
		}

	public long getCreationTimeStamp()
		{
			return m_prepWorkItem.getCreationTimeStamp();
		}

	public long getCurrentOperationTimeStamp()
		{
			return m_prepWorkItem.getCurrentOperationTimeStamp();
		}

	public void setCurrentOperationTimeStamp(long timeStamp)
		{
			m_prepWorkItem.setCurrentOperationTimeStamp(timeStamp);
		}

	public long getItemTimeStamp()
		{
			return m_prepWorkItem.getItemTimeStamp();
		}

	public long getTotalContentSize()
		{
			return m_prepWorkItem.getTotalContentSize();
		}

	public void setTotalContentSize(long totalContentSize)
		{
			m_prepWorkItem.setTotalContentSize(totalContentSize);
		}

	public long getDftXmlSize()
		{
			return m_prepWorkItem.getDftXmlSize();
		}

	public void setDftXmlSize(long dftXmlSize)
		{
			m_prepWorkItem.setDftXmlSize(dftXmlSize);
		}

	public ItemOperation getOperation()
		{
			return m_prepWorkItem.getOperation();
		}

	public ItemDebugMode	getDebugMode()
		{
			return m_prepWorkItem.getDebugMode();
		}

	public void setDebugMode(ItemDebugMode itemDebugMode)
		{
			m_prepWorkItem.setDebugMode(itemDebugMode);
		}

	public IWorkItem getPrepWorkItem()
		{
			return m_prepWorkItem;
		}

	public void mergeWorkItem(IWorkItem wi)
		{
			// The merge is applied to the wrapped item; this wrapper's batch manager and document
			// are not changed.
			m_prepWorkItem.mergeWorkItem(wi);
		}

	public void registerPendingItem(IPendingItemHandle pendingItemHandle)
		{
			// The handle is passed on to the wrapped item; the wrapper itself stores no handle.
			m_prepWorkItem.registerPendingItem(pendingItemHandle);
		}

	public void activatePendingItem()
		{
			m_prepWorkItem.activatePendingItem();
		}

	public void finalizeProcessing(IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory)
		{
			m_prepWorkItem.finalizeProcessing(retryableDocbaseOperationFactory);
		}

	public Object getIdentityObject()
		{
			return m_prepWorkItem.getIdentityObject();
		}

	public String errorsAndWarningsToString()
		{
			return m_prepWorkItem.errorsAndWarningsToString();
		}


	public String getConnectorTag()
		{
			return m_prepWorkItem.getConnectorTag();
		}

	public void addWarning(String warning)
		{
			m_prepWorkItem.addWarning(warning);
		}

	public String getPriorCollectionName()
		{
			return m_prepWorkItem.getPriorCollectionName();
		}

	public String getCurrentCollectionName()
		{
			return m_prepWorkItem.getCurrentCollectionName();
		}

	public void setCurrentCollectionName(String currentCollectionName)
		{
			m_prepWorkItem.setCurrentCollectionName(currentCollectionName);
		}

	public void setPriorCollectionName(String priorCollectionName)
		{
			m_prepWorkItem.setPriorCollectionName(priorCollectionName);
		}

	public void addExtraStep(ExtraStepWorkItem step)
		{
			m_prepWorkItem.addExtraStep(step);
		}

	public ExtraStepWorkItem getAndRemoveNextExtraStepWorkItem()
		{
			return m_prepWorkItem.getAndRemoveNextExtraStepWorkItem();
		}

	public void addMessages(IWorkItem from)
		{
			m_prepWorkItem.addMessages(from);
		}

	public boolean equals(Object o) {
		// Equality is decided by the wrapped item's equals, applied to the argument as given.
		return m_prepWorkItem.equals(o);
	}

	public int hashCode() {
		// Returns the wrapped item's hash code, so the wrapper and its prep item hash identically.
		return m_prepWorkItem.hashCode();
	}

    public IDfFtBatchOpManager getBatch()
    {
        // Returns null until setBatch has been called.
        return m_batchOpMgr;
    }

    protected void setBatch(IDfFtBatchOpManager bom)
    {
        // The class is final, so this protected setter can only be called from within this
        // package.
        m_batchOpMgr = bom;
    }

    public Document getDocument()
    {
        return m_document;
    }

    public void setDocument(Document document)
    {
        m_document = document;
    }
    
    public String toString() {
        // The batch manager is left out; a document that was never set prints as "null".
        return "IndexWorkItem{" +
            "m_prepWorkItem=" + m_prepWorkItem.toString() +
            ", m_document=" + m_document +
            "}";
    }
    
	/**
	 * Return the type of document being indexed
	 * 
	 * @return The item type
	 */
	public String getType() {
		return m_prepWorkItem.getType();
	}

	/**
	 * Set the item type
	 * 
	 * @param type
	 */
	public void setType(final String type) {
		m_prepWorkItem.setType(type);
	}

	/** Delegate underlying work item. */
	private final IWorkItem	m_prepWorkItem;

    private IDfFtBatchOpManager m_batchOpMgr = null;
    
    /**
     * Null until setDocument is called; it is held only by this wrapper.
     */
    private Document m_document = null; 
    
	}
