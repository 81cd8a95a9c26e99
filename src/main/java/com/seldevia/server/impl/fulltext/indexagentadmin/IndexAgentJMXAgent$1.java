/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

class IndexAgentJMXAgent$1 {}
