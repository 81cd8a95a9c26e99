/*
 * Accepts add, update and delete requests without building any index. Each request only walks the
 * dmftdoc elements of the given DOM, reads the requested operation and checks that a document id
 * is present, then reports that operation as done to the result recorder. init must run before any
 * request, because the failure path logs through the logger that init stores. Any problem met
 * while reading the DOM is logged and rethrown as BadDftxmlException, and no status is reported in
 * that case.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.noop;

import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;
import com.seldevia.server.impl.fulltext.indexagent.spi.BadDftxmlException;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;

import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NoopIndexer implements IFTIndexer {
	/**
	 * Set only by init and null until then.
	 */
	private IFTIndexLogger m_logger;
	
	  private static final String _TOP_NODE="dmftdoc";
	  private static final String _OPER_ATTR="dmftoperation";
	  private static final String _ID_ATTR="dmftkey";

	  /**
	   * Same name as _ID_ATTR: the id is looked for first as an attribute of dmftdoc, and only
	   * then as a child element with this name.
	   */
	  public static final String _ID_ELEM="dmftkey";	
	
	
	public NoopIndexer() {
	}	
	
	
	public void init( String collectionName,
				      Map indexerConfigParams,
				      IFTIndexLogger logger,
				      CallbackQueue callbackQueue)
		throws FTIndexerException {

		m_logger = logger;
	}
	
		    
    // Indexer plugin implementation.
    public void add(String indexPath, Document content, IFTIndexResultRecorder resultHandler, java.util.Map indexParams) 
            throws FTIndexerException {
        // Index the document.
    	index(content, resultHandler);
    }

    public void update(String indexPath, Document content, IFTIndexResultRecorder resultHandler, java.util.Map indexParams) 
            throws FTIndexerException {
        // Index the document.
    	index(content, resultHandler);
    }

    /**
     * Deletion also goes through index, so it only reports the operation named in the XML, which
     * is add when the XML names none.
     */
    public void delete(String indexPath, Document content, IFTIndexResultRecorder resultHandler, java.util.Map indexParams) 
            throws FTIndexerException {
        // Index the document.
    	index(content, resultHandler);	
    }
    
    
    /**
     * The operation reported comes from the dmftoperation attribute and defaults to add. The id is
     * read only to check that one exists and is not passed to the recorder.
     */
    private void index(Document dftxml, IFTIndexResultRecorder resultHandler) 
                            throws FTIndexerException {
		// Process the document xml.
		String indexOperation="add";
		String docId = null;
		try{
			Node n = null;
			// Every dmftdoc element is examined in document order. With several, the last one that
			// carries dmftoperation decides the reported operation, and an id found on an earlier
			// one also satisfies the later checks because docId is never reset. With no dmftdoc
			// element the loop is skipped and add is reported.
			NodeList nl = dftxml.getElementsByTagName(_TOP_NODE);
			for(int i = 0; i < nl.getLength(); ++i) {
				n = nl.item(i);
				if(n.getNodeName().equals(_TOP_NODE)) {	
					  if (n.getAttributes().getNamedItem(_OPER_ATTR) != null) {
						  indexOperation = n.getAttributes().getNamedItem(_OPER_ATTR).getNodeValue();
					  }
					  if (n.getAttributes().getNamedItem(_ID_ATTR) != null) {
						  docId = n.getAttributes().getNamedItem(_ID_ATTR).getNodeValue();
					  }
					  
					  // The child search runs only when there is no id attribute. If several
					  // dmftkey children exist, the last one wins.
					  if (docId == null) {
						  // Look for it as a descendant element.
						  // Extract the document Id  for use with status reporting routines from the <dmftkey> element contents.
						  for (Node childTop = n.getFirstChild(); childTop != null; childTop = childTop.getNextSibling()) {				    
							    // Check type
							    if (childTop.getNodeName().equals(_ID_ELEM)) {
							    	// An empty dmftkey element has no first child, so idNode is
							    	// null and the resulting exception is handled by the catch
							    	// below.
							    	Node idNode = childTop.getFirstChild();
							    	// CDATA content is kept exactly, while text content is
							    	// trimmed, so the text "  abc  " yields "abc".
							    	if ((idNode.getNodeType() == Node.CDATA_SECTION_NODE)) {
							    		CDATASection cdata = (CDATASection)idNode;
							    		docId = cdata.getData();
							    	} else {
							    		Node idValue = idNode;
							    		docId = idValue.getNodeValue().trim();
							    	}
							    }
							  }
					  }
					  if(docId == null) {
						  // Thrown inside the try, so the catch below logs it and wraps it in a
						  // second BadDftxmlException.
						  throw new BadDftxmlException("No document id found in XML dom object : ");
					  }
				}
			}

		} catch(Exception e) {
			m_logger.error(this, "Error parsing XML dom object ", e);
			throw new BadDftxmlException("Error parsing XML dom object - " + e.getMessage(), e);

		}
		
		// Reached only when parsing succeeded. It reports the single operation string under the
		// INDEX_OPERATION key.
		resultHandler.setStatusDone("INDEX_OPERATION", new String[]{indexOperation});		
        return;
    }        
	
	public void deinit() throws FTIndexerException {
	}
}
