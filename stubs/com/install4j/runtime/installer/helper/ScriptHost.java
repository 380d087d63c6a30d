// Stand-in for the install4j installer's own part in running its compiled scripts (002
// I4jScript_Internal_*): evaluates each named script, in order, with a context whose installation
// directory is the given folder (the scripts' screen or action argument is null: there is none).
//   java -cp target/classes com.install4j.runtime.installer.helper.ScriptHost <installDir> <scriptClass>...
// Prints each script's result; exits 1 when one of them returns false.
package com.install4j.runtime.installer.helper;

import java.io.File;

import com.install4j.api.context.InstallerContext;

public class ScriptHost {

    public static void main(String[] args) throws Exception {
        final File installationDirectory = new File(args[0]).getAbsoluteFile();
        installationDirectory.mkdirs();
        InstallerContext context = new InstallerContext() {
            public File getInstallationDirectory() {
                return installationDirectory;
            }
        };
        boolean ok = true;
        for (int i = 1; i < args.length; i++) {
            Script script = (Script) Class.forName(args[i]).getDeclaredConstructor().newInstance();
            Object result = script.evaluate(new Object[] {context, null});
            System.out.println(args[i] + ": " + result);
            ok &= Boolean.TRUE.equals(result);
        }
        System.exit(ok ? 0 : 1);
    }
}
