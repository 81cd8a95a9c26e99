/*
 * Builds one INI section per configured docbroker host by reading the repeating dfc.docbroker.*
 * preferences at each index, then writes the sections in index order. initialize must run before
 * emit, or emit writes nothing.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfPreferences;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocbrokerSectionManager implements IDmclIniSectionManager
{

   public void initialize() throws DfException
   {
      DfPreferences dfp = DfPreferences.getInstance();
      // The host count drives the loop; a port or timeout with fewer values than there are hosts
      // is left out of that host's section by SimpleSectionManager.
      for (int ix = 0; ix < dfp.getValueCount("dfc.docbroker.host"); ix++)
      {
         SimpleSectionManager ssm = new SimpleSectionManager(getSectionName(ix), s_keyMap, ix);
         ssm.initialize();
         this.m_sectionManagers.add(ssm);
      }
   }

   private String getSectionName(int ix)
   {
      // Index 0 gives DOCBROKER_PRIMARY, and index 2 gives DOCBROKER_BACKUP_2.
      return "DOCBROKER_" + ((ix==0) ? "PRIMARY" : "BACKUP_" + ix);
   }

   public void emit(BufferedWriter out) throws IOException
   {
      for (SimpleSectionManager ssm : this.m_sectionManagers)
      {
         ssm.emit(out);
      }

   }

   private final List<SimpleSectionManager> m_sectionManagers = new ArrayList<SimpleSectionManager>();
   private static final Map<String, String> s_keyMap;

   static
   {
      s_keyMap = new HashMap<String, String>();
      s_keyMap.put("dfc.docbroker.host", "host");
      s_keyMap.put("dfc.docbroker.port", "port");
      s_keyMap.put("dfc.docbroker.timeout", "timeout");
   }


}
