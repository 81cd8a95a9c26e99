package com.seldevia.server.impl.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
* This is a test class for finding out whether the app server is up or not
* by sending a simple GET request to a servlet
*/
public class TestConnection {
    
    /**
     * Static, so all instances share one socket, host and port. testConnect prints m_host and
     * m_port from this instance after another instance's connect set them.
     */
    private static int m_port = -1;
    private static Socket m_socket = null;
    private static String m_host = null;
    
    private static final String CONTENT_LENGTH = "Content-Length: ";
    private static final String CONTENT_TYPE = "Content-Type: ";
    private static final String CONNECTION_CLOSE = "Connection: close";
    private static final String HTTP_VERSION = " HTTP/1.1";
    private static final String HOST = "Host: ";
    private static final String GET = "GET ";
    
    
    /**
     * HTTP lines end in CRLF, and an empty line ends the headers.
     */
    private static final String EOL = "\r\n";
    
	/**
	 * Constructor TestConnection
	 */
	public TestConnection()
	{
	}
    /**
       Connect to app server
       @param host name or IP address. You can use "localhost" too
       @param port Port used by app server
       @throws FileNotFoundException if a file is not found
       @throws UnknownHostException if host cannot be resolved
       @throws IOException if socket cannot be created to host:port
    */
    public void connect(String host, int port) throws FileNotFoundException, UnknownHostException, IOException  {
        m_host = host;
        m_port = port;
        // getByName accepts a host name or a literal IP address and throws UnknownHostException if
        // the name does not resolve.
        m_socket = new Socket(
                              InetAddress.getByName(m_host),
                              m_port);
    }
    
    /**
       Send a GET request for the servlet to the app server
       @param servlet appserver servlet path to request
       @param verbose If true then print all messages
       @return InputStream returned by the servlet
       @throws IOException If socket cannot be written
    */
    public InputStream doGet(String servlet, boolean verbose) throws IOException {
        
        StringBuffer sb = new StringBuffer();
        BufferedOutputStream ostream = new BufferedOutputStream(m_socket.getOutputStream());
        
		// E.g. "/DmMethods/servlet/DoMethod" on localhost:9080 gives "GET
		// /DmMethods/servlet/DoMethod HTTP/1.1" and then "Host: localhost:9080". The Host header
		// is required by HTTP/1.1. "Connection: close" asks the server to close the connection
		// after it replies, and Content-Length 0 declares an empty body.
		String data = GET + servlet + HTTP_VERSION + EOL +
        HOST + m_host + ":" + m_port + EOL +
        CONNECTION_CLOSE + EOL +
        CONTENT_TYPE + "application/x-www-form-urlencoded" + EOL +
        CONTENT_LENGTH + "0" + EOL + EOL;
        
        sb.append(data);
        if (verbose) {
        	System.out.println("Checking Application Server at "+ m_host+":"+m_port);
        }
        // getBytes uses the platform default charset.
        ostream.write(sb.toString().getBytes());
        // Without the flush the request could stay buffered while recv waits for a reply.
        ostream.flush();
        
        return recv();
        
    }
    
    /**
       Receive input stream on socket
       @return InputStream to read the response from
       @throws IOException If InputStream cannot be obtained
    */
    private InputStream recv() throws IOException {
        // The stream is bound to the socket, so it is only readable until disconnect closes the
        // socket.
        return new BufferedInputStream(m_socket.getInputStream());
    }
    
    /**
       Closes the socket
       @throws IOException If socket cannot be closed properly
    */
    public void disconnect() throws IOException {
        m_socket.close();
    }
    
    /**
       Test Connection to app server
       @param host name or IP address. You can use "localhost" too
       @param port Port used by app server
       @param servlet appserver servlet path to request
       @param verbose If true then print all messages
       @return If true then test was successful
    */
    public boolean testConnect(String host, int port, String servlet, boolean verbose)                                            {
        boolean retVal = false;
        int byteCount=0;
        try {
            TestConnection client = new TestConnection();
            client.connect(host, port);
            InputStream istream = client.doGet(servlet, verbose); 
            int maxBufSize = 2048;
            byte[] reply = new byte[maxBufSize];
            // One read returns at most 2048 bytes, possibly fewer, or -1 if the server closed
            // without sending anything.
            byteCount = istream.read(reply, 0, maxBufSize);
            client.disconnect();    
            
            // Any reply longer than one byte counts as success, whatever HTTP status it carries.
            if (byteCount > 1) {
                retVal = true;
                if ( verbose ) {
                    String outString = new String(reply, 0, byteCount);
                    System.out.println("Application Server at "+m_host+":"+ m_port +" is up and running");
                    System.out.println("Below is HTTP Response from "+ m_host+":"+ m_port +"\n" +
                        "============================================================================\n" +
                        outString + "\n" +
                        "============================================================================\n" ); 
                }
            }
        } catch (Exception e) {
            //If test fails, we will come here
            if (verbose) e.printStackTrace();
            try {
                if (m_socket != null) m_socket.close();
            } catch (IOException ce) {
            }
        }
        
        // byteCount stays 0 when an exception occurs before the read, so this reports the failure.
        if (verbose && byteCount < 1) {
            System.out.println("Failed to connect to Application Server at "+m_host+":"+ m_port); 
        }
        return retVal;
    }
    
    /**
       Test it
       @param args Array of String where
       <li> [0] is name of host running app server
       <li> [1] is port number on which the app server is listening
       <li> [2] appserver servlet path to request
    */
    public static void main(String args[]) {
        TestConnection t = new TestConnection();
        
		// Exactly three arguments are required; otherwise the program prints usage and exits with
		// status 1.
		if (args.length != 3) {
			System.out.println("Usage: " + t.getClass().getName() + " <host> <port> <servlet>");
			System.out.println("Example: "+ t.getClass().getName() + " localhost 9080 " + "/DmMethods/servlet/DoMethod");
			System.exit(1);
		}
        String host = args[0];   
        String portS = args[1];
        String servlet = args[2];
		int port = 0;
		int exitStatus = 1;
		try {
			// A non-numeric port exits with status 1 before any connection is attempted.
			port = (new Integer(portS)).intValue();
		} catch (NumberFormatException e) {
			System.out.println("Invalid value for port number: " + portS);
            e.printStackTrace();
			System.exit(exitStatus);
		}
		// Exit status 0 means a reply was received and 1 means it was not, so scripts can test the
		// result.
		exitStatus = t.testConnect(host, port, servlet, true) ? 0 : 1;
		System.exit(exitStatus);
	}
}
