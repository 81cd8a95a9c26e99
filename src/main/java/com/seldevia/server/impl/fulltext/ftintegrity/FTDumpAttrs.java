/*
 * Reads object ids one per line from a file named by -fi: or from standard input, fetches each
 * object through a session opened by LoginUtil, and writes its attributes as text in UTF-8 to the
 * -fo: file or to standard output. main must open the streams and fill skipAttrs before the loop,
 * because dumpAttrs and dumpAttrName read the static in, out and skipAttrs fields. Each value
 * becomes one line, "name type [] value" for a single value or "name type [i] value" for each
 * repeating value, and a blank line ends each object. String values pass through cleanString,
 * which turns control characters into spaces and puts a backslash before '*', '?' and '\'.
 */
package com.seldevia.server.impl.fulltext.ftintegrity;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.fulltext.ftintegrity.utils.CommandLineAppUtil;
import com.seldevia.server.impl.fulltext.ftintegrity.utils.LoginUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class FTDumpAttrs
{

    /**
     * Set once by main; every dump method prints through it, so it must be set before any of them
     * runs.
     */
    static PrintStream out;
    /**
     * Source of ids: either the -fi: file or the standard-input reader that CommandLineAppUtil
     * shares with its prompts.
     */
    static BufferedReader in;

    /**
     * Attribute names left out of the dump; main copies them into skipAttrs.
     */
    static String skipAttrList[] = {
        "a_application_type", "a_status", "r_modifier", "a_retention_date", "a_archive", "a_compound_architecture",
        "a_link_resolved", "i_reference_cnt", "i_has_folder", "r_link_cnt", "r_link_high_cnt", "r_assembled_from_id",
        "r_frzn_assembly_cnt", "r_has_frzn_assembly", "a_content_type", "r_page_cnt", "r_content_size",
        "a_full_text", "i_cabinet_id", "owner_permit", "group_name", "group_permit", "world_permit",
        "i_antecedent_id", "i_latest_flag", "r_lock_owner", "r_lock_date", "r_lock_machine", "log_entry",
        "i_branch_cnt", "i_direct_dsc", "r_immutable_flag", "r_frozen_flag", "r_has_events", "i_is_deleted",
        "acl_domain", "acl_name", "a_special_app", "i_is_reference", "resolution_label", "r_is_virtual_doc",
        "r_is_public", "r_creator_name", "r_policy_id", "r_resume_state", "r_current_state", "r_alias_set_id",
        "i_is_replica", "a_category", "language_code", "a_is_template", "a_controlling_app", "r_full_content_size",
        "a_is_signed", "a_last_review_date"
    };
    /**
     * Stays null until main fills it, so dumpAttrs must not run before that.
     */
    static Set skipAttrs = null;

    static public void main(String args[])
    {
        try {
            String outfilename = CommandLineAppUtil.getParameter("-fo:", args);
            String infilename = CommandLineAppUtil.getParameter("-fi:", args);
            IDfSession session = LoginUtil.connectToDocbase(args, "FTDumpAttrs");
            if ((infilename != null) && (infilename.length() >= 1)) {
                in = new BufferedReader(new FileReader(infilename));
            } else {
                in = CommandLineAppUtil.getStandardInput();
            }
            if ((outfilename != null) && (outfilename.length() >= 1)) {
                FileOutputStream fos = new FileOutputStream(outfilename);
                // Auto-flush is on, so each println is written out at once.
                out = new PrintStream(fos, true, "UTF8");
            } else {
                out = new PrintStream(System.out, true, "UTF8");
            }
            skipAttrs = new HashSet();
            for (int i = 0; i < skipAttrList.length; i++) {
                skipAttrs.add(skipAttrList[i]);
            }
            try {
                // Reading ends at end of input or at the first empty line, so any ids after a
                // blank line are ignored.
                for (String inline = in.readLine(); (inline != null) && (inline.length() > 0); inline = in.readLine()) {
                    IDfPersistentObject obj = null;
                    boolean ok = true;
                    try {
                        // A failed fetch only skips this id, and the loop goes on with the next
                        // line.
                        obj = session.getObject(new DfId(inline));
                    } catch (DfException e) {
                        e.printStackTrace();
                        ok = false;
                    }
                    if (ok) {
                        // Each object's block opens with "r_object_id <type> [] " followed by the
                        // id exactly as it was read.
                        dumpAttrName("r_object_id", IDfAttr.DM_ID, false, 0);
                        out.println(inline);
                        // A DfException thrown while dumping is not caught here; it reaches the
                        // outer catch, which stops the processing of all remaining ids.
                        dumpAttrs(obj);
                        out.println();
                    } else {
                        System.err.println("Exception while fetching " + inline + ", skipping.");
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.exit(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Exit status is 0 unless reading the ids fails, even when another error was caught and
        // printed above.
        System.exit(0);
    }

    /**
     * Walks the attributes in the order enumAttrs yields them and drops any name found in
     * skipAttrs. Repeating attributes go to dumpRepeatingAttr and all others to dumpSingleAttr.
     */
    private static void dumpAttrs(IDfPersistentObject obj)
        throws DfException
    {
        Enumeration e = obj.enumAttrs();
        for (; e.hasMoreElements();) {
            IDfAttr attr = (IDfAttr) e.nextElement();
            String attrname = attr.getName();
            if (skipAttrs.contains(attrname)) {
                continue;
            }
            if (attr.isRepeating()) {
                dumpRepeatingAttr(obj, attr);
            } else {
                dumpSingleAttr(obj, attr);
            }
        }

    }

    /**
     * A single-valued attribute is read at index 0 through the same repeating-value accessors that
     * dumpRepeatingAttr uses.
     */
    private static void dumpSingleAttr(IDfPersistentObject obj, IDfAttr attr)
        throws DfException
    {
        String n = attr.getName();
        int t = attr.getDataType();
        dumpAttrName(n, t, false, 0);
        dumpAttrValue(obj, n, t, 0);
    }

    /**
     * Prints the name and the numeric type code, then "[] " or "[index] ", without ending the
     * line; dumpAttrValue finishes it. For example, name "keywords" at index 1 gives "keywords <t>
     * [1] ".
     */
    private static void dumpAttrName(String n, int t, boolean repeating, int index)
    {
        out.print((new StringBuilder(String.valueOf(n))).append(" ").append(t).toString());
        if (repeating) {
            out.print((new StringBuilder(" [")).append(index).append("] ").toString());
        } else {
            out.print(" [] ");
        }
    }

    /**
     * Type codes not listed fall to the default branch and print an empty value, so the line is
     * still ended.
     */
    private static void dumpAttrValue(IDfPersistentObject o, String name, int dm_type, int index)
        throws DfException
    {
        String elemValue = "";
        switch (dm_type) {
        case IDfAttr.DM_INTEGER:
        case IDfAttr.DM_ID:
        case IDfAttr.DM_DOUBLE:
        case 6:
            // Numeric values, ids and type code 6 are written unchanged, as the string the object
            // returns.
            elemValue = o.getRepeatingString(name, index);
            break;

        case IDfAttr.DM_STRING:
            elemValue = cleanString(o.getRepeatingString(name, index));
            break;

        case IDfAttr.DM_TIME:
            IDfTime timeObj = o.getRepeatingTime(name, index);
            // The pattern yields "yyyy/mm/dd hh:mi:ss", and the two replacements turn it into
            // "yyyy-mm-ddThh:mi:ss".
            String time = timeObj.asString("yyyy/mm/dd hh:mi:ss");
            time = time.replace('/', '-');
            time = time.replace(' ', 'T');
            elemValue = time;
            break;

        case IDfAttr.DM_BOOLEAN:
            if (o.getRepeatingBoolean(name, index)) {
                elemValue = "true";
            } else {
                elemValue = "false";
            }
            break;

        default:
            break;
        }
        out.println(elemValue);
    }

    /**
     * Prints one line per value, for indexes 0 to getValueCount-1, so an attribute with no values
     * prints nothing.
     */
    private static void dumpRepeatingAttr(IDfPersistentObject o, IDfAttr attr)
        throws DfException
    {
        String n = attr.getName();
        int t = attr.getDataType();
        int val_count = o.getValueCount(n);
        for (int i = 0; i < val_count; i++) {
            dumpAttrName(n, t, true, i);
            dumpAttrValue(o, n, t, i);
        }

    }

    /**
     * Scans for the first character that has a table entry and returns str itself when none has
     * one; only then does cleanStringImp build a copy. For example, "a*b" becomes a\*b and a tab
     * becomes a space.
     */
    public static String cleanString(String str)
    {
        char chars[] = str.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            char ch = chars[i];
            if (ch > s_maxSpecialChar) {
                continue;
            }
            String translated = s_translationTable[ch];
            if (translated != null) {
                return cleanStringImp(chars, i);
            }
        }

        return str;
    }

    /**
     * Copies the characters before pos unchanged, then replaces each later character that has a
     * table entry. The buffer is sized with 10 spare places for the longer escapes.
     */
    private static String cleanStringImp(char chars[], int pos)
    {
        int length = chars.length;
        StringBuffer buffer = new StringBuffer(length + 10);
        buffer.append(chars, 0, pos);
        for (int i = pos; i < length; i++) {
            char ch = chars[i];
            if (ch > s_maxSpecialChar) {
                buffer.append(ch);
                continue;
            }
            String translated = s_translationTable[ch];
            if (translated != null) {
                buffer.append(translated);
            } else {
                buffer.append(ch);
            }
        }

        return new String(buffer);
    }

    private static final String s_translationTable[];
    private static final int s_maxSpecialChar;

    /**
     * Builds a table indexed by character code, up to the largest special character. Codes 0 to 31
     * map to a space; from 32 up only the three escaped characters have entries, and characters
     * above the table's end pass through unchanged.
     */
    static 
    {
        char specialChars[] = {
            ' ', '*', '?', '\\'
        };
        Arrays.sort(specialChars);
        s_maxSpecialChar = specialChars[specialChars.length - 1];
        s_translationTable = new String[s_maxSpecialChar + 1];
        for (int i = 0; i < 32; i++) {
            s_translationTable[i] = " ";
        }

        for (int i = 32; i < s_translationTable.length; i++) {
            s_translationTable[i] = null;
        }

        // Each of '*', '?' and '\' gets a backslash in front of it.
        s_translationTable[42] = "\\*";
        s_translationTable[63] = "\\?";
        s_translationTable[92] = "\\\\";
    }
}
