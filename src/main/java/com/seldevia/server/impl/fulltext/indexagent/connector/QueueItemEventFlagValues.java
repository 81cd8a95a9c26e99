/*
 * Bit masks for a queue item's event flags; each constant is a single distinct bit, so several
 * combine in one int and are tested with a bitwise AND.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

public class QueueItemEventFlagValues{
  /**
   * NormalModeBatch checks NEW_OBJECT, CONTENT_CHANGE and STORAGE_CHANGE in that order to choose
   * the operation for a dm_save event.
   */
  public static final int NEW_OBJECT = 0x00000001;
  public static final int VERSION_LABEL_CHANGE = 0x00000002;
  public static final int CONTAINER_CHANGE = 0x00000004;
  public static final int SECURITY_ATTRS_CHANGE = 0x00000008;
  public static final int CONTENT_CHANGE = 0x00000010;
  public static final int CHECKIN_SAVE = 0x00000020;
  public static final int SAVEASNEW_SAVE = 0x00000040;
  public static final int PRIMARY_CONTAINER_CHANGE = 0x00000080;
  public static final int STORAGE_CHANGE = 0x00000100;
  public static final int DIST_SAVEASNEW_SAVE = 0x00000200;
  public static final int ESIGNATURE = 0x00000400;
  public static final int REFERENCE_SAVE = 0x00000800;
  public static final int STATUS_CHANGE = 0x00001000;
  public static final int ASSEMBLY_CHANGE = 0x00002000;
  public static final int LOCK_CHANGE = 0x00004000;
  public static final int BRANCH_SAVE = 0x00008000;
  public static final int READONLY_SAVE = 0x00010000;
  public static final int POLICY_CHANGE = 0x00020000;
  public static final int PRUNE_SAVE = 0x00040000;
  /**
   * Checked for every event, not only saves, to mark the work item as affecting child objects.
   */
  public static final int AFFECTS_CHILD_OBJECTS = 0x00400000;
}
