/*
 * Extends the Lucene query parser so that field terms containing '*' are searched as regular
 * expressions instead of as literal text. A single term with a star becomes a RegexQuery. A phrase
 * becomes a SpanNearQuery, in which terms with a star become SpanRegexQuery clauses and all other
 * terms become SpanTermQuery clauses. The slop overload rebuilds that span query with the parsed
 * slop. Terms without a star, and all other query types, come back from the parent unchanged.
 */
package com.seldevia.server.impl.utils;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.regex.RegexQuery;
import org.apache.lucene.search.regex.SpanRegexQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

public class CustomQueryParser extends QueryParser {
    public CustomQueryParser(String field, Analyzer analyzer)
    {
        super(field, analyzer);
    }

    // turns each '*' into ".*"; a term not ending in a wildcard gets a word boundary
    private String createRegexTerm(String term_text){
        String temp = "";
        int j, windex;
        // Each pass copies the text before the next star, adds ".*", and then moves j past the
        // star. For "ab*c", the first pass gives "ab.*" with j=3, and the tail then gives "ab.*c".
        for(j=0; (windex = term_text.indexOf("*", j)) != -1; j = windex + 1){
            temp += term_text.substring(j, windex);
            temp += ".*";
        }
        temp += term_text.substring(j);
        // Only a term whose last character was a star ends in ".*". For example, "ab.*c" becomes
        // "ab.*c\b", but "foo*" stays "foo.*".
        if(!temp.endsWith(".*")){
            temp += "\\b";
        }
        return temp;
    }
    
    @Override
    protected Query getFieldQuery(String field, String queryText) throws ParseException
    {
        // The parent runs the text through the analyzer, and only the type of the resulting query
        // decides which branch applies.
        Query orig = super.getFieldQuery(field, queryText);
        if (orig instanceof TermQuery) {
            TermQuery tq = (TermQuery) orig;
            Term term = tq.getTerm();
            String term_text = term.text();
            // check if there's a wildcard
            if(term_text.indexOf("*") == -1){
                return orig;
            }
            term_text = createRegexTerm(term_text);
            return new RegexQuery(new Term(field, term_text));
        } else if (orig instanceof PhraseQuery) {
            PhraseQuery pq = (PhraseQuery) orig;
            Term[] terms = pq.getTerms();
            // The clauses follow the phrase's terms one to one and keep their positions.
            SpanQuery[] clauses = new SpanQuery[terms.length];
            for (int i = 0; i < terms.length; i++) {
                String term_text = terms[i].text();
                // check if there's a wildcard
                if(term_text.indexOf("*") == -1){
                    clauses[i] = new SpanTermQuery(new Term(field, term_text));
                }else{
                    term_text = createRegexTerm(term_text);
                    clauses[i] = new SpanRegexQuery(new Term(field, term_text));
                }
            }
            // Slop 0 and in order: the clauses must match adjacent positions in the phrase's
            // order, unless a phrase slop is applied by the slop variant below.
            return new SpanNearQuery(clauses, 0, true);
        }else{
            return orig;
        }
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, int slop) throws ParseException
    {
        // The parent's slop variant builds its query through the two-argument getFieldQuery above,
        // so a phrase arrives here already as a SpanNearQuery with slop 0.
        Query q = super.getFieldQuery(field, queryText, slop);
        if (q instanceof SpanNearQuery) {
            SpanNearQuery snq = (SpanNearQuery) q;
            // The clauses are rebuilt with the parsed slop, and the order flag stays true. For
            // "\"quick fo*\"~2", the clauses are quick and the regex fo.* with slop 2, matched in
            // that order.
            return new SpanNearQuery(snq.getClauses(), slop, snq.isInOrder());
        }
        return q;
    }
}
