/*
 * Part of the stand-in for the repository server: the server method DO_METHOD. It runs the dm_method named by
 * METHOD as a program: its method_verb followed by the ARGUMENTS (one quoted string value, split at blanks; quotes
 * group words). The program runs in the repository's folder; its output is appended to <method>.log in the log
 * location. The result: launch_failed, method_return_val, timed_out and os_system_error.
 */
package stub.repository;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

class DoMethod implements ServerMethods.Method
{
    private static final long TIMEOUT_SECONDS = 600;

    public IDfCollection run(Session session, String objectId, Map arguments) throws DfException
    {
        String name = (String) arguments.get("METHOD");
        String verb;
        try
        {
            PreparedStatement p = session.connection().prepareStatement(
                    "SELECT method_verb FROM dm_method WHERE object_name = ?");
            p.setString(1, name);
            ResultSet rs = p.executeQuery();
            verb = rs.next() ? rs.getString(1) : null;
        }
        catch (SQLException e)
        {
            throw new DfException("Cannot read the method " + name + ": " + e.getMessage(), e);
        }
        if (verb == null)
            return result(true, 0, false, "The method " + name + " does not exist.");
        String text = arguments.get("ARGUMENTS") == null ? "" : ((String) arguments.get("ARGUMENTS")).trim();
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
            text = text.substring(1, text.length() - 1).replace("''", "'");
        IDfPersistentObject location = session.getObjectByQualification("dm_location where object_name = '"
                + session.getServerConfig().getString("log_location").replace("'", "''") + "'");
        File log = new File(location.getString("file_system_path"), name + ".log");
        ProcessBuilder builder = new ProcessBuilder(words(verb + " " + text));
        builder.directory(Repository.dataDir(session.getDocbaseName()));
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        try
        {
            log.getParentFile().mkdirs();
            Process process = builder.start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS))
            {
                process.destroy();
                return result(false, -1, true, "");
            }
            return result(false, process.exitValue(), false, "");
        }
        catch (IOException e)
        {
            return result(true, 0, false, e.getMessage());
        }
        catch (InterruptedException e)
        {
            throw new DfException("The method " + name + " was interrupted.", e);
        }
    }

    private static IDfCollection result(boolean launchFailed, int returnValue, boolean timedOut, String error)
    {
        return ServerMethods.row(new String[] {"launch_failed", "method_return_val", "timed_out", "os_system_error"},
                new int[] {TypedObject.BOOLEAN, TypedObject.INT, TypedObject.BOOLEAN, TypedObject.STRING},
                new Object[] {Boolean.valueOf(launchFailed), Integer.valueOf(returnValue), Boolean.valueOf(timedOut),
                        error});
    }

    /** The words of a command line; text in single or double quotes is one word. */
    static List words(String line)
    {
        List result = new ArrayList();
        StringBuffer word = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (quote != 0 && c == quote)
                quote = 0;
            else if (quote == 0 && (c == '\'' || c == '"'))
            {
                quote = c;
                word = word == null ? new StringBuffer() : word;
            }
            else if (quote == 0 && Character.isWhitespace(c))
            {
                if (word != null)
                    result.add(word.toString());
                word = null;
            }
            else
                (word = word == null ? new StringBuffer() : word).append(c);
        }
        if (word != null)
            result.add(word.toString());
        return result;
    }
}
