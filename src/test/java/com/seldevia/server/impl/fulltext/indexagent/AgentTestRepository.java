package com.seldevia.server.impl.fulltext.indexagent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.seldevia.server.impl.method.TestRepository;

/** A repository with the README's index agent input (example/indexagent.sql), in memory. */
public class AgentTestRepository
{
    /** The example's statements; its ids hold the repository id 000007. */
    public static List<String> example() throws Exception
    {
        String sql = new String(Files.readAllBytes(Paths.get("example/indexagent.sql")), StandardCharsets.UTF_8);
        List<String> statements = new ArrayList<String>();
        for (String s : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n"))
            if (s.trim().length() > 0)
                statements.add(s);
        return statements;
    }

    /** The example's statements and the extra ones; the repository name. */
    public static String create(String... extra) throws Exception
    {
        List<String> statements = new ArrayList<String>();
        for (String s : example())
            statements.add(s.replace("000007", "${hex}"));
        statements.addAll(Arrays.asList(extra));
        return TestRepository.create(statements.toArray(new String[0]));
    }

    /** The engine's plug-in class and parameters (name, value, ...), as the repository's engine config gives them. */
    public static String engine(String pluginClass, String... params)
    {
        StringBuilder names = new StringBuilder("'indexer_class_name'");
        StringBuilder values = new StringBuilder("'" + pluginClass + "'");
        for (int i = 0; i < params.length; i += 2)
        {
            names.append(", '").append(params[i]).append("'");
            values.append(", '").append(params[i + 1]).append("'");
        }
        return "UPDATE dm_ftengine_config_s SET param_name = ARRAY(VALUES " + names + "), param_value = ARRAY(VALUES " + values + ")";
    }
}
