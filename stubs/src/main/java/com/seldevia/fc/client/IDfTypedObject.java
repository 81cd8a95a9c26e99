/*
 * Stand-in for the repository client library: an object of named, typed, single or repeating attributes.
 * Unset values read as "", 0, false, the null id and the null date.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public interface IDfTypedObject
{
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

    void setString(String name, String value) throws DfException;

    void setInt(String name, int value) throws DfException;

    void setBoolean(String name, boolean value) throws DfException;

    void setId(String name, IDfId value) throws DfException;

    void setTime(String name, IDfTime value) throws DfException;

    void appendString(String name, String value) throws DfException;
}
