/*
 * Stand-in for the repository client library: a point in time with the repository's date patterns.
 * The text form is "mm/dd/yyyy hh:mi:ss"; the null date prints as "nulldate".
 */
package com.seldevia.fc.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DfTime implements IDfTime
{
    public static final String DEFAULT_PATTERN = "mm/dd/yyyy hh:mi:ss";
    public static final IDfTime DF_NULLDATE = new DfTime((Date) null);

    private final Date m_date;

    public DfTime()
    {
        this(new Date());
    }

    public DfTime(Date date)
    {
        m_date = date;
    }

    /** A value that does not match the pattern, or null, gives the null date. */
    public DfTime(String value, String pattern)
    {
        Date date = null;
        if (value != null && pattern != null)
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(toJavaPattern(pattern));
                format.setLenient(false);
                date = format.parse(value.trim());
            }
            catch (ParseException e)
            {
                date = null;
            }
        }
        m_date = date;
    }

    /** Turns the repository's date tokens into a java.text pattern: mm is the month, mi the minutes, hh 0..23. A
     * pattern with both MM and mm is taken as a java.text pattern. */
    public static String toJavaPattern(String pattern)
    {
        if (pattern.contains("MM") && pattern.contains("mm"))
            return pattern; // a java.text pattern already: months MM, minutes mm
        StringBuffer sb = new StringBuffer();
        String p = pattern.toLowerCase();
        String[][] tokens = {{"yyyy", "yyyy"}, {"month", "MMMM"}, {"mon", "MMM"}, {"yy", "yy"}, {"mm", "MM"},
                {"dd", "dd"}, {"hh", "HH"}, {"mi", "mm"}, {"ss", "ss"}};
        for (int i = 0; i < p.length();)
        {
            String found = null;
            for (int t = 0; t < tokens.length && found == null; t++)
                if (p.startsWith(tokens[t][0], i))
                {
                    found = tokens[t][1];
                    i += tokens[t][0].length();
                }
            if (found != null)
                sb.append(found);
            else
            {
                char c = p.charAt(i++);
                if (Character.isLetter(c))
                    sb.append('\'').append(c).append('\'');
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public String asString(String pattern)
    {
        if (m_date == null)
            return "nulldate";
        return new SimpleDateFormat(toJavaPattern(pattern)).format(m_date);
    }

    public boolean isNullDate()
    {
        return m_date == null;
    }

    /** The null date sorts before every other date. */
    public int compareTo(IDfTime other)
    {
        Date d = other == null ? null : other.getDate();
        if (m_date == null || d == null)
            return (m_date == null ? 0 : 1) - (d == null ? 0 : 1);
        return m_date.compareTo(d);
    }

    public Date getDate()
    {
        return m_date;
    }

    public String toString()
    {
        return asString(DEFAULT_PATTERN);
    }
}
