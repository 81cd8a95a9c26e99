/*
 * Holds one INI section's key/value pairs and writes them as a bracketed header followed by
 * key=value lines, in HashMap iteration order.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class DmclIniSection
{
   DmclIniSection(String name)
   {
      this.m_name = name;
   }

   void add(String key, String value)
   {
      // A repeated key replaces its earlier value.
      this.m_map.put(key, value);
   }

   void emit(BufferedWriter out) throws IOException
   {
      // An empty section writes neither header nor lines, so a section with no set values leaves
      // nothing in the output.
      if (!this.m_map.isEmpty())
      {
         out.append("[");
         out.append(this.m_name);
         out.append("]");
         out.newLine();
         for (Map.Entry<String,String> e: this.m_map.entrySet())
         {
            emitEntry(out, e);
         }
      }
   }

   private void emitEntry(BufferedWriter out, Map.Entry<String, String> e) throws IOException
   {
      out.append(e.getKey());
      out.append("=");
      out.append(e.getValue());
      out.newLine();
   }

   private final Map<String, String> m_map = new HashMap<String, String>();
   private final String m_name;

}
