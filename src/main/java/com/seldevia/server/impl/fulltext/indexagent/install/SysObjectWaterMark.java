/*
 * Records, in a folder under /System named after an index-agent instance, a watermark object of
 * the dm_ftwatermark sysobject type. The object captures the highest object ids of sysobjects (or
 * of one chosen type), ACLs and groups, along with zeroed progress counters and a total object
 * count. createHighWaterMarkObjectIfNeeded first makes sure the type exists, creating it or adding
 * later attributes through ALTER TYPE. It then looks for the most recently modified watermark in
 * /System/<instance> and creates one only when none is found. When a type name is given to the
 * constructor, the max sysobject id and the total count come from that type; otherwise the types
 * registered to the fulltext user decide which types are listed for indexing.
 */
package com.seldevia.server.impl.fulltext.indexagent.install;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SysObjectWaterMark {
  /**
   * Null selects the registered-types path. When set, it narrows the sysobject max-id query only
   * if the type exists and is a dm_sysobject subtype, but it replaces the total count whenever the
   * type merely exists.
   */
  private String m_typeBasedMigration;

  public static final String  WATERMARKTYPE = "dm_ftwatermark";

  public static final String  WATERMARKOBJECTNAMEPREFIX = "Reindex ";

  /**
   * Two-digit month, day and year with 24-hour time, appended to WATERMARKOBJECTNAMEPREFIX to name
   * each new watermark.
   */
  private static final String DATEFORMATNOW = "MM/dd/yy HH:mm:ss";

  private static final String DM_FULLTEXT_ADMIN_ACL = "dm_fulltext_admin_acl";

  private static final String DM_FULLTEXT_ADMIN     =  "dm_fulltext_admin";

  /**
   * The descending order together with return_top 1 yields at most one row: the highest
   * r_object_id, with (all) including every version.
   */
  private static final String MAXSYSOBJECTIDQRY     = "select r_object_id from dm_sysobject (all) order by r_object_id desc enable (optimize_top 1, return_top 1)";

  private static final String MAXACLIDQRY           = "select r_object_id from dm_acl order by r_object_id desc enable (optimize_top 1, return_top 1)" ;

  private static final String MAXGROUPIDQRY         = "select r_object_id from dm_group order by r_object_id desc enable (optimize_top 1, return_top 1)";

  public static final String  SYSOBJMAXID           = "sysobj_maxid";

  public static final String  ACLMAXID              = "acl_maxid";

  public static final String  GROUPMAXID            = "group_maxid";

  public static final String  SYSOBJWATERMARK       = "sysobject_watermark";

  public static final String  ACLWATERMARK          = "acl_watermark";

  public static final String  GROUPWATERMARK        = "group_watermark";

  public static final String  TOTALDOCS             = "total_docs";

  public static final String  SUBMITTEDDOCS         = "submitted_count";

  public static final String  PROCESSEDDOCS         = "processed_count";

  public static final String  WARNINGDOCS           = "warning_count";

  public static final String  FAILEDDOCS            = "failed_count";

  public static final String  DONEDOCS              = "success_docs";

  public static final String  FILTEREDDOCS          = "filtered_count";

  public static final String  INDEXINGSYSTYPES      = "systypes_to_index";

  public static final String  CURRENTSYSTYPE        = "current_indexing_systype";

  /**
   * Ends inside an open quote; getRegisteredTypes appends the escaped user name and closes the
   * literal.
   */
  private static final String registerTypeQuery     = "select distinct t.r_object_id as r_object_id,t.name as name from dm_type t, dmi_registry i where t.r_object_id = i.registered_id and i.user_name='";

  public SysObjectWaterMark() {
    m_typeBasedMigration =  null;
  }

  public SysObjectWaterMark(String typeName) {
    m_typeBasedMigration =  typeName;
  }

  /**
   * Ensures the type first, because both the lookup and the creation depend on dm_ftwatermark. If
   * a watermark is already in the instance folder, nothing is written.
   */
  public void createHighWaterMarkObjectIfNeeded(IDfSession session,
                                                String docbaseUser,
                                                String instanceName,
                                                String fulltextUser)
  throws DfException {
    createWaterMarkTypeIfNeeded(session);
    String qualificationQuery = null;
    qualificationQuery = getQualificationQuery(instanceName);
    IDfPersistentObject waterMark = session.getObjectByQualification(qualificationQuery);
    if( waterMark == null) {
      createHighWaterMarkObject(session, docbaseUser, instanceName, fulltextUser);
    }
  }

  public void createWaterMarkTypeIfNeeded(IDfSession session)
  throws DfException {
    IDfCollection coll = null;
    IDfCollection coll2 = null;
    String queryStr = null;
    IDfQuery dqlQuery = null;
    try {
      queryStr = "select r_object_id from dm_type where name='"+WATERMARKTYPE+"'";
      dqlQuery = new DfQuery();
      dqlQuery.setDQL(queryStr);
      coll = dqlQuery.execute(session, IDfQuery.DF_QUERY);
      // A missing type is created with every attribute at once, so the upgrade checks below apply
      // only to a type that already exists.
      if(!coll.next()) {
        DfQuery query = new DfQuery();
        query.setDQL("CREATE TYPE "+WATERMARKTYPE+" (sysobj_maxid id, acl_maxid id, group_maxid id, "+
                     "sysobject_watermark id,acl_watermark id,group_watermark id,"+
                     "total_docs integer,submitted_count integer,processed_count integer,"+
                     "success_docs integer,warning_count integer,failed_count integer,filtered_count integer,"+
                     "current_indexing_systype char(27),systypes_to_index char(27) repeating) WITH SUPERTYPE dm_sysobject");
        // The lookup collection is closed before the variable is reused for the CREATE TYPE
        // result; the outer finally closes that result.
        coll.close();
        coll = null;
        coll = query.execute(session, IDfQuery.DF_EXEC_QUERY);
        return;
      } else {
        boolean addFilterCntAttr = false;
        boolean addSystypesAttr  = false;
        queryStr = "select r_object_id from dm_type where name = '" + WATERMARKTYPE +
                   "' and ANY attr_name='" + FILTEREDDOCS + "'";
        dqlQuery = new DfQuery();
        dqlQuery.setDQL(queryStr);
        coll.close();
        coll = null;
        coll = dqlQuery.execute(session, IDfQuery.DF_QUERY);
        if(!coll.next()) {
          addFilterCntAttr = true;
        }
        queryStr = "select r_object_id from dm_type where name = '" + WATERMARKTYPE +
                   "' and ANY attr_name='" + INDEXINGSYSTYPES +
                   "' and ANY attr_name='" + CURRENTSYSTYPE + "'";
        // The query object is reused, but its result goes to coll2 so coll stays open until the
        // outer finally closes both. Both attributes must be present for this row to match; if
        // either is missing, both are added.
        dqlQuery.setDQL(queryStr);
        coll2 = dqlQuery.execute(session, IDfQuery.DF_QUERY);
        if(!coll2.next()) {
          addSystypesAttr = true;
        }
        String alterType = null;
        // Missing attributes are combined into a single ALTER TYPE so the base-type change flag is
        // toggled only once.
        if( addFilterCntAttr && addSystypesAttr ) {
          alterType = "ALTER TYPE "+WATERMARKTYPE+" ADD " +
                      FILTEREDDOCS + " integer, " +
                      CURRENTSYSTYPE + " char(27), " +
                      INDEXINGSYSTYPES + " char(27) repeating PUBLISH";
        } else if ( addFilterCntAttr ) {
          alterType = "ALTER TYPE "+WATERMARKTYPE+" ADD " +
                      FILTEREDDOCS + " integer PUBLISH";
        } else if (addSystypesAttr) {
          alterType = "ALTER TYPE "+WATERMARKTYPE+" ADD " +
                      CURRENTSYSTYPE + " char(27), " +
                      INDEXINGSYSTYPES + " char(27) repeating PUBLISH";
        }
        if (alterType != null && alterType.length() > 0) {
          // The flag is enabled just around the ALTER, and the finally resets it to 0 even when
          // the ALTER throws.
          String setFlag  = "EXECUTE ALLOW_BASE_TYPE_CHANGES WITH ALLOW_CHANGE_FLAG=1";
          executeQuery(session, setFlag);
          try{
            executeQuery(session, alterType);
          }
          finally {
            String setFlagBack = "EXECUTE ALLOW_BASE_TYPE_CHANGES WITH ALLOW_CHANGE_FLAG=0";
            executeQuery(session, setFlagBack);
          }
        }
      }
    }
    finally {
      if( coll != null) {
        coll.close();
      }
      if( coll2 !=null) {
        coll2.close();
      }
    }
  }

  public IDfPersistentObject createHighWaterMarkObject(IDfSession session,
                                                       String docbaseUser,
                                                       String instanceName,
                                                       String fulltextUser)
  throws DfException {
    IDfId maxID;
    IDfId nullwaterMarkID =new DfId("0000000000000000");
    createFolderIfNeeded(session, instanceName);
    // Fills in a new unsaved object; nothing persists until save() at the end, after the folder
    // exists.
    IDfSysObject sysObj= (IDfSysObject) session.newObject(WATERMARKTYPE);
    String objectName = WATERMARKOBJECTNAMEPREFIX
                      + getCurrentTimeStamp();
    sysObj.setObjectName(objectName);
    String queryStr = MAXSYSOBJECTIDQRY;
    // Example: with "dm_document", the max id is read from "select r_object_id from dm_document
    // (all) ..." instead of the whole dm_sysobject table.
    if((m_typeBasedMigration != null) &&
       (session.getType(m_typeBasedMigration) != null) &&
        session.getType(m_typeBasedMigration).isTypeOf("dm_sysobject")) {
        queryStr = "select r_object_id from " + m_typeBasedMigration +
                   " (all) order by r_object_id desc enable (optimize_top 1, return_top 1)";
    } 
    maxID = getMaxID(session, queryStr);
    sysObj.setId(SYSOBJMAXID, maxID);
    maxID = getMaxID(session,MAXACLIDQRY);
    sysObj.setId(ACLMAXID, maxID );
    maxID = getMaxID(session, MAXGROUPIDQRY);
    sysObj.setId(GROUPMAXID, maxID );
    sysObj.setId(SYSOBJWATERMARK, nullwaterMarkID );
    sysObj.setId(ACLWATERMARK, nullwaterMarkID );
    sysObj.setId(GROUPWATERMARK, nullwaterMarkID );
    sysObj.setInt(SUBMITTEDDOCS, 0);
    sysObj.setInt(PROCESSEDDOCS, 0);
    sysObj.setInt(DONEDOCS, 0);
    sysObj.setInt(WARNINGDOCS, 0);
    sysObj.setInt(FAILEDDOCS, 0);
    sysObj.setInt(FILTEREDDOCS, 0);
    SortedSet<String> registeredTypes = null;
    // With a type name set, registeredTypes stays null, so neither systypes_to_index nor
    // current_indexing_systype is set.
    if( m_typeBasedMigration == null ) {
      registeredTypes = getRegisteredTypes(session, fulltextUser);
      if( registeredTypes != null) {
        for( String registeredTypeName: registeredTypes) {
          sysObj.appendString(INDEXINGSYSTYPES, registeredTypeName);
        }
      }
      // The set is sorted, so the alphabetically first type becomes current. An empty or null set
      // falls back to dm_sysobject.
      if( registeredTypes != null && registeredTypes.size() > 0) {
        sysObj.setString(CURRENTSYSTYPE,  registeredTypes.first());
      } else {
        sysObj.setString(CURRENTSYSTYPE,  "dm_sysobject");
      }
    }
    // registeredTypes is null on the type-based path; if that type does not exist, the count falls
    // back to dm_sysobject plus ACLs and groups.
    sysObj.setInt(TOTALDOCS, getTotalIndexObjects(session, registeredTypes));
    // Linking into /System/<instance> is what lets getQualificationQuery find this object on a
    // later call.
    sysObj.link("/System/" + instanceName);
    sysObj.setString( "acl_name", DM_FULLTEXT_ADMIN_ACL );
    String acl_owner = null;
    // The ACL's owner becomes acl_domain. docbaseUser is used when the ACL is missing or its owner
    // name is empty.
    String qualification = "dm_acl where object_name = " + "'" + DM_FULLTEXT_ADMIN_ACL + "'";
    IDfPersistentObject acl = session.getObjectByQualification(qualification);
    if (acl != null) {
      acl_owner = acl.getString("owner_name");
    }
    if (acl_owner == null || acl_owner.length() <=  0) {
      acl_owner = docbaseUser;
    }
    sysObj.setString( "acl_domain", acl_owner );
    sysObj.setString( "group_name", DM_FULLTEXT_ADMIN );
    sysObj.save();
    return sysObj;
  }

  /**
   * Keeps only dm_sysobject subtypes and skips a type that derives from one already kept. Rows
   * arrive ordered by r_object_id (column 1), so only later types are checked against earlier
   * ones. Example: if dm_document is kept first, a later registered subtype of it is dropped.
   */
  private SortedSet<String> getRegisteredTypes(IDfSession session, String fulltextUser)
  throws DfException {
    IDfCollection coll = null;
    SortedSet<String> registeredTypes = new TreeSet<String>();
    // single quotes are doubled so the user name stays inside the DQL string literal
    String quotedUser = fulltextUser == null ? null : fulltextUser.replace("'", "''");
    String queryStr = registerTypeQuery + quotedUser + "' order by 1 asc";
    try {
      IDfQuery qry = new DfQuery();
      qry.setDQL(queryStr);
      coll = qry.execute(session, IDfQuery.DF_QUERY);
      while( coll.next()) {
        coll.getId("r_object_id");
        String typeName = coll.getString("name");
        IDfType typeObject = session.getType(typeName);
        if(typeObject.isTypeOf("dm_sysobject")) {
          if( registeredTypes.size() > 0) {
            addRegisteredTypeIfNeeded( typeObject, registeredTypes);
          } else {
            registeredTypes.add(typeName);
          }
        }
      }
    }
    finally {
      if(coll != null) {
        coll.close();
      }
    }
    return registeredTypes;
  }

  /**
   * Adds the type only if it is not a type of any name already in the set; one match is enough to
   * skip it.
   */
  private void addRegisteredTypeIfNeeded(IDfType typeObject, SortedSet registeredTypes)
  throws DfException {
    Iterator it = registeredTypes.iterator();
    boolean addToSet = true;
    while( it.hasNext()) {
      String registeredTypeName = (String) it.next();
      if( typeObject.isTypeOf(registeredTypeName )) {
        addToSet = false;
      }
    }
    if(addToSet) {
      registeredTypes.add(typeObject.getName());
    }
  }

  private void createFolderIfNeeded(IDfSession session, String instanceName)
  throws DfException {
    // Same path that createHighWaterMarkObject links into and getQualificationQuery searches.
    String folderPath = "/System/" + instanceName;
    IDfFolder folder =  session.getFolderByPath(folderPath);
    if( folder == null) {
      folder = (IDfFolder) session.newObject("dm_folder");
      folder.setObjectName(instanceName);
      folder.link("/System");
      folder.save();
    }
  }

  /**
   * Runs a statement with DF_EXEC_QUERY and closes any returned collection, even on failure.
   */
  private boolean executeQuery(IDfSession session, String query)
  throws DfException {
    boolean updated = true;
    IDfCollection coll = null;
    DfQuery qry = new DfQuery();
    qry.setDQL(query);
    try {
        coll = qry.execute(session, IDfQuery.DF_EXEC_QUERY);
    } finally {
        if (coll != null) {
            coll.close();
        }
    }
    return updated;
  }

  /**
   * Example: folder "idx1" gives "dm_ftwatermark where FOLDER('/System/idx1') order by
   * r_modify_date desc ...", which selects only the newest watermark in that folder.
   */
  private String getQualificationQuery(String folderName) {
    StringBuffer qryBuf = new StringBuffer(WATERMARKTYPE);
    qryBuf.append(" where FOLDER('/System/").append(folderName).append("') order by r_modify_date desc enable (optimize_top 1, return_top 1)");
    return qryBuf.toString();
  }

  /**
   * Returns the r_object_id from the first row, or the initial all-zero DfId when the query
   * returns no rows.
   */
  private IDfId getMaxID(IDfSession session, String queryStr)
  throws DfException{
    IDfId maxID =new DfId("0000000000000000");
    IDfCollection coll =null;
    try {
        DfQuery qry = new DfQuery();
        qry.setDQL(queryStr);
        coll = qry.execute(session, IDfQuery.DF_EXECREAD_QUERY);
        if(coll.next()){
            maxID = coll.getId("r_object_id");
        }
    } finally {
      if(coll != null)
        coll.close();
    }
    return maxID;
  }

  /**
   * Example: with registered types holding 100 and 20 objects, 5 ACLs and 3 groups, the total is
   * 128. The type-based branch counts only that type and adds no ACLs or groups.
   */
  private int getTotalIndexObjects(IDfSession session, SortedSet<String> registeredSysTypes )
  throws DfException {
    int totalCnt = 0;
    if((m_typeBasedMigration != null) && (session.getType(m_typeBasedMigration) != null)) {
      totalCnt = getTypeObjCnt(session, m_typeBasedMigration);
    } else {
      if( registeredSysTypes != null && registeredSysTypes.size() > 0) {
        for( String type: registeredSysTypes) {
          totalCnt += getTypeObjCnt(session, type);
        }
      } else {
        totalCnt = getTypeObjCnt(session, "dm_sysobject");
      }
      totalCnt +=getTypeObjCnt(session, "dm_acl");
      totalCnt +=getTypeObjCnt(session, "dm_group");
    }
    return totalCnt;
  }

  private int getTypeObjCnt(IDfSession session, String type)
  throws DfException {
    IDfCollection coll = null;
    int totalDocs =0;
    try {
      DfQuery waterMarkQuery = new DfQuery();
      StringBuffer dql = new StringBuffer( "select count(r_object_id) as totaldocs from ");
      dql.append(type);
      // (all) is appended only for dm_sysobject subtypes so that every version is counted; dm_acl
      // and dm_group get a plain count.
      if(session.getType(type).isTypeOf("dm_sysobject")) {
        dql.append(" (all)");
      }
      waterMarkQuery.setDQL(dql.toString());
      coll = waterMarkQuery.execute(session, IDfQuery.DF_EXECREAD_QUERY);
      if(coll.next()) {
        totalDocs = coll.getInt("totaldocs");
      }
    } finally {
        if(coll != null)
          coll.close();
    }
    return totalDocs;
  }

  private String getCurrentTimeStamp(){
    Calendar cal = Calendar.getInstance();
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // threads.
    SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMATNOW);
    return ( sdf.format(cal.getTime()));
  }
}
