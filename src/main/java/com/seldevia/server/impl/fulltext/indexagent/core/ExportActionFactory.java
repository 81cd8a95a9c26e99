/*
 * Returns a new ExportAction from each makeAction call, so every action has its own m_debugPath
 * state.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

public final class ExportActionFactory implements IActionFactory {
    @Override
    public IAction makeAction() {
        return new ExportAction();
    }
}
