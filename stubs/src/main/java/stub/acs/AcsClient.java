/*
 * Part of the stand-in for the content-transfer servers: the network locations of the setting
 * stub.acs.network_locations (a comma list of ids).
 */
package stub.acs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfNetworkLocationEntry;
import com.seldevia.fc.client.acs.IDfAcsClient;

import stub.repository.Settings;

public class AcsClient implements IDfAcsClient
{
    public IDfEnumeration getAllNetworkLocations(String argument)
    {
        List entries = new ArrayList();
        String[] ids = Settings.get("stub.acs.network_locations", "").split("\\s*,\\s*");
        for (int i = 0; i < ids.length; i++)
        {
            final String id = ids[i];
            if (id.length() > 0)
                entries.add(new IDfNetworkLocationEntry() {
                    public String getId()
                    {
                        return id;
                    }
                });
        }
        final Iterator it = entries.iterator();
        return new IDfEnumeration() {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public Object nextElement()
            {
                return it.next();
            }
        };
    }
}
