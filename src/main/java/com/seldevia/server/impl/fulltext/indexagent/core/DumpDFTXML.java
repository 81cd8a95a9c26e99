/*
 * Reads object ids one per line from a file or standard input, fetches each object through a
 * repository session, exports it for full-text indexing and writes the resulting XML as UTF-8 to a
 * file or standard output, one document per line. main fills the static fields in, out and
 * m_fileStoreMap before the read loop, and dumpXML depends on the file store map already being
 * set. A failed fetch is logged and that id is skipped, so the run continues with the next line.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfPersistentObjectInternal;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.DfFtFileStoreMapFactory;
import com.seldevia.fc.client.fulltext.internal.DfFtOptions;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.server.impl.fulltext.ftintegrity.utils.CommandLineAppUtil;
import com.seldevia.server.impl.fulltext.ftintegrity.utils.LoginUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

public class DumpDFTXML
{
	public static void main(String[] argv)
	{
		try{
			// An absent or empty "-fo:" or "-fi:" value selects standard output or standard input
			// instead of a named file.
			String outfilename = CommandLineAppUtil.getParameter("-fo:", argv);
			String infilename = CommandLineAppUtil.getParameter("-fi:", argv);
	        IDfSession session = LoginUtil.connectToDocbase( argv, "DumpDFTXML");
	        // The file store map is fetched once and reused by every dumpXML call in the loop.
	        m_fileStoreMap = DfFtFileStoreMapFactory.getFileStoreMap( session, null);

			if ( infilename == null || infilename.length() < 1 )
			{
				in = CommandLineAppUtil.getStandardInput();
			}
			else
			{
				in = new BufferedReader( new FileReader(infilename));
			}

			if ( outfilename == null || outfilename.length() < 1 )
			{
				out = new PrintStream( System.out, true, "UTF8");
			}
			else
			{
				FileOutputStream fos = new FileOutputStream( outfilename );
			 	out = new PrintStream( fos, true, "UTF8");
			}

			try {
				String inline = in.readLine();

				// Reading stops at end of input or at the first empty line, so ids after a blank
				// line are never processed.
				while ( null != inline && inline.length() > 0 )
				{
					IDfPersistentObject obj = null;
					boolean ok = true;
					try {
						obj = session.getObject( new DfId(inline));
					}
					catch ( DfException e )
					{
						e.printStackTrace();
						ok = false;
					}
					if ( ok )
					{
						dumpXML( out, obj );
						out.println();
					}
					else
					{
						System.err.println("Exception while fetching " + inline + ", skipping.");
					}

					inline = in.readLine();
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				System.exit(1);
			}
		}catch (Throwable e){ e.printStackTrace(); }
		// The exit status is 0 unless an I/O error occurs while reading ids or writing output,
		// even after other printed exceptions.
		System.exit(0);
	}

	static PrintStream out;
	static BufferedReader in;
	static IDfFtFileStoreMap m_fileStoreMap;

	private static void dumpXML(PrintStream out, IDfPersistentObject obj)
		throws DfException, IOException
	{
		IDfFtOptions ftOptions = new DfFtOptions( new HashMap() );
		// Each object is exported as a "reindex" operation with an empty option map and a
		// MockBatchOpMgr in place of a batch manager.
		IDfFtExportResult exportResult = ((IDfPersistentObjectInternal)obj).exportForFtIndexing(
		"reindex", ftOptions, m_fileStoreMap, new MockBatchOpMgr() );

		String domString = DOMSerializer.domToString(exportResult.getDocument());
		// The serialized DOM is encoded explicitly as UTF-8 bytes, which matches the UTF8 encoding
		// the print stream uses for the println separator.
		out.write(domString.getBytes("UTF-8"));

		out.flush();
	}


}
