/*
 * Copies globally managed client rights, with their public key certificates, from the governing
 * repository into the member repositories of a client rights domain, and clears repositories named
 * in pending removal requests. execute reads this job's dm_job_request objects into RemovedMember
 * entries. It then reads the domain config to pick members that are due for a refresh and passes
 * both kinds to propagateClientRights. That method loads the source rights once and calls each
 * member's propagate. Members that succeed get last_refresh stamped, requests whose entries all
 * succeeded are deleted, and full success marks the job inactive. m_reportWriter is set first by
 * createLogger and used by every later step.
 */
package com.seldevia.server.impl.method.clientrights;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.impl.docbase.DocbaseSpec;
import com.seldevia.fc.client.security.impl.PublicIdentity;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfValue;
import com.seldevia.fc.expr.internal.Pair;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PropagateClientRights implements IDfMethod
{
  /**
   * Besides i_ and r_ attributes, copyObject never copies these ACL, owner, permission and
   * key-link attributes; propagate sets the ACL and key link on new objects itself.
   */
  static String[] excludedArray = {"acl_domain", "acl_name", "public_key_identifier", "key_identifier", "key_type", "owner_name", "owner_permit", "group_name", "group_permit", "world_permit"};
  static HashSet<String> excludedAttrs = new HashSet<String>();
  static
  {
    for (String name : excludedArray)
      excludedAttrs.add(name);
  }
  
  public PropagateClientRights()
  {
  }

  /**
   * Doubles single quotes so the value can sit inside a quoted DQL literal, e.g. O'Neil becomes
   * O''Neil; null stays null.
   */
  private static String escapeDqlString(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  private void createLogger(DfStandardJobArguments args, PrintWriter writer) throws Exception
  {
    ReportFactory rf = new ReportFactory();
    m_reportWriter = rf.getReport(args.getDocbaseName(), args.getUserName(), "", args.getMethodTraceLevel(), args.getJobId(), writer);
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public int execute(Map mapArguments_p, PrintWriter printWriter_p) throws Exception
  {
    DfStandardJobArguments userArgs;
    userArgs = new DfStandardJobArguments(new DfMethodArgumentManager(mapArguments_p));

    // Must run before any report output, since m_reportWriter is null until then.
    createLogger(userArgs, printWriter_p);

    m_reportWriter.emitLineToReport("---------------------------------------");
    m_reportWriter.emitLineToReport(userArgs.toString());
    m_reportWriter.emitLineToReport("---------------------------------------");

    boolean ok = true;

    String docbase = userArgs.getDocbaseName();
    String user = userArgs.getUserName();

    IDfSession sess = null;
    try
    {
      sess = SessionManagerManager.getSession(docbase, user, null, null);

      DocbaseSpec dsp = new DocbaseSpec(docbase);

      HashMap<String, RemovedMember> removed = new HashMap<String, RemovedMember>();
      ArrayList<RemovedMember> memberInRequest = new ArrayList<RemovedMember>();

      // The count of arguments_keys bounds the loop, but only arguments_values is parsed.
      IDfQuery qry = new DfQuery("select r_object_id from dm_job_request where job_name = 'dm_PropagateClientRights'");
      IDfCollection rset = qry.execute(sess, IDfQuery.DF_READ_QUERY);
      while (rset != null && rset.next())
      {
        IDfId id = rset.getValueAt(0).asId();
        try
        {
          IDfPersistentObject request = sess.getObject(id);
          int count = request.getValueCount("arguments_keys");
          for (int i = 0; i < count; i++)
          {
            // each value has the form "<docbase>:<login>"
            String dname = request.getRepeatingString("arguments_values", i);
            // "repoA:admin" gives dname repoA and usr admin; a value with no colon is skipped and
            // is not tracked, so it has no effect on its request's status.
            int sep = dname.indexOf(':');
            if (sep == -1)
              continue;
            String usr = dname.substring(sep + 1);
            dname = dname.substring(0, sep);
            RemovedMember rm = new RemovedMember(dname, usr, id);
            memberInRequest.add(rm);

            // An entry is queued for removal only when both the login part and the docbase part are
            // non-empty. Otherwise it is marked done at once so it cannot hold its request back. A
            // later entry for the same docbase replaces the earlier one in the map, and the
            // replaced entry keeps status false.
            if (usr.length() > 0 && dname.length() > 0)
              removed.put(dname, rm);
            else
              rm.status = true;
          }
        }
        catch (DfException e)
        {
          // A request that fails to read is reported, and the loop goes on to the next request.
          m_reportWriter.emitLineToReport("failed to read dm_job_request " + e.toString());
          // ignore
        }
      }
      if (rset != null)
        rset.close();
      
      IDfPersistentObject config = sess.getObjectByQualification("dm_client_rights_domain where r_govern_docbase='" + escapeDqlString(dsp.getDocbase()) + "'");
      ArrayList<MemberDocbase> members = new ArrayList<MemberDocbase>();
      // With no config, members holds only removal entries, and config stays null, so no
      // last_refresh is stored.
      if (config != null)
      {
        boolean active = config.getBoolean("is_active");
        int count = config.getValueCount("member_docbase");
        IDfTime lastModify = config.getTime("r_modify_date");
        
        for (int i = 0; i < count; i++)
        {
          String name = config.getRepeatingString("member_docbase", i);
          IDfTime refresh = config.getRepeatingTime("last_refresh", i);
          
          // A member is due only while the domain is active and its last_refresh is the null date
          // or older than the config's modify date; e.g. a config changed after the last refresh
          // gives compareTo > 0.
          if (active && (refresh.isNullDate() || lastModify.compareTo(refresh) > 0))
          {
            MemberDocbase member = new MemberDocbase(name, config.getRepeatingString("login_name", i), i);
            members.add(member);
          }

          // A docbase still listed as a member is not wiped.
          RemovedMember rm = removed.remove(name);
          if (rm != null)
            rm.status = true; // do not leave a dm_job_request object around
        }
      }
      
      Collection<RemovedMember> toBeRemoved = removed.values();
      // The remaining removal entries join the refresh list with position -1; their propagate
      // clears the repository instead of copying.
      members.addAll(toBeRemoved);
      propagateClientRights(config, members, sess);
      
      // check status for requests
      Iterator<RemovedMember> itor = memberInRequest.iterator();
      // Folds entry statuses per request, so a request is true only if every entry succeeded; e.g.
      // entries true then false give false.
      HashMap<IDfId, Boolean> ids = new HashMap<IDfId, Boolean>();
      while (itor.hasNext())
      {
        RemovedMember r = itor.next();
        Boolean v = ids.get(r.id);
        if (v == null)
          ids.put(r.id, r.status);
        else if (!r.status || !v.booleanValue())
          ids.put(r.id, false);
      }
      // Builds a list such as 'id1','id2' so one delete covers all finished requests; unfinished
      // ones stay for the next run.
      StringBuffer buf = new StringBuffer();
      Iterator<Map.Entry<IDfId, Boolean>> itor2 = ids.entrySet().iterator();
      while (itor2.hasNext())
      {
        Map.Entry<IDfId, Boolean> entry = itor2.next();
        if (entry.getValue().booleanValue())
        {
          if (buf.length() > 0)
            buf.append(',');
          buf.append("'");
          buf.append(entry.getKey().toString());
          buf.append("'");
        }
      }
      if (buf.length() > 0)
      {
        qry = new DfQuery("delete dm_job_request object where r_object_id in (" + buf.toString() + ")");
        qry.execute(sess, IDfQuery.DF_EXEC_QUERY);
      }
    }
    catch (DfException e)
    {
      // The report is closed as failed and the exception rethrown; the session is still released
      // in finally.
      ok = false;
      m_reportWriter.emitLineToReport(e.toString());
      throw e;
    }
    finally
    {
      if (sess != null)
        SessionManagerManager.release(sess);
      m_reportWriter.closeOut(ok);
    }

    return 0;
  }

  // let the job run multiple times if there is any connection failure
  private void propagateClientRights(IDfPersistentObject config, ArrayList<MemberDocbase> members, IDfSession sess) throws Exception
  {
    // ret stays true only if every member succeeds; with no members it stays true, so the job
    // still deactivates itself.
    boolean ret = true;
    if (members.size() > 0)
    {
      // One timestamp is used for every member refreshed in this run.
      Date date = new Date(System.currentTimeMillis());
      ArrayList<IDfId> ids = new ArrayList<IDfId>();
      // exclude self
      PublicIdentity pubic_identity = new PublicIdentity();
      // Rights whose client_id is this identity are excluded here and in each member.
      String myId = pubic_identity.getIdentity();
      String qryStr = "select r_object_id from dm_client_rights where is_globally_managed = 1 and client_id <> '" + escapeDqlString(myId) + "'";
      DfQuery qry = new DfQuery(qryStr);
      IDfCollection rset = qry.execute(sess, IDfQuery.DF_READ_QUERY);
      if (rset != null)
      {
        while (rset.next())
          ids.add(rset.getValueAt(0).asId());
        rset.close();
      }
      ArrayList<Pair<IDfPersistentObject, IDfPersistentObject>> clientRights = new ArrayList<Pair<IDfPersistentObject, IDfPersistentObject>>();
      // A right with no key_type 2 certificate is dropped from the source list, so a member's copy
      // of it is destroyed as a leftover.
      for (int i = 0; i < ids.size(); i++)
      {
        IDfPersistentObject right = sess.getObject(ids.get(i));
        String kid = right.getString("public_key_identifier");
        IDfPersistentObject cert = sess.getObjectByQualification("dm_public_key_certificate where key_identifier='" + escapeDqlString(kid) + "' and key_type = 2");
        if (cert != null)
          clientRights.add(new Pair<IDfPersistentObject, IDfPersistentObject>(right, cert));
      }
      
      // Every member is tried even after an earlier one fails.
      for (MemberDocbase target : members)
      {
        if (target.propagate(clientRights, myId, m_reportWriter))
        {
          // config is the dm_client_rights_domain object in the governed docbase
          if (config != null && target.position >= 0)
            config.setRepeatingTime("last_refresh", target.position, new DfTime(date));
        }
        else
          ret = false;
      }
      // One save stores last_refresh for the members that succeeded.
      if (config != null)
        config.save();
    }
    
    if (ret)
    {
      m_reportWriter.emitLineToReport("Propagate job succeeds");
      // When any member fails, the job stays active so a later run retries.
      IDfPersistentObject job = sess.getObjectByQualification("dm_job where object_name='dm_PropagateClientRights'");
      if (job != null)
      {
        job.setBoolean("is_inactive", true);
        job.save();
      }
    }
  }

  /**
   * One member repository to refresh: position is its index in the domain's repeating attributes,
   * or -1, and status turns true only after a successful propagate.
   */
  static class MemberDocbase implements Comparable<MemberDocbase>
  {
    String docbaseName;
    String loginName;
    IDfTime lastUpdate;
    int position;
    boolean status;

    MemberDocbase(String name, String login, int pos)
    {
      docbaseName = name;
      loginName = login;
      position = pos;
    }
    
    public int compareTo(MemberDocbase other)
    {
      return lastUpdate.compareTo(other.lastUpdate);  
    }
    
    // copy the changed attribute values of src into target
    private void copyObject(IDfPersistentObject src, IDfPersistentObject target, Set excludedAttrs) throws DfException
    {      
      // Attributes are walked in the target's list and read from src by the same name or index.
      int count;
      for (int i = 0; i < target.getAttrCount(); i++)
      {
        IDfAttr attr = target.getAttr(i);
        String name = attr.getName();
        // Ensure that we're not copying any i_* or r_* data.
        if (name.startsWith("i_") || name.startsWith("r_") || excludedAttrs.contains(name))
          continue;
        
        // Only positions that differ are written, then the target is cut to src's count; e.g. src
        // [a,b] and target [a,c,d] set index 1 to b and truncate to [a,b].
        if (attr.isRepeating())
        {
          count = src.getValueCount(name);
          int old = target.getValueCount(name);
          for (int j = 0; j < count; j++)
          {
            IDfValue srcValue = src.getRepeatingValue(name, j);
            if (j < old)
            {
              IDfValue targetValue = target.getRepeatingValue(name, j);
              if (targetValue != null && targetValue.equals(srcValue))
                srcValue = null;
            }
            if (srcValue != null)
              target.setRepeatingValue(name, j, srcValue);
          }
          target.truncate(name, count);
        }
        else
        {
          IDfValue srcValue = src.getValueAt(i);
          IDfValue targetValue = target.getValueAt(i);
          // Setting only changed values keeps untouched objects clean, so the isDirty check in
          // propagate skips needless saves.
          if (targetValue == null || !targetValue.equals(srcValue))
            target.setValue(name, srcValue);
        }
      }
  }

    /**
     * In one transaction on the member, rights are matched by client_id: matches are updated,
     * missing ones are created (with a certificate if the member lacks it) and leftovers are
     * destroyed. Any exception aborts the transaction and returns false.
     */
    boolean propagate(ArrayList<Pair<IDfPersistentObject, IDfPersistentObject>> clientRights, String excludedId, IReportWriter writer) throws Exception
    {
      IDfSession sess = null;
      try
      {
        writer.emitLineToReport("refresh docbase " + docbaseName);
        IDfClientX clientX = new DfClientX();
        IDfClient client = clientX.getLocalClient();
        IDfLoginInfo loginInfo = clientX.getLoginInfo();

        // "corp\admin" splits into domain corp and user admin; a login without a backslash is used
        // whole as the user.
        int ind = loginName.indexOf('\\');
        if (ind != -1)
        {
          loginInfo.setDomain(loginName.substring(0, ind));
          loginInfo.setUser(loginName.substring(ind + 1));
        }
        else
          loginInfo.setUser(loginName);
        
        loginInfo.setPrincipalMode(true);
        sess = client.newSession(docbaseName, loginInfo);
        sess.beginTrans();
        ArrayList<IDfId> ids = new ArrayList<IDfId>();
        DfQuery qry = new DfQuery("select r_object_id from dm_client_rights where is_globally_managed = 1 and client_id <> '" + escapeDqlString(excludedId) + "'");
        IDfCollection rset = qry.execute(sess, IDfQuery.DF_READ_QUERY);
        if (rset != null)
        {
          while (rset.next())
            ids.add(rset.getValueAt(0).asId());
          rset.close();
        }
        
        HashMap<String, IDfPersistentObject> myClientRights = new HashMap<String, IDfPersistentObject>();
        for (int i = 0; i < ids.size(); i++)
        {
          IDfPersistentObject rights = sess.getObject(ids.get(i));
          myClientRights.put(rights.getString("client_id"), rights);
        }
        
        for (Pair<IDfPersistentObject, IDfPersistentObject> src : clientRights)
        {
          IDfPersistentObject right = src.first();
          String client_id = right.getString("client_id");
          // Removing the match leaves only member rights that have no source counterpart in the
          // map.
          IDfPersistentObject target = myClientRights.remove(client_id);
          if (target == null)
          {
            // An existing certificate with the same key identifier is reused; otherwise one is
            // copied from the source certificate.
            IDfSysObject cert = (IDfSysObject) sess.getObjectByQualification("dm_public_key_certificate where key_identifier='" + escapeDqlString(src.second().getString("key_identifier")) + "'");
            if (cert == null)
            {
              cert = (IDfSysObject) sess.newObject("dm_public_key_certificate");
              copyObject(src.second(), cert, excludedAttrs);
              // The ACL attributes are excluded from the copy, so new objects get the sysadmin ACL
              // here.
              cert.setACLDomain("dm_dbo");
              cert.setACLName("dm_acl_sysadmin");
              cert.save();
            }
            target = sess.newObject("dm_client_rights");
            // public_key_identifier is excluded from the copy, so the new right is linked to its
            // certificate here.
            target.setString("public_key_identifier", cert.getString("key_identifier"));
            ((IDfSysObject) target).setACLDomain("dm_dbo");
            ((IDfSysObject) target).setACLName("dm_acl_sysadmin");
          }
          copyObject(right, target, excludedAttrs);
          if (target.isDirty())
            target.save();
        }
        
        // Leftover rights are destroyed together with their certificates.
        for (IDfPersistentObject right : myClientRights.values())
        {
          IDfPersistentObject cert = sess.getObjectByQualification("dm_public_key_certificate where key_identifier='" + escapeDqlString(right.getString("public_key_identifier")) + "'");
          if (cert != null)
            cert.destroy();
          right.destroy();
        }
        
        sess.commitTrans();
      }
      catch (Exception e)
      {
        writer.emitLineToReport("Propage to docbase " + docbaseName + " failed. " + e.toString());
        try
        {
          if (sess != null && sess.isTransactionActive())
            sess.abortTrans();
        }
        catch (Exception ex)
        {
          // ignore
          writer.emitLineToReport("abort transaction on docbase " + docbaseName + " failed. " + ex.toString());
        }
        // Returning false leaves status false, which keeps the request and leaves the job active.
        return false; // fail
      }
      finally
      {
        try
        {
          if (sess != null)
            sess.disconnect();
        }
        catch (Exception ee)
        {
          // ignore
          writer.emitLineToReport("disconnect docbase " + docbaseName + " failed. " + ee.toString());
        }
      }
      // Reached only when no exception was thrown, after the disconnect attempt.
      status = true;
      return true;
    }
  }

  /**
   * A docbase named in a removal request; id is the dm_job_request it came from, and position -1
   * keeps it out of last_refresh.
   */
  static class RemovedMember extends MemberDocbase
  {
    IDfId id;
  
    RemovedMember(String name, String login, IDfId requestId)
    {
      super(name, login, -1);
      id = requestId;
    }
    
    @Override
    boolean propagate(ArrayList<Pair<IDfPersistentObject, IDfPersistentObject>> clientRights, String excludedId, IReportWriter writer) throws Exception
    {
      IDfSession sess = null;
      try
      {
        writer.emitLineToReport("remove docbase " + docbaseName);
        IDfClientX clientX = new DfClientX();
        IDfClient client = clientX.getLocalClient();
        IDfLoginInfo loginInfo = clientX.getLoginInfo();
        loginInfo.setUser(loginName);
        loginInfo.setPrincipalMode(true);
  
        sess = client.newSession(docbaseName, loginInfo);
        // The same application code RegisterPrivilegedDfc sets when it creates these objects.
        sess.getSessionConfig().appendString("application_code", "register_privileged_dfc");
        sess.beginTrans();
        IDfQuery qry = new DfQuery("delete dm_public_key_certificate object where key_identifier in (select public_key_identifier from dm_client_rights where is_globally_managed=1)");
        qry.execute(sess, IDfQuery.DF_EXEC_QUERY);
        qry.setDQL("delete dm_client_rights object where is_globally_managed=1");
        qry.execute(sess, IDfQuery.DF_EXEC_QUERY);
        qry.setDQL("delete dm_client_rights_domain object");
        qry.execute(sess, IDfQuery.DF_EXEC_QUERY);
        sess.commitTrans();
      }
      catch (Exception e)
      {
        writer.emitLineToReport("remove docbase " + docbaseName + " failed. " + e.toString());
        try
        {
          if (sess != null && sess.isTransactionActive())
            sess.abortTrans();
        }
        catch (Exception ex)
        {
          // ignore
          writer.emitLineToReport("remove docbase " + docbaseName + " failed. " + ex.toString());
        }
        return false; // fail
      }
      finally
      {
        try
        {
          if (sess != null)
            sess.disconnect();
        }
        catch (Exception ee)
        {
          // ignore
          writer.emitLineToReport("disconnect docbase " + docbaseName + " failed. " + ee.toString());
        }
      }
      status = true;
      return true;
    }
  }

    /**
     * Runs execute with an empty argument map and a null writer, then exits the JVM.
     */
    public static void main(String[] args)
    {
        PropagateClientRights cr = new PropagateClientRights();
        try
        {
            cr.execute(new HashMap(), null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }

  /**
   * Shared by execute and propagateClientRights, and handed to each member's propagate.
   */
  private IReportWriter m_reportWriter;
}
