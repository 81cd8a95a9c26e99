/*
 * Lifecycle action that moves an object's content to a named storage area. init reads the store
 * name and a rendition selector from the task properties and throws if either is absent. execute
 * passes the store name through resolveAlias, may widen the selector for retention-enabled stores,
 * and then sets a_storage_type for primary content and/or applies MIGRATE_CONTENT for secondary
 * renditions. Any failure, including a migration that moved nothing, surfaces as an
 * ActionException.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

public final class ChangeStorage extends Action
{
  private String m_storeName = null;
  private String m_renditions = null;

  @Override
  public void init(Activity activity)
    throws Exception
  {
    this.m_storeName = activity.getTaskProperties().getValue("/storage/storeName");

    if (this.m_storeName == null) {
      throw new NullPointerException("storeName");
    }

    this.m_renditions = activity.getTaskProperties().getValue("/storage/renditions");

    if (this.m_renditions == null)
      throw new NullPointerException("renditions");
  }

  @Override
  public void execute(TaskInput input, TaskOutput output)
    throws Exception
  {
    Content content = input.getInputContent("object");
    IDfSysObject sysObj = (IDfSysObject)content.getObject();
    IDfId sysObjID = sysObj.getObjectId();
    IDfSession session = sysObj.getSession();
    // Alias resolution runs outside the try, so its exceptions propagate without being wrapped in
    // ActionException.
    String resolvedStoreName = resolveAlias(sysObj, this.m_storeName);
    String renditions = this.m_renditions;

    try
    {
      // single quotes are doubled so the store name stays a DQL string literal
      String qualification = "dm_ca_store where name = '" + String.valueOf(resolvedStoreName).replace("'", "''") + "'";
      // Only dm_ca_store objects match; for any other store the lookup yields null and the
      // configured selector is used unchanged.
      IDfPersistentObject storeObj = session.getObjectByQualification(qualification);

      // a retention-enabled content-addressed store requires all renditions to move
      if (storeObj != null)
      {
        String retentionAttrName = storeObj.getString("a_retention_attr_name");

        // The forced "all" applies to this call only; later execute calls on this instance use
        // the configured setting.
        if ((retentionAttrName != null) && (retentionAttrName.length() != 0))
        {
          // A required retention attribute always forces "all"; an optional one forces it only
          // when the store has a non-null default retention date.
          boolean retentionAttrRequired = storeObj.getBoolean("a_retention_attr_required");

          if (!retentionAttrRequired)
          {
            IDfTime defaultRetentionDate = storeObj.getTime("a_default_retention_date");

            if (!defaultRetentionDate.isNullDate())
              renditions = "all";
          }
          else
          {
            renditions = "all";
          }
        }

      }

      // A selector other than "primary", "secondary" or "all" changes nothing, and the call still
      // returns normally.
      if ((renditions.equals("primary")) || (renditions.equals("all")))
      {
        sysObj.setString("a_storage_type", resolvedStoreName);
      }
      if ((renditions.equals("secondary")) || (renditions.equals("all")))
      {
        IDfCollection collection = null;
        IDfQuery query = new DfQuery();
        int objectCount = 0;

        // Counts the object's non-primary renditions on page 0, so that a zero move count can be
        // told apart from having nothing to move.
        query.setDQL("select count(r_object_id) as dm_attr_0001 from dmr_content where any parent_id = '" + sysObjID.toString() + "'" + " and rendition <> 0 and any page = 0");

        collection = query.execute(session, IDfQuery.DF_READ_QUERY);

        if (collection.next()) {
          objectCount = collection.getInt("dm_attr_0001");
        }

        collection.close();

        IDfList applyArgNames = new DfList();
        IDfList applyArgTypes = new DfList();
        IDfList applyArgValues = new DfList();

        applyArgNames.appendString("TARGET_STORE");
        applyArgTypes.appendString("S");
        applyArgValues.appendString(resolvedStoreName);

        applyArgNames.appendString("RENDITIONS");
        applyArgTypes.appendString("S");
        applyArgValues.appendString("secondary");

        // The migration is limited to secondary renditions, even when the selector is "all";
        // primary content is covered by the a_storage_type assignment above.
        collection = session.apply(sysObjID.toString(), "MIGRATE_CONTENT", applyArgNames, applyArgTypes, applyArgValues);

        int numberContentMoved = 0;

        if (collection.next()) {
          numberContentMoved = collection.getInt("result");
        }

        collection.close();

        // For example, 3 renditions counted and 0 moved throws, while 0 counted and 0 moved
        // passes. The ActionException is caught below and wrapped again, so its message gains a
        // second prefix.
        if ((objectCount != 0) && (numberContentMoved == 0))
        {
          throw new ActionException("[ServerError] ");
        }

      }

    }
    catch (Exception e)
    {
      // Every exception, including the ActionException from above, is rethrown as an
      // ActionException with the prefix followed by the original message.
      ActionException actionException = new ActionException("[ServerError] " + e.getMessage());
      throw actionException;
    }
  }
}
