/*
 * Stand-in for the method server library: reads a method's arguments from the map of name to String[].
 */
package com.seldevia.fc.methodserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class DfMethodArgumentManager implements IDfMethodArgumentManager
{
    private final Map m_arguments;
    private final Set m_read = new HashSet();

    public DfMethodArgumentManager(Map arguments)
    {
        m_arguments = arguments;
    }

    /** "-name value" pairs; a name given twice gets both values. */
    public static Map getArgumentsFromCommandLine(String[] args)
    {
        Map result = new LinkedHashMap();
        for (int i = 0; i < args.length; i++)
        {
            if (!args[i].startsWith("-") || args[i].length() == 1)
                continue;
            String name = args[i].substring(1);
            String value = i + 1 < args.length ? args[++i] : "";
            List values = new ArrayList();
            String[] old = (String[]) result.get(name);
            for (int v = 0; old != null && v < old.length; v++)
                values.add(old[v]);
            values.add(value);
            result.put(name, values.toArray(new String[values.size()]));
        }
        return result;
    }

    private String[] values(String name)
    {
        m_read.add(name);
        Object value = m_arguments.get(name);
        if (value instanceof String)
            return new String[] {(String) value};
        return (String[]) value;
    }

    public String getString(String name)
    {
        String[] values = values(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Boolean getBoolean(String name) throws DfMethodArgumentException
    {
        String value = getString(name);
        if (value == null)
            return null;
        String v = value.trim().toLowerCase();
        if (v.equals("t") || v.equals("true") || v.equals("1") || v.equals("yes"))
            return Boolean.TRUE;
        if (v.equals("f") || v.equals("false") || v.equals("0") || v.equals("no"))
            return Boolean.FALSE;
        throw DfMethodArgumentException.invalidArgument(name, value);
    }

    public Integer getInt(String name) throws DfMethodArgumentException
    {
        String value = getString(name);
        if (value == null)
            return null;
        try
        {
            return Integer.valueOf(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw DfMethodArgumentException.invalidArgument(name, value);
        }
    }

    public IDfId getId(String name) throws DfMethodArgumentException
    {
        String value = getString(name);
        if (value == null || value.trim().length() == 0)
            return DfId.DF_NULLID;
        IDfId id = new DfId(value);
        if (!id.isNull() && !id.isObjectId())
            throw DfMethodArgumentException.invalidArgument(name, value);
        return id;
    }

    /** Each value may list several ids, separated by commas or blanks. */
    public IDfId[] getIdList(String name) throws DfMethodArgumentException
    {
        String[] values = values(name);
        List ids = new ArrayList();
        for (int i = 0; values != null && i < values.length; i++)
        {
            String[] parts = values[i].split("[,\\s]+");
            for (int p = 0; p < parts.length; p++)
                if (parts[p].length() > 0)
                {
                    IDfId id = new DfId(parts[p]);
                    if (!id.isObjectId())
                        throw DfMethodArgumentException.invalidArgument(name, values[i]);
                    ids.add(id);
                }
        }
        return (IDfId[]) ids.toArray(new IDfId[ids.size()]);
    }

    public boolean isArgumentProvided(String name)
    {
        return values(name) != null;
    }

    public void checkForUnsupportedArguments() throws DfMethodArgumentException
    {
        for (Iterator it = m_arguments.keySet().iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            if (!m_read.contains(name))
                throw DfMethodArgumentException.unsupportedArgument(name);
        }
    }
}
