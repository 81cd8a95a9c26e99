/*
 * Writes the local client's docbroker list to the file named by argument f, one line per entry.
 * main turns command-line arguments into a map and calls execute. execute checks the arguments,
 * opens the file and reads the host_name and port_number repeating values by index from the
 * client's docbroker map. It hands each pair to writeConnectionServerInfo, then closes the file.
 */
package com.seldevia.server.impl.method.docbroker;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

public class GetClientDocbrokers implements IDfMethod {

    public static void main(String args[]) throws Exception {
        Map  ma = DfMethodArgumentManager.getArgumentsFromCommandLine(args);
        new GetClientDocbrokers().execute(ma, new PrintWriter(System.out));
    }
    
    public GetClientDocbrokers() {}

    /**
     * Writes one dot-delimited record with the host's length before the host name. For example,
     * port 1489 and host " srv1 " give ".1489.4.srv1." followed by the platform line separator.
     * The length is taken after trimming.
     */
    private void writeConnectionServerInfo(Writer w, String hostName, int port) 
            throws 
            IOException {
        w.write(".");
        w.write(Integer.toString(port));
        w.write(".");
        hostName = hostName.trim();
        w.write(Integer.toString(hostName.length()));
        w.write(".");
        w.write(hostName);
        w.write(".");
        w.write(System.getProperty("line.separator"));
    }
    
    public int execute(Map parameters, PrintWriter writer) throws Exception {
        GetClientDocbrokersArgs args = 
                    GetClientDocbrokersArgs.get(
                            new DfMethodArgumentManager(parameters));
        // The file is opened before the try block, so a failure here throws before any docbroker
        // lookup and leaves nothing to close.
        Writer w = new BufferedWriter(new FileWriter(args.getPath()));
        try {
            IDfClientX   clientX = new DfClientX();
            IDfClient    client  = clientX.getLocalClient();
            IDfTypedObject m     = client.getDocbrokerMap();
            // The loop count comes from host_name only, and port_number is read at the same index,
            // so the two repeating attributes must line up.
            for (int ix = 0; ix < m.getValueCount("host_name"); ix++) {
                String hostName   = m.getRepeatingString("host_name",   ix);
                int    portNumber = m.getRepeatingInt(   "port_number", ix);
                writeConnectionServerInfo(w, hostName, portNumber);
            }
        } finally {
            // Closing in finally also flushes the BufferedWriter, so records already written reach
            // the file even when a lookup throws.
            w.close();
        }
        return 0;
    }
}
