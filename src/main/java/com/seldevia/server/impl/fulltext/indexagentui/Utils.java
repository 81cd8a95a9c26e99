package com.seldevia.server.impl.fulltext.indexagentui;

/**
 * The servlet's parameter and login helpers: those of the admin package.
 */
class Utils extends com.seldevia.server.impl.fulltext.indexagentadmin.Utils
{
}
