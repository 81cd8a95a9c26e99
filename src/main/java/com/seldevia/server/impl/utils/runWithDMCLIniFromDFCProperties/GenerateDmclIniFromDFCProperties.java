/*
 * Writes dmcl.ini text to a given writer from DFC preferences: a comment header, then a
 * DMAPI_CONFIGURATION section, one section per docbroker, and a section for the debug docbroker
 * keys. Each section manager is initialized right before it is emitted, so preference reads and
 * writes interleave in that fixed order. The static maps give, for each section, the preference
 * key to read and the INI key to write it under. Run standalone, main sends the result to standard
 * output.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import com.seldevia.fc.common.DfException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class GenerateDmclIniFromDFCProperties
{
   public static void main(String[] args) throws Exception
   {
      // The writer uses the platform default encoding, and its text appears only because generate
      // flushes it, since nothing here closes it.
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));
      new GenerateDmclIniFromDFCProperties().generate(out);
   }

   /**
    * Any DfException or IOException from reading preferences or writing is wrapped into the one
    * server-method-failed exception, so callers see a single checked type; text written before a
    * failure stays in the writer.
    */
   void generate(BufferedWriter out) throws RunWithDMCLIniFromDFCPropertiesException
   {

      // Index 0 reads only the first value of each key, so a repeating preference contributes just
      // its first entry to this section.
      IDmclIniSectionManager configSectionManager = new SimpleSectionManager("DMAPI_CONFIGURATION", s_dmApiConfigurationMap, 0);
      IDmclIniSectionManager docbrokerSectionManager = new DocbrokerSectionManager();
      // The empty name makes the header come out as "[]" whenever any debug docbroker key is set.
      IDmclIniSectionManager docbrokerBypassSectionManager = new SimpleSectionManager("", s_docbrokerBypassMap, 0);

      try
      {
         // The two lines form a leading comment block: a lone '#' line followed by the note line.
         out.append("#");
         out.newLine();
         out.append("#This dmcl.ini file has been automatically generated from dfc.properties");
         out.newLine();

         configSectionManager.initialize();
         configSectionManager.emit(out);

         docbrokerSectionManager.initialize();
         docbrokerSectionManager.emit(out);

         docbrokerBypassSectionManager.initialize();
         docbrokerBypassSectionManager.emit(out);

         // Flushing is needed because BufferedWriter holds output until it is flushed or closed,
         // and this method closes nothing.
         out.flush();
      }
      catch (DfException dfe)
      {
         throw RunWithDMCLIniFromDFCPropertiesException.newServerMethodFailedException(dfe);
      }
      catch (IOException ioe)
      {
         throw RunWithDMCLIniFromDFCPropertiesException.newServerMethodFailedException(ioe);
      }
   }

   /**
    * Maps each preference key to its INI key for the debug docbroker section.
    */
   private static final Map<String, String> s_docbrokerBypassMap;
   /**
    * Maps each preference key to its DMAPI_CONFIGURATION key; several entries use the same name on
    * both sides, and SimpleSectionManager skips any key left at its default, so only explicitly
    * set keys appear.
    */
   private static final Map<String, String> s_dmApiConfigurationMap;

   static
   {
      s_docbrokerBypassMap = new HashMap<String, String>();
      s_docbrokerBypassMap.put("dfc.docbroker.debug.host", "host");
      s_docbrokerBypassMap.put("dfc.docbroker.debug.port", "port");
      s_docbrokerBypassMap.put("dfc.docbroker.debug.service", "service");
      s_docbrokerBypassMap.put("dfc.docbroker.debug.docbase_id", "docbase_id");

      s_dmApiConfigurationMap = new HashMap<String, String>();
      // For example, a set dfc.cache.object.size of 100 is written as client_cache_size=100.
      s_dmApiConfigurationMap.put("dfc.cache.object.size", "client_cache_size");
      s_dmApiConfigurationMap.put("use_local_always", "use_local_always");
      s_dmApiConfigurationMap.put("use_local_on_copy", "use_local_on_copy");
      s_dmApiConfigurationMap.put("dfc.data.local_dir", "local_path");
      s_dmApiConfigurationMap.put("dfc.data.local_diskfull_limit", "local_diskfull_limit");
      s_dmApiConfigurationMap.put("local_diskfull_warn", "local_diskfull_warn");
      s_dmApiConfigurationMap.put("dfc.data.local_purge_on_diskfull", "local_purge_on_diskfull");
      s_dmApiConfigurationMap.put("dfc.data.local_clean_on_init", "local_clean_on_init");
      s_dmApiConfigurationMap.put("dfc.batch_hint_size", "batch_hint_size");
      s_dmApiConfigurationMap.put("dfc.session.connect_retry_interval", "connect_retry_interval");
      s_dmApiConfigurationMap.put("dfc.session.max_connect_retries", "connect_retry_limit");
      s_dmApiConfigurationMap.put("dfc.content.use_compression", "use_compression");
      s_dmApiConfigurationMap.put("block_during_rpc", "block_during_rpc");
      s_dmApiConfigurationMap.put("dfc.session.connect_timeout", "connect_timeout");
      s_dmApiConfigurationMap.put("dfc.session.max_count", "max_session_count");
      s_dmApiConfigurationMap.put("dfc.session.max_collection_count", "max_collection_count");
      s_dmApiConfigurationMap.put("dfc.content.use_content_server", "use_content_server");
      s_dmApiConfigurationMap.put("cache_queries", "cache_queries");
      s_dmApiConfigurationMap.put("dfc.cache.enable_persistence", "client_persistent_caching");
      s_dmApiConfigurationMap.put("dfc.cache.write_interval", "client_cache_write_interval");
      s_dmApiConfigurationMap.put("force_coherency_checks", "force_coherency_checks");
      s_dmApiConfigurationMap.put("dfc.reference.binding_label", "ref_binding_label");
      s_dmApiConfigurationMap.put("network_enabled", "network_callback_enabled");
      s_dmApiConfigurationMap.put("network_requests", "network_requests");
      s_dmApiConfigurationMap.put("max_connection_per_session", "max_connection_per_session");
      s_dmApiConfigurationMap.put("dfc.session.pool.enable", "connect_pooling_enabled");
      s_dmApiConfigurationMap.put("dfc.session.reuse_limit", "connect_recycle_interval");
      s_dmApiConfigurationMap.put("dfc.locale", "client_locale");
      s_dmApiConfigurationMap.put("dfc.codepage", "client_codepage");
      s_dmApiConfigurationMap.put("client_os_codepage", "client_os_codepage");
      s_dmApiConfigurationMap.put("dfc.session.secure_connect_default", "secure_connect_default");
      s_dmApiConfigurationMap.put("dfc.date_format", "client_date_format");
      s_dmApiConfigurationMap.put("exception_count", "exception_count");
      s_dmApiConfigurationMap.put("exception_count_interval", "exception_count_interval");
      s_dmApiConfigurationMap.put("terminate_on_exception", "terminate_on_exception");
      s_dmApiConfigurationMap.put("dfc.data.umask", "umask");
      s_dmApiConfigurationMap.put("dfc.tokenstorage.enable", "token_storage_enabled");
      s_dmApiConfigurationMap.put("dfc.docbroker.search_order", "docbroker_search_order");
      s_dmApiConfigurationMap.put("dfc.docbroker.auto_request_forward", "auto_request_forward");
      s_dmApiConfigurationMap.put("dfc.content.extern_store_content_static", "extern_store_content_static");
      s_dmApiConfigurationMap.put("dfc.content.castore.max_write_attempts", "castore_write_max_attempts");
      s_dmApiConfigurationMap.put("dfc.content.castore.write_sleep_interval", "castore_write_sleep_interval");
  }
}
