/*
 * Saves the chosen installation directory to a properties file in the system temp directory, so
 * later steps can read it back. evaluate takes the installer context and screen from args and
 * wraps the boolean result: true on success, false after any exception.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class I4jScript_Internal_3 extends Script {
    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
        try {
			String installDir = context.getInstallationDirectory().getAbsolutePath();
			String temp = System.getProperty("java.io.tmpdir");
			// Every backslash is doubled because backslash is the escape character in properties
			// files, e.g. C:\App becomes C:\\App.
			installDir = installDir.replaceAll("\\\\", "\\\\\\\\");
			File installDirPropsFile = new File(temp, "signaturawizard.prop").getAbsoluteFile();
			PrintWriter pwriter = new PrintWriter(new FileWriter(installDirPropsFile));
			pwriter.println("signaturawizard.installDir=" + installDir);
			pwriter.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext) (args[0])), ((InstallerScreen) (args[1]))));
    }
}
