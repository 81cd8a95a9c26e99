/*
 * Static helpers for repository sessions, DQL queries, time differences and setting up a job
 * report document. makeJobResultDoc builds a log directory path from the server config's log
 * location and optional mount point, deletes old result and trace files there, and may start DMCL
 * tracing. It then finds or creates a document named after the job in /System/Sysadmin/Reports,
 * checking out an existing one and pointing it at the default storage area. It uses isNull and
 * execQuery; collections from execQuery are closed by the caller.
 */
package com.seldevia.server.impl.method.workflow;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfTime;

import java.io.File;
import java.util.Date;

public class WorkflowUtil {
	
	/**
	 * The credentials are used only if sm has no identity for the docbase yet, so an identity set
	 * earlier is kept and these arguments are ignored.
	 */
	public static IDfSession getSession(IDfSessionManager sm,String docbaseName, String userName, String userDomain, String userPassword)
	throws DfException {
		if(! sm.hasIdentity(docbaseName) ) {
			IDfClientX clientX = new DfClientX();
			IDfLoginInfo li = clientX.getLoginInfo();
			li.setUser(userName);
			li.setDomain(userDomain);
			li.setPassword(userPassword);
			sm.setIdentity(docbaseName, li);
		}

		return sm.getSession(docbaseName);
	}
	
	/**
	 * Returns whole seconds from start to end, negative when end is earlier, and 0 when either
	 * value is null or the null date. Example: 10:00:00 to 10:01:30 gives 90000 ms / 1000 = 90;
	 * 1999 ms truncates to 1.
	 */
	public static int timeDiff(IDfTime start, IDfTime end) {
		if(start == null || end == null) return 0;
		if(start.compareTo(DfTime.DF_NULLDATE) == 0 || end.compareTo(DfTime.DF_NULLDATE) == 0) return 0;
		Date d1 = start.getDate();
		Date d2 = end.getDate();
		if(d1 == null || d2 == null) return 0;		
		long result = (d2.getTime() - d1.getTime())/1000;
		return (int)result;
	}
	
	/**
	 * Whitespace counts as empty, so "  " is null while " a " is not.
	 */
	public static boolean isNull(String value) {
		if(value == null) return true;
		value = value.trim();
		if(value.length() == 0) return true;
		return false;
	}

	/**
	 * Returns null instead of throwing when there is no session; queryType is passed straight to
	 * IDfQuery.execute.
	 */
	public static IDfCollection execQuery(IDfSession sess,
			String queryString, int queryType) throws Exception {
		
		if (sess == null)
			return null;

		IDfCollection col = null;
		IDfQuery q = new DfQuery();
		q.setDQL(queryString);
		col = q.execute(sess, queryType);
		return col;
	}
	
	public static IDfId makeJobResultDoc(IDfSession session, String jobName, int methodTraceLevel, String resultPath) 
		throws DfException {
		StringBuffer tempPath = new StringBuffer();
		IDfTypedObject serverConfig = session.getServerConfig();
		// log_location names a dm_location object; its file_system_path, prefixed by its mount
		// point's path when it has one, is the base directory.
		String locationName = serverConfig.getString("log_location");
		IDfSysObject locationObj = (IDfSysObject)session.getObjectByQualification(
				new StringBuffer().append("dm_location where object_name = '").
				append(locationName).append("'").toString()); 
		if(locationObj == null)
			throw new DfException("Unable to retrieve location object."); 
		String locationPath = locationObj.getString("file_system_path");
		if(isNull(locationPath))
			throw new DfException("Unable to retrieve location object file system path..."); 
		String mountPointName = locationObj.getString("mount_point_name");		
		if(isNull(mountPointName))
			tempPath.append(locationPath);
		else {
			IDfSysObject mountPointObj = (IDfSysObject)session.getObjectByQualification(
					new StringBuffer().append("dm_mount_point where object_name = '").
					append(mountPointName).append("'").toString());
			if(mountPointObj == null)
				throw new DfException("Unable to retrieve mount point object for location."); 
			String mountPath = mountPointObj.getString("file_system_path");
			if(isNull(mountPath))
				throw new DfException("Unable to get mount point path for location."); 
			tempPath.append(mountPath).append(File.separatorChar).append(locationPath);
		}
		//append sysadmin directory
		String hexId = "00" + serverConfig.getId("r_object_id").getId().substring(2,8);
		tempPath.append(File.separatorChar).append(hexId).append(File.separatorChar).
			append("sysadmin").append(File.separatorChar);
		resultPath = tempPath.toString() + jobName + "Doc.txt";
		File file = new File(resultPath);
		// An old <jobName>Doc.txt is deleted so the new report starts empty.
		if(file.exists())
			file.delete();
		// Tracing starts only for a positive level and when the client config has no r_trace_file;
		// traceDMCL(0, null) first stops any current trace, then tracing goes to
		// <jobName>Trace.txt.
		if(methodTraceLevel > 0) {
			IDfClient client = DfClient.getLocalClient();
			IDfTypedObject apiConfig = client.getClientConfig();
			String dmclTracePath = apiConfig.getString("r_trace_file");
			if(isNull(dmclTracePath)) {
				String traceDoc = tempPath.toString() + jobName + "Trace.txt";
				file = new File(traceDoc);
				if(file.exists())
					file.delete();
				session.traceDMCL(0, null);		
				session.traceDMCL(methodTraceLevel, traceDoc);	
			}
		}
		String queryStr = "dm_folder where any r_folder_path = '/System/Sysadmin/Reports'";
		IDfId folderId = session.getIdByQualification(queryStr);
		// Without the Reports folder nothing is looked up or created and the method throws.
		if(folderId != null && ! folderId.isNull()) {
			// single quotes in the job name are doubled for the DQL literal
			queryStr = "dm_document where object_name = '" + (jobName == null ? null : jobName.replace("'", "''"))
				+ "' and any i_folder_id = '" + 
				folderId.toString() + "'";
			IDfDocument doc = (IDfDocument) session.getObjectByQualification(queryStr);
			if(doc == null) {
				// A new document gets the superusers ACL in the dm_dbo domain when security_mode
				// is "acl"; otherwise admingroup may delete and the world gets no access. It is
				// linked and saved, so it has an object id.
				IDfTypedObject docbaseConfig = session.getDocbaseConfig();
				String securityMode = docbaseConfig.getString("security_mode");
				doc = (IDfDocument) session.newObject("dm_document");
				doc.setObjectName(jobName);
				if(securityMode.equals("acl")) {
					doc.setACLDomain("dm_dbo");
					doc.setACLName("dm_acl_superusers");
				} 
				else {
					doc.setGroupName("admingroup");
					doc.setGroupPermit(IDfACL.DF_PERMIT_DELETE);
					doc.setWorldPermit(IDfACL.DF_PERMIT_NONE);
				}
				doc.link("/System/Sysadmin/Reports");
				doc.setFullText(false);
				doc.save();
			}
			else
			{
				// The existing document is checked out and changed here but not saved.
				doc.checkout();
				doc.setFullText(false);
				// query dmi_type_info to get default filestore
				String storage_id = "";
				String storage_area = "";
				IDfCollection c = null;
				String qry = "select default_storage from dmi_type_info where r_type_name = 'dm_document'";
				try {
				    c = execQuery(session, qry, IDfQuery.DF_READ_QUERY);
					if (c.next()) {
						storage_id = c.getString("default_storage");
					}
				}
				catch (Exception e) {
					// Any failure, including a null collection, is rethrown as a DfException that
					// carries the query text.
					throw new DfException("Failed to run query '" + qry + "'. Error is:" + e.getMessage());
				}
				finally {
					if (c != null)
						c.close();
				}
				if (isNull(storage_id)) {
					qry = "select default_storage from dmi_type_info where r_type_name = 'dm_sysobject'";
					try {
						c = execQuery(session, qry, IDfQuery.DF_READ_QUERY);
						if (c.next()) {
							storage_id = c.getString("default_storage");
						}
					}
					catch (Exception e) {
						throw new DfException("Failed to run query '" + qry
								+ "'. Error is:" + e.getMessage());
					}
					finally {
						if (c != null)
							c.close();
					}
				}
				// An id starting with "28" is looked up in dm_filestore, one starting with "2c" in
				// dm_distributedstore; any other id leaves storage_area empty, so the storage type
				// is left as it is.
				if (storage_id.startsWith("28")) {
					qry = "select name from dm_filestore where r_object_id = '" + storage_id + "'";
					try {
						c = execQuery(session, qry, IDfQuery.DF_READ_QUERY);
						if (c.next()) {		
							storage_area = c.getString("name");
						}
					}
					catch (Exception e) {
						throw new DfException("Failed to run query '" + qry
								+ "'. Error is:" + e.getMessage());
					}
					finally {	
						if (c != null)
							c.close();
					}
				}
				else {
					// might be distributed store
					if (storage_id.startsWith("2c")) {
						qry = "select name from dm_distributedstore where r_object_id = '" + storage_id + "'";
						try {
							c = execQuery(session, qry, IDfQuery.DF_READ_QUERY);

							if (c.next()) {
								storage_area = c.getString("name");
							}

						}
						catch (Exception e) {
							throw new DfException("Failed to run query '" + qry
									+ "'. Error is:" + e.getMessage());
						}
						finally {
							if (c != null)
								c.close();
						}
					}
				}	
				if(! isNull(storage_area)) {
					doc.setStorageType(storage_area);
				}
			}
			if(doc == null)
				throw new DfException("Failed to generate job export file.");
			else {
				// This is the id of the found or created document, the one the job report belongs
				// to.
				return doc.getObjectId();
			}
		} else
			throw new DfException("Unable to retrieve folder id for '/System/Sysadmin/Reports'."); 
	}
	
	/**
	 * A null collection is ignored, and a close failure is only printed, so it can be called from
	 * finally blocks without hiding the first exception.
	 */
	public static void closeCollection(IDfCollection coll) {
		if(coll == null)
			return;
		try {
			coll.close();
		} catch (DfException e) {
			e.printStackTrace();
		}		
	}
}
