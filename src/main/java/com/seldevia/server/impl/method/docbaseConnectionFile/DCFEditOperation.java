/*
 * Defines the edit operations as a fixed set of singleton objects, each registering itself by tag
 * so that parse can turn the operation argument into an instance. DCFEdit calls two steps on each
 * operation in order: validateArguments decides which connection arguments are required or
 * forbidden, then doIt applies the change to the loaded connection file.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

import com.seldevia.fc.methodserver.DfMethodArgumentException;

import java.util.HashMap;
import java.util.Map;

public abstract class DCFEditOperation implements IDCFEditOperation
{

    public String getTag()
    {
        return m_tag;
    }

    static DCFEditOperation parse(String tag)
            throws DfMethodArgumentException, DocbaseConnectionFileException
    {
    	// Looks up the tag among the three registered operations (add, backup, remove); matching
    	// is exact and case-sensitive, and any other value, null included, raises
    	// invalidOperation.
    	DCFEditOperation result = (DCFEditOperation) m_parseMap.get(tag);
        if (result == null)
        {
            throw DocbaseConnectionFileException
                    .invalidOperation(tag);
        }
        return result;
    }

    // Each operation registers itself under its tag for parse()
    private DCFEditOperation(String tag)
    {
        m_tag = tag;
        // Registration writes to the static map, so m_parseMap must be initialized before any
        // instance is created.
        m_parseMap.put(tag, this);
    }

    public String toString()
    {
        String result = "EditOperation: tag=" + m_tag;
        return result;
    }

    private static class AddOperation extends DCFEditOperation
    {
        AddOperation()
        {
            super("add");
        }

        /**
         * Add needs server config, user and password; the login domain is optional and may be
         * null.
         */
        public void validateArguments(DCFEditArgs args) throws DfMethodArgumentException
        {
            if (args.getServerConfig() == null)
                throw DfMethodArgumentException.missingArgument(DCFEditArgs.SERVER_CONFIG);
            if (args.getLoginUser() == null)
                throw DfMethodArgumentException.missingArgument(DCFEditArgs.LOGIN_USER);
            if (args.getPassword() == null)
                throw DfMethodArgumentException.missingArgument(DCFEditArgs.PASSWORD);
        }

        public void doIt(DocbaseConnectionFile dcf, DCFEditArgs args) throws Exception
        {
            // The password is handed over in plain form; DocbaseConnectionFile.set encrypts it
            // before storing.
            dcf.set(args.getServerConfig(), args.getLoginUser(), args.getLoginDomain(), args.getPassword());
        }
    }

    private static class RemoveOperation extends DCFEditOperation
    {
        RemoveOperation()
        {
            super("remove");
        }

        /**
         * Remove needs server config and user but rejects a password, which identifying an entry
         * does not use.
         */
        public void validateArguments(DCFEditArgs args) throws DfMethodArgumentException
        {
            if (args.getServerConfig() == null)
                throw DfMethodArgumentException.missingArgument(DCFEditArgs.SERVER_CONFIG);
            if (args.getLoginUser() == null)
                throw DfMethodArgumentException.missingArgument(DCFEditArgs.LOGIN_USER);
            if (args.getPassword() != null)
                throw DfMethodArgumentException.unsupportedArgument(DCFEditArgs.PASSWORD);
        }

        public void doIt(DocbaseConnectionFile dcf, DCFEditArgs args) throws Exception
        {
            dcf.remove(args.getServerConfig(), args.getLoginUser(), args.getLoginDomain());
        }
    }

    private static class BackupOperation extends DCFEditOperation
    {
        BackupOperation()
        {
            super("backup");
        }

        /**
         * Backup copies the whole file, so every connection argument is rejected.
         */
        public void validateArguments(DCFEditArgs args) throws DfMethodArgumentException
        {
            if (args.getServerConfig() != null)
                throw DfMethodArgumentException.unsupportedArgument(DCFEditArgs.SERVER_CONFIG);
            if (args.getLoginUser() != null)
                throw DfMethodArgumentException.unsupportedArgument(DCFEditArgs.LOGIN_USER);
            if (args.getLoginDomain() != null)
                throw DfMethodArgumentException.unsupportedArgument(DCFEditArgs.LOGIN_DOMAIN);
            if (args.getPassword() != null)
                throw DfMethodArgumentException.unsupportedArgument(DCFEditArgs.PASSWORD);
        }

        public void doIt(DocbaseConnectionFile dcf, DCFEditArgs args) throws Exception
        {
            dcf.backup();
        }
    }

    private final String m_tag;
    /**
     * Declared before the constants below: static fields initialize in source order, and moving
     * this after them would make each constructor's put hit a null map.
     */
    private static final Map m_parseMap = new HashMap();

    public static final DCFEditOperation ADD = new AddOperation();
    public static final DCFEditOperation BACKUP = new BackupOperation();
    public static final DCFEditOperation REMOVE = new RemoveOperation();
}
