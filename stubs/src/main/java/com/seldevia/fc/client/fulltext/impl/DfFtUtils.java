/*
 * Stand-in for the repository client library: attribute values in the text form of the export document
 * (dates as yyyy-mm-ddThh:mi:ss, the null date empty, booleans as true/false).
 */
package com.seldevia.fc.client.fulltext.impl;

import java.text.SimpleDateFormat;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfTime;

public class DfFtUtils
{
    public static String makeAttrValue(IDfTypedObject object, int type, String attrName, int index) throws DfException
    {
        switch (type)
        {
        case IDfAttr.DM_TIME:
            IDfTime time = object.getRepeatingTime(attrName, index);
            return time.getDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(time.getDate());
        case IDfAttr.DM_BOOLEAN:
            return String.valueOf(object.getRepeatingBoolean(attrName, index));
        default:
            return object.getRepeatingString(attrName, index);
        }
    }
}
