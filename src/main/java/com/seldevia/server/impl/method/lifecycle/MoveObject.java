/*
 * Lifecycle action that files an object in exactly one folder. init requires the moveLocation task
 * property. execute passes that location through resolveAlias and then resolvePathAttributeValues,
 * unlinks the object from every folder in i_folder_id, and links it to the result. Failures during
 * unlinking or linking are rethrown as ActionException 1012 with the configured, unresolved
 * location as its parameter.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

public final class MoveObject extends Action
{
  private String m_moveLocation = null;

  @Override
  public void init(Activity activity)
    throws Exception
  {
    this.m_moveLocation = activity.getTaskProperties().getValue("/move/moveLocation");
    if (this.m_moveLocation == null)
      throw new NullPointerException("moveLocation");
  }

  @Override
  public void execute(TaskInput input, TaskOutput output)
    throws Exception
  {
    Content content = input.getInputContent("object");
    IDfSysObject sysObj = (IDfSysObject)content.getObject();
    // Both resolution steps run outside the try, so their errors propagate without the 1012
    // wrapping.
    String resolvedAliasMoveLocation = resolveAlias(sysObj, this.m_moveLocation);
    String resolvedMoveLocation = resolvePathAttributeValues(sysObj, resolvedAliasMoveLocation);
    try {
      int linkCount = sysObj.getValueCount("i_folder_id");

      // unlink from every current folder, last first, before linking to the target
      for (int index = linkCount - 1; index >= 0; --index) {
        IDfId folderID = sysObj.getRepeatingId("i_folder_id", index);
        sysObj.unlink(folderID.toString());
      }

      sysObj.link(resolvedMoveLocation);
    }
    catch (Exception e)
    {
      String[] parameters = { this.m_moveLocation };
      ActionException actionException = ActionException.getActionException(1012, parameters, e.getMessage());
      throw actionException;
    }
  }
}
