/*
 * Shared state for the byte and character injection handlers: a HeadTagScanner, a done flag that
 * ends scanning, and the agent id of the current call path, fetched on the first canInject.
 * buildScriptTags combines that id and the context path into an inline id script plus a deferred
 * tracker script tag, whose file name comes from ScriptResources.
 */
package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.CallTreeRegistry;

public class InjectionBase {
    protected HeadTagScanner scanner = new HeadTagScanner();
    private String contextPath;
    protected boolean done;
    private String agentId;
    private boolean idResolved;

    /**
     * Constructor that initializes the context path.
     * 
     * @param contextPath
     *            The servlet context path.
     */
    public InjectionBase(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean canInject() {
        if (done)
            return false;

        if (!idResolved) {
            // Looked up at most once per handler. A null result stays cached, which turns
            // injection off for this response.
            agentId = CallTreeRegistry.getInstance().getCurrentPath();
            idResolved = true;
        }

        return agentId != null;
    }

    protected String buildScriptTags() {
        if (agentId != null) {
            StringBuilder sb = new StringBuilder();

            sb.append("<script type=\"text/javascript\">var __torrenex = {id: '").append(agentId).append("'}</script>");

            sb.append("<script type=\"text/javascript\" src=\"");
            sb.append(contextPath).append("/__torrenex/").append(ScriptResources.lookup(ScriptResources.TRACKER_FILE).getName());
            sb.append("\" defer=\"defer\"></script>");

            return sb.toString();
        }

        return null;
    }
}
