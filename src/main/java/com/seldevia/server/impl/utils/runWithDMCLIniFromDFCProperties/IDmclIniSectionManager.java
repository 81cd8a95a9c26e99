/*
 * Contract for one INI section source: initialize reads the preferences, and emit then writes the
 * collected section text.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import com.seldevia.fc.common.DfException;

import java.io.BufferedWriter;
import java.io.IOException;

public interface IDmclIniSectionManager
{
   void initialize() throws DfException;
   void emit(BufferedWriter out) throws IOException;
}
