/*
 * Holds handler instances built by reflection: a plain text handler stored in a map under the key
 * "DMBEGIN text DMEND", and a StellentHandler kept in its own field. getInstance creates one
 * shared instance on first use, and any reflective failure in the constructor reaches the caller
 * as a FileHandlerException. Both lookups cast the stored object to DocumentHandler, so each
 * loaded class must implement that interface or the lookup throws ClassCastException.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import java.util.HashMap;

public class FileHandlerHashMap
{

  // Handlers are loaded by name through reflection
  private FileHandlerHashMap()
    throws FileHandlerException
  {
    try
    {
      m_hashMap = new HashMap();
      Object textHandler = Class.forName("com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter.PlainTextHandler").newInstance();
      m_stellentHandler = Class.forName("com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter.StellentHandler").newInstance();
      m_hashMap.put("DMBEGIN text DMEND", textHandler);
    }
    catch(ClassNotFoundException e)
    {
      throw new FileHandlerException("Cannot create instance of DocumentHandler class", e);
    }
    catch(InstantiationException e)
    {
      throw new FileHandlerException("Cannot create instance of DocumentHandler class", e);
    }
    catch(IllegalAccessException e)
    {
      throw new FileHandlerException("Cannot create instance of DocumentHandler class", e);
    }
  }

  /**
   * If the constructor throws, m_fileHandler stays null, so the next call tries to build the
   * instance again.
   */
  public static FileHandlerHashMap getInstance()
    throws FileHandlerException
  {
    if(m_fileHandler == null)
      m_fileHandler = new FileHandlerHashMap();
    return m_fileHandler;
  }

  /**
   * Returns null for a key that was never put; only "DMBEGIN text DMEND" is stored.
   */
  public DocumentHandler getDocumentHandler(String key)
  {
    return (DocumentHandler)m_hashMap.get(key);
  }

  public DocumentHandler getStellentHandler()
  {
    return (DocumentHandler)m_stellentHandler;
  }

  public boolean containsKey(String key)
  {
    return m_hashMap.containsKey(key);
  }

  /**
   * Always throws, so the shared instance cannot be copied.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  private static FileHandlerHashMap m_fileHandler;
  private static HashMap m_hashMap;
  private Object m_stellentHandler;
  private static final String m_textHandlerName = "com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter.PlainTextHandler";
  private static final String m_stellentHandlerName = "com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.filter.StellentHandler";
}
