/*
 * Maps each supported DBMS name to one shared instance, so callers compare by reference.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import java.util.HashMap;
import java.util.Map;

/*  Type-safe enumeration of the supported DBMS names, looked up by the name the session reports.
 */
public final class DbmsEnumeration
{
  /**
   * Declared before the constants so the map exists when their constructors register themselves
   * during class initialization.
   */
  private static final Map s_nameToDBMS = new HashMap();

  public static final DbmsEnumeration DB2 = new DbmsEnumeration("DB2");
  public static final DbmsEnumeration ORACLE = new DbmsEnumeration("Oracle");
  public static final DbmsEnumeration SYBASE = new DbmsEnumeration("Sybase");
  public static final DbmsEnumeration SQL_SERVER = new DbmsEnumeration("SQLServer");

  private final String m_name;

  /**
   * Matching is exact and case-sensitive; an unlisted name returns null.
   */
  public static DbmsEnumeration valueOf(String name)
  {
    return (DbmsEnumeration)s_nameToDBMS.get(name);
  }

  private DbmsEnumeration(String name)
  {
    m_name = name;
    s_nameToDBMS.put(name, this);
  }
}
