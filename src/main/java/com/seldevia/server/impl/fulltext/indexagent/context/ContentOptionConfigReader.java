/*
 * Turns the children of a content-options XML element into ContentOptionConfig objects. Only
 * elements whose tag equals all_renditions, ignoring case, are converted, and each one contributes
 * the text of its type_name children as its list. A null root gives an empty array. An
 * all_renditions element without type_name children yields a null entry in the returned array.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.LinkedList;
import java.util.Vector;

import org.w3c.dom.Element;

public class ContentOptionConfigReader {
    public static ContentOptionConfig[] read(final Element contentOptionRoot) throws BadConfigException {
        if (contentOptionRoot == null) {
            return new ContentOptionConfig[0];
        }

        Element[] options = DOMUtils.getChildren(contentOptionRoot, Descriptor.OPTION_TYPES);
        // Results are collected in document order and copied into a typed array at the end; other
        // tags are skipped without error.
        Vector configs = new Vector();
        for (int i=0; i < options.length; ++i) {
            Element option = options[i];
            if (option.getTagName().equalsIgnoreCase(AllRenditionsDescriptor.NAME)) {
                configs.add(readAllRenditionsOption(option));
            }
            // else - unknown option - ignore
        }

        ContentOptionConfig[] contentOptionConfigs = new ContentOptionConfig[configs.size()];
        for (int j=0; j < configs.size(); ++j) {
            contentOptionConfigs[j] = (ContentOptionConfig)configs.get(j);
        }

        return contentOptionConfigs;
    }

    private static ContentOptionConfig readAllRenditionsOption(Element option) {
        ContentOptionConfig optionConfig = null;
        Element[] typeNames = DOMUtils.getChildren(option, new String[]{AllRenditionsDescriptor.TYPE_NAME});

        // Names are added in document order as DOMUtils returns their text, with duplicates kept;
        // null elements in the child array are skipped.
        if (typeNames != null && typeNames.length > 0) {
            LinkedList<String> namesList = new LinkedList<String>();
            for (int j=0; j < typeNames.length; ++j) {
                Element name = typeNames[j];
                if (name != null) {
                    // get name
                        String typeName = DOMUtils.getChildText(name);
                        namesList.add(typeName);
                }
            }

            optionConfig = new ContentOptionConfig(AllRenditionsDescriptor.NAME, namesList);
        }

        return optionConfig;
    }

    private static class Descriptor {
        public static final String CONTENT_OPTIONS = "content_options";
        public static final String[] OPTION_TYPES = new String[]{
                AllRenditionsDescriptor.NAME,
        };
    }

    private static class AllRenditionsDescriptor {
        private final static String NAME = "all_renditions";
        private final static String TYPE_NAME = "type_name";
    }
}
