/*
 * Maps uppercase language codes to Lucene analyzers so callers can pick an analyzer per language.
 * The private constructor fills the table once, when getInstance is first called; later calls
 * return that same object, and getAnalyzer and containsKey read the table. Some codes share one
 * analyzer object: three Norwegian codes share one Snowball analyzer, and Chinese, Japanese and
 * Korean share one CJK analyzer.
 */
package com.seldevia.server.impl.fulltext.indexagentui;

import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;

public class LuceneAnalyzerHashMap 
{	
	private LuceneAnalyzerHashMap()
	{
		m_langAnalyzer = new HashMap();
		
        // Created once so that NO, NON and NOB all map to this same instance.
        SnowballAnalyzer norAnalyzer = new SnowballAnalyzer("Norwegian");

        m_langAnalyzer.put("DA", new SnowballAnalyzer("Danish"));
        m_langAnalyzer.put("NL", new SnowballAnalyzer("Dutch"));
        // Only English, French, German and Portuguese get explicit stop word lists; the others use
        // the one-argument Snowball constructor.
        m_langAnalyzer.put("EN", new SnowballAnalyzer("English", StopAnalyzer.ENGLISH_STOP_WORDS));
        m_langAnalyzer.put("FI", new SnowballAnalyzer("Finnish"));
        m_langAnalyzer.put("FR", new SnowballAnalyzer("French", FrenchAnalyzer.FRENCH_STOP_WORDS));
        m_langAnalyzer.put("DE", new SnowballAnalyzer("German", GermanAnalyzer.GERMAN_STOP_WORDS));
        m_langAnalyzer.put("IT", new SnowballAnalyzer("Italian"));
        m_langAnalyzer.put("NO", norAnalyzer);
        m_langAnalyzer.put("NON", norAnalyzer);
        m_langAnalyzer.put("NOB", norAnalyzer);
        m_langAnalyzer.put("PT", new SnowballAnalyzer("Portuguese", BrazilianAnalyzer.BRAZILIAN_STOP_WORDS));
        m_langAnalyzer.put("ES", new SnowballAnalyzer("Spanish"));
        m_langAnalyzer.put("SV", new SnowballAnalyzer("Swedish"));

        /* treat all Asian languages the same: one shared CJK analyzer */
        CJKAnalyzer cjkAnalyzer = new CJKAnalyzer();
        m_langAnalyzer.put("ZH", cjkAnalyzer);

        m_langAnalyzer.put("CS", new CzechAnalyzer());
        m_langAnalyzer.put("EL", new GreekAnalyzer());

        m_langAnalyzer.put("JA", cjkAnalyzer);
        m_langAnalyzer.put("KO", cjkAnalyzer);

        m_langAnalyzer.put("RU", new SnowballAnalyzer("Russian"));
	}

	public static LuceneAnalyzerHashMap getInstance() {
        // Built lazily, so the table exists only after the first call.
        if (m_luceneAnalyzer == null) {
        	m_luceneAnalyzer = new LuceneAnalyzerHashMap();
        }

        return m_luceneAnalyzer;
    }
	
	public Analyzer getAnalyzer(String key)
	{
		// Returns null for a code with no entry; keys are case-sensitive, so "en" finds nothing
		// while "EN" does.
		return (Analyzer) m_langAnalyzer.get(key);
	}
		
	public boolean containsKey(String key)
	{
		return m_langAnalyzer.containsKey(key);
	}

    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();   // singleton must not be cloned
    }
    private static LuceneAnalyzerHashMap m_luceneAnalyzer;
	/**
	 * Static, yet assigned by the constructor, so it is filled when the single instance is built.
	 */
	private static HashMap m_langAnalyzer;
	
}
