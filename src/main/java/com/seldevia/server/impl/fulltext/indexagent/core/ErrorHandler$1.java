/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

class ErrorHandler$1 {}
