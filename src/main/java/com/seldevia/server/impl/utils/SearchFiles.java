/*
 * Runs a search loop over a Lucene index opened from a directory. Each round reads three lines:
 * fields to match as whole keywords, a query, and a select list of stored fields to print. Each
 * line comes from its own file when that option is given, otherwise from standard input, so the
 * files are read in lockstep one line per round. The query is parsed by CustomQueryParser with
 * default field "dmftcontents" and run through one shared IndexSearcher, and hits go either all at
 * once to the output file or to the console in pages of batchsize. The loop stops at the first
 * empty or missing line, a failed query, or a 'n' answer, then closes the reader and any opened
 * files.
 */
package com.seldevia.server.impl.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/** Simple command-line based search tool. */
public class SearchFiles {

  /**
   * Some stored values are wrapped in these markers, and they are stripped when printing, so
   * "DMBEGIN abc DMEND" prints as "abc".
   */
  private static final String DMBEGIN_MARKER = "DMBEGIN ";
  private static final String DMEND_MARKER = " DMEND";

  private SearchFiles() {}

  /** Simple command-line based search tool. */
  public static void main(String[] args) throws Exception {
    String usage =
      "Usage: java com.seldevia.server.impl.utils.SearchFiles [-index dir] [-notanalyzedfields filename] [-query filename] [-selectlist filename] [-batchsize number] [-output filename]";
    // Help is only recognised as the first argument; "-h" anywhere else is rejected as an invalid
    // parameter.
    if (args.length > 0 && ("-h".equals(args[0]) || "-help".equals(args[0]))) {
      System.out.println(usage);
      System.exit(0);
    }

    // Relative path, so by default the index is looked up under the working directory.
    String index = "index";
    String notanalyzedfields = null;
    String queries = null;
    String selectlist = null;
    String outfilename = null;
    boolean notfilemode = false;
    int searchs = 0;
    int batchsize = 10;
    
    // Each option consumes the following argument through i++. An option given last without a
    // value reads past the array and exits with "Missing parameters."
    for (int i = 0; i < args.length; i++) {
      try {
        if ("-index".equals(args[i])) {
          index = args[i + 1];
          i++;
        } else if ("-notanalyzedfields".equals(args[i])) {
          notanalyzedfields = args[i + 1];
          i++;
        } else if ("-query".equals(args[i])) {
          queries = args[i + 1];
          i++;
        } else if ("-selectlist".equals(args[i])) {
          selectlist = args[i + 1];
          i++;
        } else if ("-batchsize".equals(args[i])) {
          batchsize = Integer.parseInt(args[i + 1]);
          i++;
        } else if ("-output".equals(args[i])) {
          outfilename = args[i + 1];
          i++;
        } else {
          System.out.println("invalid parameter: " + args[i]);
          System.exit(-1);
        }
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        System.out.println("Missing parameters.");
        System.exit(-1);
      } catch(NumberFormatException nfe) {
        System.out.println("Warning: The input of batchsize is not an Integer or the number is out of integer range. Use default batch size 10.");
        // parseInt threw before the i++ above ran, so this skips the bad value; otherwise it would
        // be parsed as an unknown option and exit. batchsize keeps its default 10.
        i++;
      }
    }
    
    IndexReader reader = null;
    try {
      // An unreadable or missing index directory ends the program with status -1 before any
      // prompt.
      reader = IndexReader.open(index);
    } catch (IOException ioe) {
        System.out.println(ioe.getMessage());
        System.exit(-1);
    }
    
    Searcher searcher = new IndexSearcher(reader);
    
    // StandardAnalyzer applies to every field not named later. Fields added with addAnalyzer stay
    // in this one wrapper across all rounds, so keyword fields from an earlier round remain
    // keyword fields later.
    PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(
        new StandardAnalyzer());

    BufferedReader fields_in = null;
    if (notanalyzedfields != null) {
      try {
        fields_in = new BufferedReader(new FileReader(notanalyzedfields));
      } catch (FileNotFoundException fnfe) {
        System.out.println(fnfe.getMessage());
        System.exit(-1);
      }
    }
    
    BufferedReader queries_in = null;
    if(queries != null) {
      try {
        queries_in = new BufferedReader(new FileReader(queries));
      } catch (FileNotFoundException fnfe) {
        System.out.println(fnfe.getMessage());
        System.exit(-1);
      }
    }
    
    BufferedReader selectlist_in = null;
    if(selectlist != null) {
      try {
        selectlist_in = new BufferedReader(new FileReader(selectlist));
      } catch (FileNotFoundException fnfe) {
        System.out.println(fnfe.getMessage());
        System.exit(-1);
      }
    }
    
    // Standard input is decoded as UTF-8 and stays in use even in file mode, for paging prompts.
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in,
                                                                 "UTF-8"));

    BufferedWriter out = null;
    if(outfilename != null) {
      try {
        // FileWriter replaces any existing file with this name.
        out = new BufferedWriter(new FileWriter(outfilename));
      } catch (IOException ioe) {
        System.out.println(ioe.getMessage());
        System.exit(-1);
      }
    }
    
    // True only when none of the three input files are given. In that case the "another search"
    // prompt is asked at the top of the loop; in mixed modes it is asked only in the fields branch
    // below.
    notfilemode = (notanalyzedfields == null) && (queries == null) && (selectlist == null);
    
    while (true) {    
      boolean queryall = false, selectall = false;
      String fieldsline, queryline, selectlistline, dosearch;
      String[] not_analyzed_fields;
      String[] attrlists = null;

      // Ask if user wants to do another search
      if (searchs != 0 && notfilemode) {
          System.out.print("Do you want to do another search?(y/n)");
          dosearch = in.readLine();
          // An empty answer, end of input, or an answer starting with lowercase 'n' ends the loop;
          // anything else, including "N", continues.
          if (dosearch == null || dosearch.length() == 0 || ((dosearch.charAt(0)) == 'n')) {
            break;
          }
      }
      
      // Get Not-Analyzed-Fields here
      if (notanalyzedfields == null) {
        // Covers the mixed case where fields come from stdin but the query or select list comes
        // from a file; searchs != 0 skips the prompt before the first round. With a fields file no
        // prompt is ever asked.
        if (searchs != 0 && !notfilemode) {
            System.out.print("Do you want to do another search?(y/n)");
            dosearch = in.readLine();
            if (dosearch == null || dosearch.length() == 0 || ((dosearch.charAt(0)) == 'n')) {
              break;
            }    
        }
        System.out.print("Input notanalyzedfields: ");
        fieldsline = in.readLine();
      } else {
        fieldsline = fields_in.readLine();
      }     
      
      // An empty line ends the whole loop even when the other sources still have lines.
      if (fieldsline == null || fieldsline.length() <= 0) {
        System.out.println("No more fields input.");
        if(outfilename != null) {
          out.write("No more fields input.");
          out.newLine();
        }
        break;
      } else {
        // Matched case-insensitively; the analyzer is left as it is, including keyword fields set
        // by earlier rounds.
        if(fieldsline.toLowerCase().equals("nofield")) {
          System.out.println("All fields will be analyzed.");
          if(outfilename != null) {
            out.write("All fields will be analyzed.");
            out.newLine();
          }
        } else {
          // Splits on runs of spaces, so "a  b" gives ["a","b"]; a leading space yields an empty
          // first name, which is registered too.
          not_analyzed_fields = fieldsline.split(" +");
          
          for (int i = 0; i < not_analyzed_fields.length; i++) {
            analyzer.addAnalyzer(not_analyzed_fields[i], new KeywordAnalyzer());
          }
          
          System.out.println("Fields that will not be analyzed: "+fieldsline);
          if(outfilename != null) {
            out.write("Fields that will not be analyzed: "+fieldsline);
            out.newLine();
          }
        }
      }
      
      
      
      // Get Query here
      if(queries == null) {
        System.out.print("Input query: ");
        queryline = in.readLine();
      } else {
        queryline = queries_in.readLine();
      }
      
      if (queryline == null || queryline.length() <= 0) {
        System.out.println("No more query input.");
        if(outfilename != null) {
          out.write("No more query input.");
          out.newLine();
        }
        break;
      } else {
        // "queryall" in any case bypasses the parser and matches every document.
        if(queryline.toLowerCase().equals("queryall")) {
          queryall = true;
          System.out.println("Query all docs.");
          if(outfilename != null) {
            out.write("Query all docs.");
            out.newLine();
          }
        } else {
          System.out.println("Query:" + queryline);
          if(outfilename != null) {
            out.write("Query:" + queryline);
            out.newLine();
          }
        }
      }
      
      
      // Get Select List here
      if(selectlist == null) {
        System.out.print("Input selectlist: ");
        selectlistline = in.readLine();
      } else {
        selectlistline = selectlist_in.readLine();
      }  
      
      if (selectlistline == null || selectlistline.length() <= 0) {
        System.out.println("No more select list input.");
        if(outfilename != null) {
          out.write("No more select list input.");
          out.newLine();
        }
        break;
      } else {
          
        // With "selectall" every stored field of each hit is printed and attrlists stays null;
        // otherwise attrlists holds the field names in input order.
        if(selectlistline.toLowerCase().equals("selectall")) {
          selectall = true;
          System.out.println("Select ALL.");
          if(outfilename != null) {
            out.write("Select ALL.");
            out.newLine();
          }
        } else {
          attrlists = selectlistline.split(" +");
          
          System.out.println("Select List: "+selectlistline);
          if(outfilename != null) {
            out.write("Select List: "+selectlistline);
            out.newLine();
          }
        }
        
        // Unqualified terms in the query search the "dmftcontents" field.
        CustomQueryParser queryParser = new CustomQueryParser("dmftcontents", analyzer);
        
        try {
          Query parsedQuery;
          if (queryall) {
            parsedQuery = new MatchAllDocsQuery();
          } else {
            parsedQuery = queryParser.parse(queryline);
          }
          System.out.println("LUCENE query: " + parsedQuery.toString());
          if(outfilename != null) {
            out.write("LUCENE query: " + parsedQuery.toString());
            out.newLine();
          }
          
          Hits hits = searcher.search(parsedQuery);

          System.out.println(hits.length() + " total matching documents.");
          System.out.println("");
          if(outfilename != null) {
            out.write(hits.length() + " total matching documents.");
            out.newLine();
            out.newLine();  
            
            // File output writes every hit with no paging, numbered from 1.
            for (int hitIndex = 0; hitIndex < hits.length(); hitIndex++) {
              Document doc = hits.doc(hitIndex);
              out.write((hitIndex + 1) + ",");
              out.newLine();
              
              if(selectall) {   
                Enumeration fieldEnum = doc.fields();
                while(fieldEnum.hasMoreElements()) {
                  String selectedField = fieldEnum.nextElement().toString();
                  // Keeps the text between the first '<' and the final character, so a field
                  // string like "stored,indexed<title:Report>" is written as "title:Report".
                  int endPos = selectedField.length() - 1;
                  int startPos = selectedField.indexOf("<") + 1;
                  out.write(selectedField.substring(startPos, endPos));
                  out.newLine();
                }
                out.newLine();
              } else {
                for (int k = 0; k < attrlists.length; k++) {
                  String strvalue = doc.get(attrlists[k]);
                  
                  // Strip the DMBEGIN/DMEND markers around stored values
                  if(strvalue != null && strvalue.startsWith(DMBEGIN_MARKER) && strvalue.endsWith(DMEND_MARKER)) {
                    out.write(attrlists[k] + ":" + strvalue.substring(DMBEGIN_MARKER.length(), strvalue.length() - DMEND_MARKER.length()));
                  } else {
                    // A field absent from the document prints as "name:null" through string
                    // concatenation.
                    out.write(attrlists[k] + ":" + doc.get(attrlists[k]));
                  }
                  out.newLine();
                }
                out.newLine();
              }    
            }
          } else {
            // A batch size of zero or below falls back to 10. With 25 hits and a batch of 10,
            // pages cover hits 1-10, 11-20 and 21-25.
            int HITS_PER_PAGE = batchsize > 0 ? batchsize : 10;
            for (int start = 0; start < hits.length(); start += HITS_PER_PAGE) {
                int end = Math.min(hits.length(), start + HITS_PER_PAGE);
                for (int i = start; i < end; i++) {
                  Document doc = hits.doc(i);
                  System.out.println((i + 1) + ",");
                  
                  if(selectall) {
                    Enumeration fieldEnum = doc.fields();
                    while(fieldEnum.hasMoreElements()) {
                      String selectedField = fieldEnum.nextElement().toString();
                      int endPos = selectedField.length() - 1;
                      int startPos = selectedField.indexOf("<") + 1;
                      System.out.println(selectedField.substring(startPos, endPos));

                    }
                    System.out.println();
                  } else {
                    for (int j = 0; j < attrlists.length; j++) {
                      String strvalue = doc.get(attrlists[j]);
                      
                      if(strvalue != null && strvalue.startsWith(DMBEGIN_MARKER) && strvalue.endsWith(DMEND_MARKER)) {
                        System.out.println(attrlists[j] + ":" + strvalue.substring(DMBEGIN_MARKER.length(), strvalue.length() - DMEND_MARKER.length()));
                      } else {
                        System.out.println(attrlists[j] + ":" + doc.get(attrlists[j]));
                      }
                    }
                    System.out.println();
                  }
                }
                
                // The prompt is shown only while hits remain past this page, so the last page ends
                // without asking; in the 25-hit example it appears twice.
                if(hits.length() > end)
                {
                  System.out.print("more (y/n) ? ");
                  String moreresult = in.readLine();
                  if (moreresult == null || moreresult.length() == 0 || moreresult.charAt(0) == 'n') {
                    break;
                  }
                }
            }
          }
          
        } catch (Exception e) {
          // Any exception from parsing, searching or printing lands here and ends the whole loop,
          // not just this round.
          System.out.println("Invalid query! Please correct your query.");
          break;
        }
        
        // Counts completed rounds; once nonzero, the "another search" prompts are shown.
        searchs += 1;
      }
      
    }
    
    // Reached after any break from the loop; each file below is closed only if its option was
    // given, matching where it was opened.
    reader.close();
    
    if(outfilename != null) {
      out.close();
    }
    
    if(selectlist != null) {
      selectlist_in.close();
    }
    
    if(queries != null) {
      queries_in.close();
    }
    
    if(notanalyzedfields != null) {
      fields_in.close();
    }
    
  }

}
