/*
 * Wraps a native language and codepage detector, loaded from the "langdetector" library when the
 * class initializes; main prints its answer for command-line arguments.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

public class LangDetector {  
	
public native static String langdetect(String filePath,
			String dataFilePath, String options);

	public static void main(String[] args) {
	    if (args.length > 2) {
	    	System.out.println(langdetect(args[0], args[1], args[2]));
	    } else {
	    	System.out.println(langdetect(args[0], args[1], ""));
	    }
	}
 
	static {
		System.loadLibrary("langdetector"); 
	}
}
