/*
 * Encodes numbers as fixed-width strings whose string order matches numeric order, and decodes
 * them back. A value is clamped to the int range, shifted by 2^31 if negative, scaled by 100000 to
 * keep five decimal places, zero-padded to 15 digits and prefixed with '1' if negative or '2'
 * otherwise.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import java.text.DecimalFormat;

public class NumberUtils
{
    public NumberUtils()
    {
    }

    public static String pad(long n)
    {
        if(n < MIN_ALLOWED)
            n = MIN_ALLOWED;
        else
        if(n > MAX_ALLOWED)
            n = MAX_ALLOWED;
        char prefix;
        if(n < 0L)
        {
            prefix = '1';
            // The shift maps the most negative int to 0 and -1 to 2147483647, so pad(-1L) gives
            // "1214748364700000".
            n = 0x7fffffffL + n + 1L;
        } else
        {
            prefix = '2';
        }
        // The largest scaled value, 2147483647 * 100000, has 15 digits, the width of the format.
        n *= 100000L;
        return prefix + formatter.format(n);
    }

    public static String pad(double n)
    {
        if(n < MIN_ALLOWED)
            n = MIN_ALLOWED;
        else
        if(n > MAX_ALLOWED)
            n = MAX_ALLOWED;
        char prefix;
        if(n < 0.0D)
        {
            prefix = '1';
            n = 2147483647D + n + 1.0D;
            // Ceil here and floor below both cut toward zero at five decimals: -0.5 becomes
            // 214748364750000 and decodes back to -0.5.
            n = Math.ceil(n * 100000D);
        } else
        {
            prefix = '2';
            n = Math.floor(n * 100000D);
        }
        return prefix + formatter.format(n);
    }

    public static long decodeInt(String str)
    {
        char prefix = str.charAt(0);
        long n = Long.parseLong(str.substring(1));
        n /= 100000L;
        switch(prefix)
        {
        case NEGATIVE_PREFIX: // '1'
            // Undoes the 2^31 shift made by pad.
            n = (n - 2147483647L) - 1L;
            break;

        case POSITIVE_PREFIX: // '2'
            break;

        default:
            throw new NumberFormatException("string does not begin with correct prefix");
        }
        return n;
    }

    public static double decodeDouble(String str)
    {
        char prefix = str.charAt(0);
        double n = Double.parseDouble(str.substring(1));
        n /= 100000D;
        switch(prefix)
        {
        case NEGATIVE_PREFIX: // '1'
            n = (n - 2147483647D) - 1.0D;
            break;

        case POSITIVE_PREFIX: // '2'
            break;

        default:
            throw new NumberFormatException("string does not begin with correct prefix");
        }
        return n;
    }

    private static final char NEGATIVE_PREFIX = 49; // '1'
    private static final char POSITIVE_PREFIX = 50; // '2'
    private static final int MIN_ALLOWED = 0x80000000;
    private static final int MAX_ALLOWED = 0x7fffffff;
    private static final DecimalFormat formatter = new DecimalFormat("000000000000000");

}
