/*
 * Stand-in for the repository client library: an object of named, typed, single or repeating attributes.
 * Unset values read as "", 0, false, the null id and the null date.
 */
package com.seldevia.fc.client;

import java.util.Enumeration;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfValue;

public interface IDfTypedObject
{
    IDfId getObjectId() throws DfException;

    /** The session that the object was read with. */
    IDfSession getObjectSession();

    int getAttrCount() throws DfException;

    IDfAttr getAttr(int index) throws DfException;

    /** The IDfAttr of every attribute. */
    Enumeration enumAttrs() throws DfException;

    /** The single value, or the first repeating value, of the attribute at that index. */
    IDfValue getValueAt(int index) throws DfException;

    boolean hasAttr(String name) throws DfException;

    String getString(String name) throws DfException;

    int getInt(String name) throws DfException;

    boolean getBoolean(String name) throws DfException;

    IDfId getId(String name) throws DfException;

    IDfTime getTime(String name) throws DfException;

    int getValueCount(String name) throws DfException;

    String getRepeatingString(String name, int index) throws DfException;

    int getRepeatingInt(String name, int index) throws DfException;

    IDfId getRepeatingId(String name, int index) throws DfException;

    boolean getRepeatingBoolean(String name, int index) throws DfException;

    IDfTime getRepeatingTime(String name, int index) throws DfException;

    IDfValue getRepeatingValue(String name, int index) throws DfException;

    /** The index of the first value equal to the given one, or -1. */
    int findString(String name, String value) throws DfException;

    int findInt(String name, int value) throws DfException;

    int findId(String name, IDfId value) throws DfException;

    void setString(String name, String value) throws DfException;

    void setInt(String name, int value) throws DfException;

    void setBoolean(String name, boolean value) throws DfException;

    void setId(String name, IDfId value) throws DfException;

    void setTime(String name, IDfTime value) throws DfException;

    void setDouble(String name, double value) throws DfException;

    void setValue(String name, IDfValue value) throws DfException;

    void setRepeatingString(String name, int index, String value) throws DfException;

    void setRepeatingTime(String name, int index, IDfTime value) throws DfException;

    void setRepeatingValue(String name, int index, IDfValue value) throws DfException;

    void appendString(String name, String value) throws DfException;

    void appendTime(String name, IDfTime value) throws DfException;

    void insertString(String name, int index, String value) throws DfException;

    void remove(String name, int index) throws DfException;

    /** Removes the values from the index on. */
    void truncate(String name, int index) throws DfException;
}
