// Stand-in for install4j's com.install4j.api.screens.InstallerScreen: the screen a script belongs
// to; the scripts only name it as a parameter type.
package com.install4j.api.screens;

public interface InstallerScreen {
}
