/*
 * A ConnectionException subtype that always carries both a message and a cause.
 */
package com.seldevia.server.impl.fulltext.indexagent.spi;

public class IndexEngineNotRunningException  extends ConnectionException
{

  public IndexEngineNotRunningException(String s, Throwable ex)
  {
    super(s, ex);
  }
}
