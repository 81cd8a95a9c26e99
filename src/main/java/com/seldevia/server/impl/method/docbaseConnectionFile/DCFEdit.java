/*
 * Runs one connection-file edit, either from the command line through main or as a method-server
 * method: the arguments become a DCFEditArgs, the file at the given path is loaded, and the chosen
 * operation validates the arguments and then applies itself.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.PrintWriter;
import java.util.Map;

public class DCFEdit implements IDfMethod
{
    public static void main(String[] args) throws Exception
    {
        // Transform the command line args into an argument map
        Map arguments = DfMethodArgumentManager.getArgumentsFromCommandLine(args);
        new DCFEdit().execute(arguments, new PrintWriter(System.out));
    }

    public int execute(Map parameters, PrintWriter tracer) throws Exception
    {
        DfMethodArgumentManager methodArgumentManager = new DfMethodArgumentManager(parameters);
        DCFEditArgs args = DCFEditArgs.get(methodArgumentManager);

        // Get DocbaseConnectionFile
        DocbaseConnectionFile dcf = null;
        // Loading reads and parses the file, so a malformed file fails here, before any argument
        // check.
        dcf = DocbaseConnectionFile.get(args.getPath());

        // Dispatch operation
        DCFEditOperation op = args.getOp();
        op.validateArguments(args);
        op.doIt(dcf, args);
        return 0;
    }
}
