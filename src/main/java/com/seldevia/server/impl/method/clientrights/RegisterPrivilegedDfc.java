/*
 * Registers a privileged client in a repository and can also join that repository to a client
 * rights domain held by a governing repository. It logs in with the given user and password and
 * rejects servers older than 6.7. In one transaction on the target, it checks the domain config,
 * creates a marker dm_client_rights_domain and enables principal-auth privilege for the app. It
 * then appends the target to the config's member lists with a null last_refresh, so
 * PropagateClientRights treats the new member as due.
 */
package com.seldevia.server.impl.method.clientrights;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.docbase.DocbaseSpec;
import com.seldevia.fc.client.privilege.internal.PrivilegedDfcRegistry;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.io.PrintWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterPrivilegedDfc implements IDfMethod
{
  public RegisterPrivilegedDfc()
  {
  }

  private static String escapeDqlString(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Parses the leading major.minor: "7.3.0000" gives false, "6.5 SP2" gives true, and "6" reads as
   * 6.0 and gives true. With no leading digits it falls back to a string comparison against "6.7".
   */
  private static boolean isBefore67(String version)
  {
    Matcher m = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?").matcher(version);
    if (!m.find())
      return version.compareTo("6.7") < 0;
    long major = Long.parseLong(m.group(1));
    long minor = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
    return major < 6 || (major == 6 && minor < 7);
  }

  @SuppressWarnings({"unchecked"})
  public int execute(Map parameters, PrintWriter writer) throws Exception
  {
    DfMethodArgumentManager args = new DfMethodArgumentManager(parameters);
    String docbase = args.getString("docbase");
    String usr = args.getString("user");
    String pwd = args.getString("pwd");
    String domain = args.getString("user_login_domain");
    String app = args.getString("app_name");
    // These Boolean arguments may be null, and null is treated as false.
    Boolean isGlobal = args.getBoolean("is_globally_managed");
    Boolean addToDomain = args.getBoolean("join_domain");
    String gbase = args.getString("govern_docbase");
    String guser = args.getString("install_owner");
    IDfSessionManager mgr = null;
    IDfSession sess = null;
    IDfSession localSess = null;
    try
    {
      IDfClientX   clientx = new DfClientX();
      IDfClient    client = DfClient.getLocalClient();
      mgr = client.newSessionManager();
      IDfLoginInfo loginInfo = clientx.getLoginInfo();
      loginInfo.setUser(usr);
      loginInfo.setPassword(pwd);
      loginInfo.setDomain(domain);
      mgr.setIdentity(docbase, loginInfo);
      sess = mgr.getSession(docbase);
      String version = sess.getServerVersion();
      if (isBefore67(version))
        throw new DfException("[DM_DCNFG_E_CLIENTRIGHTSDOMAIN_VERSION]Member docbase " + docbase + " has to be version 6.7 or later.");
      sess.getSessionConfig().appendString("application_code", "register_privileged_dfc");

      sess.beginTrans();
      IDfPersistentObject config = null;
      if (addToDomain != null && addToDomain.booleanValue())
      {
        // create dm_client_right_domain object in member docbase
        if (guser == null)
          guser = System.getProperty("user.name");
        localSess = SessionManagerManager.getSession(gbase, guser, null, null);
        DocbaseSpec dsp = new DocbaseSpec(gbase);
        // get dm_client_rights_domain object in the governed docbase
        config = localSess.getObjectByQualification("dm_client_rights_domain where r_govern_docbase='" + escapeDqlString(dsp.getDocbase()) + "'");
        if (config == null)
          throw new DfException("[DM_DCNFG_E_CLIENTRIGHTSDOMAIN_NOT_EXIST]No dm_client_rights_domain object found in docbase " + gbase + ".");

        // if target is a global registry docbase, throw exception

        IDfPersistentObject dc = sess.getObjectByQualification("dm_docbase_config");
        // A repository whose roles include Global Registry is refused as a member.
        if (dc.findString("docbase_roles", "Global Registry") > -1)
          throw new DfException("[DM_DCNFG_E_CLIENTRIGHTSDOMAIN_GR_MEMBER]Global Registry docbase cannot be a regular member of client rights domain.");

        // if target is already a member, throw exception
        int count = config.getValueCount("member_docbase");
        // A docbase already listed in member_docbase is rejected before any marker is created.
        for (int i = 0; i < count; i++)
        {
          if (docbase.equals(config.getRepeatingString("member_docbase", i)))
            throw new DfException("[DM_DCNFG_E_CLIENTRIGHTSDOMAIN_MEMBER]Docbase " + docbase + " is a member of a client right domain already.");
        }
        // The marker in the target repository carries the domain config's object name.
        IDfPersistentObject marker = sess.newObject("dm_client_rights_domain");
        marker.setString("object_name", config.getString("object_name"));
        marker.save();
      }
      PrivilegedDfcRegistry.enablePrincipalAuthPriv(sess, app, (isGlobal != null && isGlobal.booleanValue()));
      
      // config belongs to the governing session, so it is saved outside the target transaction,
      // just before the target commit.
      if (config != null)
      {
        localSess.getSessionConfig().appendString("application_code", "register_privileged_dfc");
        config.appendString("member_docbase", docbase);
        if (domain != null)
          usr = domain + "\\" + usr;
        config.appendString("login_name", usr);
        // The null date makes the new member due on the next propagation run.
        config.appendTime("last_refresh", DfTime.DF_NULLDATE);
        config.save();
      }
      sess.commitTrans();
    }
    finally
    {
      if (localSess != null)
        SessionManagerManager.release(localSess);
      // On an error path, an open transaction is aborted before the session is released; on
      // success, the commit has already ended it.
      if (mgr != null && sess != null)
      {
        if (sess.isTransactionActive())
          sess.abortTrans();
        mgr.release(sess);
      }
    }
    return 0;
  }

}
