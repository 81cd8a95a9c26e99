package com.seldevia.server.impl.fulltext.ftintegrity.utils;

import com.seldevia.fc.common.DfException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The CommandLineAppUtil class acts a utility for command line tools. It
 * contains methods that allow for parameters to be obtained first from the
 * command line and, if not there, from a parameter file, <tt>TestParams.properties</tt>.
 * <p>
 * To initially call these methods, a static <tt>main</tt> method can be
 * called such as:
 * 
 * <pre>
 * 
 *  
 *   
 *    public static void main(String args[]) throws DfException
 *    {
 *        // get parameter values from command line and / or parameter file 
 *        String strName = getParameter("-name:", args);
 *        boolean bAct   = CommandLineAppUtil.getBooleanParameter("-act:", args, true);
 *        ....  
 *       
 *    }
 *    
 *   
 *  
 * 
 * </pre>
 * 
 * The parameter, "-verbose", is always processed by {@link #initialize(String[], String)}.
 * If "-verbose" is set then messages should be output to the command line to indicate the
 * <tt>main</tt> procedure has started and, in general, where some
 * initialization has been done.
 * <p>
 * 
 * @see TestParams
 */

public class CommandLineAppUtil
{
    /**
     * The command line is checked first, then TestParams.properties, and null is returned if the
     * key is in neither. An empty value such as "-fo:" returns "" rather than null.
     */
    public static String getParameter(String strKey, String[] args)
    {
        String value = getParameterFromCommandLine(strKey, args);

        if (value == null)
        {
            value = TestParams.getString(strKey);
        }
        return value;
    }

    public static boolean getBooleanParameter(String strKey, String[] args,
            boolean defValue)
    {
        String value = getParameter(strKey, args);

        // A missing key gives defValue and an empty value counts as true. An unrecognized word
        // throws IllegalArgumentException.
        return convert2Boolean(value, defValue);
    }

    public static int getIntParameter(String strKey, String[] args,
            int defValue)
    {
        String value = getParameter(strKey, args);

        // A missing key gives defValue. Any non-integer value, including "", throws
        // NumberFormatException.
        return convert2Int(value, defValue);
    }

    public static String getParameter(String strCurrent, String strParamKey,
            String[] args, String strQuestion) throws IOException
    {
        // A non-null strCurrent is returned without any lookup. Otherwise the parameter is looked
        // up, and failing that the user is prompted on standard input.
        if (strCurrent == null)
        {
            strCurrent = getParameter(strParamKey, args);
            if (strCurrent == null)
                strCurrent = getInput(strQuestion);
        }

        return strCurrent;
    }

    public static boolean getBooleanParameter(String strParamKey, String[] args,
            String strQuestion, boolean defValue) throws IOException
    {
        // On a conversion error the message is printed and the user is prompted again. Any other
        // exception escapes.
        String value = getParameter(null, strParamKey, args, strQuestion);
        while (true)
        {
            try
            {
                return convert2Boolean(value, defValue);
            }
            catch (IllegalArgumentException e)
            {
                System.out.println(e.getMessage());
                value = getInput(strQuestion);
            }
        }
    }

    public static int getIntParameter(String strParamKey, String[] args,
            String strQuestion, int defValue) throws IOException
    {
        String value = getParameter(null, strParamKey, args, strQuestion);
        while (true)
        {
            try
            {
                return convert2Int(value, defValue);
            }
            catch (NumberFormatException e)
            {
                System.out.println(e.getMessage());
                value = getInput(strQuestion);
            }
        }
    }

    /**
     * Initialize this class so its methods can be called. This should be the
     * first call to this class and should be called at the very beginning of
     * the 'main' method of any parameterized program in the framework.
     * 
     * @param args
     *            Command line arguments.
     */
    public static void initialize(String[] args) throws IOException,
            DfException
    {
        initialize(args, null);
    }

    public static synchronized void initialize(String[] args, String appName)
            throws IOException, DfException
    {
        // Only the first call has any effect; later calls ignore their args and appName.
        if (s_parsedDefParams)
            return;

        processDefaultParams(args);

        if (appName != null)
            s_appName = appName;

        if (isVerbose())
            System.out.println("\nBeginning " + s_appName + "...");
    }

    public static boolean isVerbose()
    {
        return s_verbose;
    }

    /**
     * The prompt goes to standard error so it does not mix with output on standard output. Returns
     * null at end of input.
     */
    public static String getInput(String strQuestion) throws IOException
    {
        BufferedReader oIn = getStandardInput();

        System.err.print(strQuestion);

        return oIn.readLine();
    }

    /**
     * The one reader of standard input, shared by the prompts and by tools that read it after them.
     */
    public static synchronized BufferedReader getStandardInput()
    {
        if (s_in == null)
            s_in = new BufferedReader(new InputStreamReader(System.in));
        return s_in;
    }

    private static synchronized void processDefaultParams(String[] args)
    {
        String verbose = getParameter(VERBOSE_PAR, args);
        if (verbose == null)
            verbose = TestParams.getString(VERBOSE_PAR);
        // Any occurrence turns verbose on whatever its value, so even "-verbose:false" enables it.
        s_verbose = (verbose != null);

        s_parsedDefParams = true;
    }

    // Get parameter from args based on strKey
    private static String getParameterFromCommandLine(String strKey,
            String[] args)
    {
        if (args == null)
            return null;

        String strValue = null;

        int iCount = args.length;
        int iKeyLength = strKey.length();
        // Keys match case-insensitively as prefixes, and the first matching argument wins. For
        // example "-fo:out.txt" yields "out.txt".
        for (int i = 0; (i < iCount) && (strValue == null); i++)
        {
            String strPar = args[i];
            if ((strPar.length() >= iKeyLength)
                    && strKey.equalsIgnoreCase(strPar.substring(0, iKeyLength)))
                strValue = strPar.substring(iKeyLength);
        }

        return strValue;
    }

    private static boolean convert2Boolean(String value, boolean defValue)
    {
        if (value == null)
            return defValue;
        else if (value.equalsIgnoreCase("t") || value.equalsIgnoreCase("y")
                || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on")
                || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")
                || (value.length() == 0))
            return true;
        else if (value.equalsIgnoreCase("f") || value.equalsIgnoreCase("n")
                || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off")
                || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0"))
            return false;
        else
            throw new IllegalArgumentException("Could not convert '" + value
                    + "' to boolean.");
    }

    private static int convert2Int(String value, int defValue)
    {
        return (value == null) ? defValue : Integer.parseInt(value);
    }

    private static String s_appName = "undefined application";

    private static BufferedReader s_in = null;

    /**
     * Reads as true until initialize has parsed the arguments.
     */
    private static boolean s_verbose = true;

    private static boolean s_parsedDefParams = false;

    private static final String VERBOSE_PAR = "-verbose";

}
