// Stand-in for install4j's com.install4j.runtime.installer.helper.Script: the base class of the
// compiled installer scripts (002 I4jScript_Internal_*), evaluated by the installer with its
// arguments (context first, then the screen or action the script belongs to).
package com.install4j.runtime.installer.helper;

public abstract class Script {

    protected abstract Object evaluate(Object[] args) throws Exception;
}
