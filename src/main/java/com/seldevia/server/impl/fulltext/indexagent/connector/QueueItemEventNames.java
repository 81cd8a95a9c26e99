/*
 * Event names a queue item can carry, compared with exact equals when choosing a work item's
 * operation; the private constructor prevents instances.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

final class QueueItemEventNames{
  public static final String DM_DESTROY_EVENT = "dm_destroy";
  public static final String DM_READONLYSAVE_EVENT = "dm_readonlysave";
  public static final String DM_SAVE_EVENT = "dm_save";
  public static final String DM_CHECKIN_EVENT = "dm_checkin";
  public static final String DM_FORCE_FTINDEX_EVENT = "dm_force_ftindex";
  public static final String DM_MOVE_CONTENT = "dm_move_content";


  private QueueItemEventNames(){}
}
