/*
 * Declares an empty package-private class that has no members or behavior.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

class FileConfigReader$1{}
