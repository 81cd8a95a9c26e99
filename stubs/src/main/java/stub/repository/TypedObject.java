/*
 * Part of the stand-in for the repository client library: the attributes of an object, a query row or a settings
 * object. Values are kept as Boolean, Integer, String (strings and ids), Date (null is the null date) and Double.
 */
package stub.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfValue;

public class TypedObject implements IDfTypedObject
{
    public static final int BOOLEAN = 0;
    public static final int INT = 1;
    public static final int STRING = 2;
    public static final int ID = 3;
    public static final int TIME = 4;
    public static final int DOUBLE = 5;

    static class Attr implements IDfAttr
    {
        final String name;
        final int type;
        final boolean repeating;
        final List values = new ArrayList();

        Attr(String name, int type, boolean repeating)
        {
            this.name = name;
            this.type = type;
            this.repeating = repeating;
        }

        public String getName()
        {
            return name;
        }

        public int getDataType()
        {
            return type;
        }

        public boolean isRepeating()
        {
            return repeating;
        }

        /** A string column of the stand-in's database (VARCHAR) holds up to 1,000,000 characters. */
        public int getLength()
        {
            return type == STRING ? 1000000 : 0;
        }
    }

    /** One value with its type; equal values are equal. */
    static class Value implements IDfValue
    {
        private final int m_type;
        private final Object m_value;

        Value(int type, Object value)
        {
            m_type = type;
            m_value = value;
        }

        public IDfId asId()
        {
            return new DfId(TypedObject.asString(ID, m_value));
        }

        public String asString()
        {
            return TypedObject.asString(m_type, m_value);
        }

        public boolean equals(Object o)
        {
            return o instanceof Value && asString().equals(((Value) o).asString());
        }

        public int hashCode()
        {
            return asString().hashCode();
        }
    }

    protected final Map m_attrs = new LinkedHashMap();
    private boolean m_dirty;

    /** A single attribute starts with the type's default: false, 0, "", the null id or the null date. */
    public void define(String name, int type, boolean repeating)
    {
        Attr a = new Attr(name.toLowerCase(), type, repeating);
        if (!repeating)
            a.values.add(defaultOf(type));
        m_attrs.put(a.name, a);
    }

    static Object defaultOf(int type)
    {
        Object[] defaults = {Boolean.FALSE, Integer.valueOf(0), "", DfId.DF_NULLID.getId(), null, Double.valueOf(0)};
        return defaults[type];
    }

    protected Attr attr(String name) throws DfException
    {
        Attr a = name == null ? null : (Attr) m_attrs.get(name.toLowerCase());
        if (a == null)
            throw new DfException("Attribute '" + name + "' does not exist in " + describe() + ".");
        return a;
    }

    protected String describe()
    {
        return "the object";
    }

    protected boolean isDirtyFlag()
    {
        return m_dirty;
    }

    protected void setDirtyFlag(boolean dirty)
    {
        m_dirty = dirty;
    }

    /** Turns a value of any accepted Java form into the stored form of the type. */
    static Object convert(int type, Object value) throws DfException
    {
        if (value instanceof IDfId)
            value = ((IDfId) value).getId();
        if (value instanceof IDfTime)
            value = ((IDfTime) value).getDate();
        if (value == null)
            return defaultOf(type);
        String text = value.toString();
        try
        {
            switch (type)
            {
            case BOOLEAN:
                if (value instanceof Boolean)
                    return value;
                if (value instanceof Number)
                    return Boolean.valueOf(((Number) value).intValue() != 0);
                return Boolean.valueOf(text.equalsIgnoreCase("t") || text.equalsIgnoreCase("true") || text.equals("1"));
            case INT:
                return Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text.trim()));
            case DOUBLE:
                return Double.valueOf(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text.trim()));
            case TIME:
                if (value instanceof Date)
                    return new Date(((Date) value).getTime());
                return new DfTime(text, DfTime.DEFAULT_PATTERN).getDate();
            default:
                return text;
            }
        }
        catch (NumberFormatException e)
        {
            throw new DfException("Value '" + text + "' does not fit the attribute type.", e);
        }
    }

    static String asString(int type, Object value)
    {
        switch (type)
        {
        case BOOLEAN:
            return Boolean.TRUE.equals(value) ? "T" : "F";
        case INT:
            return String.valueOf(value == null ? 0 : ((Integer) value).intValue());
        case DOUBLE:
            return String.valueOf(value == null ? 0.0 : ((Double) value).doubleValue());
        case TIME:
            return new DfTime((Date) value).toString();
        case ID:
            return value == null || "".equals(value) ? DfId.DF_NULLID.getId() : (String) value;
        default:
            return value == null ? "" : (String) value;
        }
    }

    private Object value(String name, int index) throws DfException
    {
        Attr a = attr(name);
        if (index < 0 || index >= a.values.size())
            throw new DfException("Index " + index + " of attribute '" + name + "' is out of range.");
        return a.values.get(index);
    }

    /** The single value, or the first repeating one; null when there is none. */
    private Object first(String name) throws DfException
    {
        Attr a = attr(name);
        return a.values.isEmpty() ? null : a.values.get(0);
    }

    private static int toInt(Object value) throws DfException
    {
        return ((Integer) convert(INT, value)).intValue();
    }

    public IDfId getObjectId() throws DfException
    {
        return getId("r_object_id");
    }

    /**
     * Always null in this stub, so code that asks an object for its session gets nothing back,
     * unlike the library's objects, which return the session they were fetched through.
     */
    public IDfSession getObjectSession()
    {
        return null;
    }

    public int getAttrCount()
    {
        return m_attrs.size();
    }

    public IDfAttr getAttr(int index)
    {
        return (Attr) new ArrayList(m_attrs.values()).get(index);
    }

    public Enumeration enumAttrs()
    {
        return Collections.enumeration(new ArrayList(m_attrs.values()));
    }

    public IDfValue getValueAt(int index) throws DfException
    {
        Attr a = (Attr) getAttr(index);
        return new Value(a.type, a.values.isEmpty() ? null : a.values.get(0));
    }

    public boolean hasAttr(String name)
    {
        return name != null && m_attrs.containsKey(name.toLowerCase());
    }

    public String getString(String name) throws DfException
    {
        return asString(attr(name).type, first(name));
    }

    public int getInt(String name) throws DfException
    {
        return toInt(first(name));
    }

    public boolean getBoolean(String name) throws DfException
    {
        return Boolean.TRUE.equals(convert(BOOLEAN, first(name)));
    }

    public IDfId getId(String name) throws DfException
    {
        return new DfId(asString(ID, first(name)));
    }

    public IDfTime getTime(String name) throws DfException
    {
        return new DfTime((Date) convert(TIME, first(name)));
    }

    public int getValueCount(String name) throws DfException
    {
        Attr a = attr(name);
        return a.repeating ? a.values.size() : 1;
    }

    public String getRepeatingString(String name, int index) throws DfException
    {
        return asString(attr(name).type, value(name, index));
    }

    public int getRepeatingInt(String name, int index) throws DfException
    {
        return toInt(value(name, index));
    }

    public IDfId getRepeatingId(String name, int index) throws DfException
    {
        return new DfId(asString(ID, value(name, index)));
    }

    public boolean getRepeatingBoolean(String name, int index) throws DfException
    {
        return Boolean.TRUE.equals(convert(BOOLEAN, value(name, index)));
    }

    public IDfTime getRepeatingTime(String name, int index) throws DfException
    {
        return new DfTime((Date) convert(TIME, value(name, index)));
    }

    public IDfValue getRepeatingValue(String name, int index) throws DfException
    {
        return new Value(attr(name).type, value(name, index));
    }

    public int findString(String name, String value) throws DfException
    {
        return attr(name).values.indexOf(convert(attr(name).type, value));
    }

    public int findInt(String name, int value) throws DfException
    {
        return attr(name).values.indexOf(convert(attr(name).type, Integer.valueOf(value)));
    }

    public int findId(String name, IDfId value) throws DfException
    {
        return attr(name).values.indexOf(convert(attr(name).type, value));
    }

    /** Stores the value at the index (0 for a single value); an equal value leaves the object clean. */
    protected void set(String name, int index, Object value) throws DfException
    {
        Attr a = attr(name);
        Object v = convert(a.type, value);
        if (index == a.values.size() && (a.repeating || index == 0))
            a.values.add(v);
        else if (index < 0 || index > a.values.size())
            throw new DfException("Index " + index + " of attribute '" + name + "' is out of range.");
        else if (v == null ? a.values.get(index) == null : v.equals(a.values.get(index)))
            return;
        else
            a.values.set(index, v);
        m_dirty = true;
    }

    public void setString(String name, String value) throws DfException
    {
        set(name, 0, value);
    }

    public void setInt(String name, int value) throws DfException
    {
        set(name, 0, Integer.valueOf(value));
    }

    public void setBoolean(String name, boolean value) throws DfException
    {
        set(name, 0, Boolean.valueOf(value));
    }

    public void setId(String name, IDfId value) throws DfException
    {
        set(name, 0, value);
    }

    public void setTime(String name, IDfTime value) throws DfException
    {
        set(name, 0, value);
    }

    public void setDouble(String name, double value) throws DfException
    {
        set(name, 0, Double.valueOf(value));
    }

    public void setValue(String name, IDfValue value) throws DfException
    {
        set(name, 0, value == null ? null : value.asString());
    }

    public void setRepeatingString(String name, int index, String value) throws DfException
    {
        set(name, index, value);
    }

    public void setRepeatingTime(String name, int index, IDfTime value) throws DfException
    {
        set(name, index, value);
    }

    public void setRepeatingValue(String name, int index, IDfValue value) throws DfException
    {
        set(name, index, value == null ? null : value.asString());
    }

    public void appendString(String name, String value) throws DfException
    {
        set(name, attr(name).repeating ? attr(name).values.size() : 0, value);
    }

    public void appendTime(String name, IDfTime value) throws DfException
    {
        set(name, attr(name).repeating ? attr(name).values.size() : 0, value);
    }

    public void insertString(String name, int index, String value) throws DfException
    {
        Attr a = attr(name);
        if (!a.repeating || index < 0 || index > a.values.size())
            throw new DfException("Cannot insert at index " + index + " of attribute '" + name + "'.");
        a.values.add(index, convert(a.type, value));
        setDirtyFlag(true);
    }

    public void remove(String name, int index) throws DfException
    {
        Attr a = attr(name);
        if (!a.repeating || index < 0 || index >= a.values.size())
            throw new DfException("Cannot remove index " + index + " of attribute '" + name + "'.");
        a.values.remove(index);
        setDirtyFlag(true);
    }

    public void truncate(String name, int index) throws DfException
    {
        Attr a = attr(name);
        if (!a.repeating)
            throw new DfException("Attribute '" + name + "' is not repeating.");
        while (a.values.size() > index)
            a.values.remove(a.values.size() - 1);
        setDirtyFlag(true);
    }
}
