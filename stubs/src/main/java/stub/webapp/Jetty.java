/*
 * Stand-in for the application server's start script: runs the index agent web app (src/main/webapp, its classes
 * from the class path) in Jetty until the process is stopped.
 *   java -cp <class path> -Djava.library.path=target/native stub.webapp.Jetty [port] [context path] [web app folder]
 */
package stub.webapp;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class Jetty
{
    /** Starts the web app on the port (0 for any free one) and returns the running server. */
    public static Server start(int port, String contextPath, String webappDir) throws Exception
    {
        Server server = new Server(port);
        WebAppContext webapp = new WebAppContext(webappDir, contextPath);
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        String contextPath = args.length > 1 ? args[1] : "/IndexAgent";
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, contextPath,
                args.length > 2 ? args[2] : "src/main/webapp");
        System.out.println("Index agent web app at http://localhost:" + server.getConnectors()[0].getLocalPort()
                + contextPath);
        server.join();
    }
}
