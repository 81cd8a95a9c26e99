/*
 * Maps each supported DBMS to a factory for its normal-mode queue API; get looks up the factory
 * and throws IllegalArgumentException naming the DBMS when none is registered.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import java.util.HashMap;
import java.util.Map;

public class NormalModeDbmsApiManager{
        NormalModeDbmsApiManager(final String agentConfigName,
				 final int batchSize,
				 final String queueUser){
	  // DB2 and SQL Server factories build a new API object on every get, while Oracle and Sybase
	  // build one at construction and return that same instance each time, so its state, such as
	  // Oracle's call counter, persists across calls.
	  m_factories.put(DbmsEnumeration.DB2, new INormalModeDbmsApiFactory(){
	      public INormalModeDbmsApi getDbmsApi(){
		return new DB2NormalModeDbmsApi(agentConfigName, batchSize, queueUser);
	      }
	    });
	  m_factories.put(DbmsEnumeration.ORACLE, new INormalModeDbmsApiFactory(){
	      public INormalModeDbmsApi getDbmsApi(){ return m_dbmsApi; }

	      private final INormalModeDbmsApi m_dbmsApi = new OracleNormalModeDbmsApi(agentConfigName, batchSize, queueUser);
	    });
	  m_factories.put(DbmsEnumeration.SYBASE, new INormalModeDbmsApiFactory(){
	      public INormalModeDbmsApi getDbmsApi(){ return m_dbmsApi; }

	      private final INormalModeDbmsApi m_dbmsApi = new SybaseNormalModeDbmsApi(agentConfigName, batchSize, queueUser);
	    });
          m_factories.put(DbmsEnumeration.SQL_SERVER, new INormalModeDbmsApiFactory(){
                public INormalModeDbmsApi getDbmsApi(){
                  return new SqlServerNormalModeDbmsApi(agentConfigName, batchSize, queueUser);
                }
              });
	}

  INormalModeDbmsApi get(final DbmsEnumeration rdbms){
    INormalModeDbmsApiFactory factory =
      (INormalModeDbmsApiFactory) m_factories.get(rdbms);
    if(factory == null){
      throw new IllegalArgumentException(rdbms.toString());
    }
    return factory.getDbmsApi();
  }
  

  private final Map m_factories = new HashMap();
}
