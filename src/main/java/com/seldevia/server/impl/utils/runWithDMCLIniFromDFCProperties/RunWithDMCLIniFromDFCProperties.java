/*
 * Generates a temporary dmcl.ini from DFC preferences in the DFC local directory, then runs
 * distoperations_dmcl40 from the current directory with the caller's arguments and DMCL_CONFIG
 * pointing at that file. It copies the program's combined output to standard output and exits with
 * the program's exit code. cleanUp runs in a finally block to delete the file, both after the
 * child ends and after any failure.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import com.seldevia.fc.common.DfPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RunWithDMCLIniFromDFCProperties
{

   public static void main(String[] args) throws Exception
   {
      RunWithDMCLIniFromDFCProperties me = new RunWithDMCLIniFromDFCProperties();
      int returnValue = 1;
      try
      {
         me.createDMCLIniFile();
         String cmd = "." + File.separator + "distoperations_dmcl40";
         returnValue = me.runCmd(cmd, args);
      }
      catch (Exception e)
      {
         // The trace goes to standard output, where the child's output also goes, and the
         // exception is rethrown after cleanUp, so System.exit is not reached.
         e.printStackTrace(System.out);
         throw e;
      }
      finally
      {
         me.cleanUp();
      }
      System.exit(returnValue);
   }

   private void createDMCLIniFile() throws RunWithDMCLIniFromDFCPropertiesException, IOException
   {
      File localDir = new File(DfPreferences.getInstance().getLocalDir());
      // createTempFile picks a unique name with the zzDistOpDMCL prefix and .ini suffix; the field
      // is set before writing, so cleanUp can delete a partly written file.
      this.m_dmclIniFile = File.createTempFile("zzDistOpDMCL", ".ini", localDir);
      FileWriter fw = new FileWriter(this.m_dmclIniFile);
      BufferedWriter bw = new BufferedWriter(fw);
      try
      {
         GenerateDmclIniFromDFCProperties generator = new GenerateDmclIniFromDFCProperties();
         generator.generate(bw);
         bw.flush();
      }
      finally
      {
         bw.close();
      }

   }

   private void cleanUp()
   {
      // the file is not there if creating it failed
      if (this.m_dmclIniFile != null)
      {
         this.m_dmclIniFile.delete();
      }
      this.m_dmclIniFile = null;
   }

   private List<String> createCommandWithArgs(String cmd, String[] args)
   {
      List<String> l = new ArrayList<String>();
      l.add(cmd);
      for (String a : args)
      {
         l.add(a);
      }

      return l;
   }

   private int runCmd(String cmd, String[] args) throws IOException, InterruptedException
   {
      List<String> cmdWithArgs = createCommandWithArgs(cmd, args);

      ProcessBuilder pb = new ProcessBuilder();
      pb.command(cmdWithArgs);
      // Merging stderr into stdout lets the single read loop drain everything the child prints.
      pb.redirectErrorStream(true);

      Map<String, String> env = pb.environment();
      env.put("DMCL_CONFIG", this.m_dmclIniFile.getAbsolutePath());

      Process p = pb.start();

      InputStream is = p.getInputStream();

      int bytesThisTime;
      byte[] buf = new byte[1000];
      while ((bytesThisTime = is.read(buf)) > 0)
      {
         System.out.write(buf, 0, bytesThisTime);
      }

      p.waitFor();
      System.out.println("exitValue=" + p.exitValue());
      return p.exitValue();
   }

   private File m_dmclIniFile;

}
