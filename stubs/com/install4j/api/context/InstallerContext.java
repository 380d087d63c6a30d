// Stand-in for install4j's com.install4j.api.context.InstallerContext (the install4j runtime is not
// served): the context the installer hands to its scripts, with the one member they call.
package com.install4j.api.context;

import java.io.File;

public interface InstallerContext {

    /** The directory the user chose to install into. */
    File getInstallationDirectory();
}
