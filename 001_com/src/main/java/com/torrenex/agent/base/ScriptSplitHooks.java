package com.torrenex.agent.base;

public class ScriptSplitHooks {
}
