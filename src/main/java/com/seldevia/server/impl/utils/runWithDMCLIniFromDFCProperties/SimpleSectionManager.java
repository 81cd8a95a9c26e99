/*
 * Fills one DmclIniSection from DFC preferences: for each preference key in the map, a key that is
 * set explicitly and has a value at the given index has that value added under its mapped INI key.
 * emit then writes the section.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfPreferences;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

public class SimpleSectionManager implements IDmclIniSectionManager
{

   SimpleSectionManager(String sectionName, Map<String,String> keyMap, int ix)
   {
      this.m_section = new DmclIniSection(sectionName);
      this.m_keyMap = keyMap;
      this.m_ix = ix;
   }

   public void initialize() throws DfException
   {
      for (Map.Entry<String, String> e : this.m_keyMap.entrySet())
      {
         DfPreferences dfp = DfPreferences.getInstance();
         // Defaulted keys are left out, so the INI file carries only values set explicitly in the
         // preferences.
         if (dfp.isDefaulted(e.getKey()))
         {
            continue;
         }
         // skip keys that have no value at this index
         if (dfp.getValueCount(e.getKey()) <= this.m_ix)
         {
            continue;
         }
         this.m_section.add(e.getValue(), dfp.getRepeatingString(e.getKey(), this.m_ix));
      }
   }

   public void emit(BufferedWriter out) throws IOException
   {
      m_section.emit(out);
   }

   private final Map<String, String> m_keyMap;
   private final DmclIniSection m_section;
   private final int m_ix;

}
