/*
 * On Linux only, writes a desktop launcher entry for the installed program into the install
 * directory. It then moves that entry into the user's applications folder under a .desktop name
 * and refreshes the desktop database. Other systems get true without any file being written.
 * evaluate takes the context and action from args and wraps the boolean, which becomes false after
 * any exception.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class I4jScript_Internal_4 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
		String installdir = context.getInstallationDirectory().getAbsolutePath();
		File info = new File(installdir, "ibkey_setup_temp_shell.sh");
        try {
			if (System.getProperty("os.name").indexOf("Linux") != -1) {
				PrintWriter writer = new PrintWriter(new FileWriter(info));
				writer.println("[Desktop Entry]");
				writer.println("Type=Application");
				writer.println("Name=validar firma electronica");
				// The script path is quoted because it contains spaces, and %f is replaced by the
				// path of the file being opened.
				writer.println("Exec=/bin/sh \"" + installdir + "/validar firma electronica\" %f"); 
				writer.println("Icon=" + installdir + "/.install4j/validar firma electronica.png");
				writer.println("Categories=Office;");
				writer.println("MimeType=multipart/signed");
				writer.println("FilePattern=*.slc");
				writer.println("Actions=view,edit");
				writer.flush();
				writer.close();
				// Move the launcher to ~/.local/share/applications, then update the desktop database.
				Runtime.getRuntime().exec(new String[] {"mv", info.getAbsolutePath(), System.getProperty("user.home") + "/.local/share/applications/validar firma electronica-0.desktop"}, null).waitFor();
				// Waiting for the move first lets this refresh pick up the new entry.
				Runtime.getRuntime().exec(new String[] {"update-desktop-database"}, null).waitFor();
			}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext) (args[0])), ((InstallAction) (args[1]))));
    }
}
