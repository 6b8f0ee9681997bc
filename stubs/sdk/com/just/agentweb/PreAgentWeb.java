// Stand-in for AgentWeb's ready step (com.just.agentweb), which no registry serves.
// Instead: go(url) loads the address in the WebView AgentWeb added to the parent (and follows it, see AgentWeb).
package com.just.agentweb;

public class PreAgentWeb {
    private final AgentWeb agentWeb;

    PreAgentWeb(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    public PreAgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        agentWeb.load(url);
        return agentWeb;
    }
}
