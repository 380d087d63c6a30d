// Stand-in for install4j's com.install4j.api.actions.InstallAction: the action a script belongs
// to; the scripts only name it as a parameter type.
package com.install4j.api.actions;

public interface InstallAction {
}
