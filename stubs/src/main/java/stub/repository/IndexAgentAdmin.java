/*
 * Part of the stand-in for the repository server: the server method FTINDEX_AGENT_ADMIN. It posts the ACTION
 * (start, shutdown, status) to the index agent named AGENT_INSTANCE_NAME at the app_server_uri that the server
 * config keeps for it under that app_server_name, and answers with the agent's name and the status that the
 * agent's servlet sends in its X-DM_INDEX_AGENT_STATUS header (0 running, 100 stopped, 101 shutting down), or 200
 * when the agent cannot be reached or sends no status. The login goes with it as docbase, user and a ticket of the
 * session (the stand-in repository checks no passwords).
 */
package stub.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;

class IndexAgentAdmin implements ServerMethods.Method
{
    static final String STATUS_HEADER = "X-DM_INDEX_AGENT_STATUS";
    static final String ERROR_HEADER = "X-DM_INDEX_AGENT_ERROR";
    static final int UNAVAILABLE = 200;

    public IDfCollection run(Session session, String objectId, Map arguments) throws DfException
    {
        String agent = (String) arguments.get("AGENT_INSTANCE_NAME");
        String action = (String) arguments.get("ACTION");
        int status = UNAVAILABLE;
        IDfTypedObject serverConfig = session.getServerConfig();
        int index = serverConfig.findString("app_server_name", agent);
        if (index < 0)
            session.message("The server config has no application server '" + agent + "'.");
        else
        {
            String uri = serverConfig.getRepeatingString("app_server_uri", index);
            try
            {
                status = post(uri, "command=" + encode(action) + "&docbase=" + encode(session.getDocbaseName())
                        + "&user=" + encode(session.getLoginUserName()) + "&ticket=" + encode(ticket(session))
                        + "&instance=" + encode(agent), session);
            }
            catch (IOException e)
            {
                session.message("Index agent '" + agent + "' at " + uri + " is unavailable: " + e);
            }
        }
        return ServerMethods.row(new String[] {"name", "status"}, new int[] {TypedObject.STRING, TypedObject.INT},
                new Object[] {Arrays.asList(new Object[] {agent}), Arrays.asList(new Object[] {Integer.valueOf(status)})});
    }

    private static int post(String uri, String form, Session session) throws IOException
    {
        HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
        http.setConnectTimeout(10000);
        http.setReadTimeout(300000);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = http.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        int code = http.getResponseCode();
        InputStream body = code < 400 ? http.getInputStream() : http.getErrorStream();
        if (body != null)
            body.close();
        String status = http.getHeaderField(STATUS_HEADER);
        String error = http.getHeaderField(ERROR_HEADER);
        http.disconnect();
        if (error != null)
            session.message(error);
        if (status == null)
            throw new IOException("HTTP " + code + " without " + STATUS_HEADER);
        return Integer.parseInt(status.trim());
    }

    /** The password of the session's login, or a ticket made for the session. */
    private static String ticket(Session session)
    {
        String password = session.getLoginInfo().getPassword();
        return password != null && password.length() > 0 ? password : "DM_TICKET=" + session.getSessionId();
    }

    private static String encode(String value) throws IOException
    {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
