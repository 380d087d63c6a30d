/*
 * Copies binary content out of a Jackrabbit repository into a directory tree. main applies the
 * command-line overrides to the static settings, binds the repository under a name in a JNDI
 * context, looks it up and logs in. It then walks the node tree depth-first from the root. For
 * each node and property whose name lacks the "jcr:" prefix, it streams the property value to a
 * file whose path buildPath derives from the property path. The inner PinDialog lets the password
 * be typed at run time instead of passed as an argument.
 */
package es.bralera.signatura.custodia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import org.apache.jackrabbit.core.jndi.RegistryHelper;

public class JackRabbitToFileSystem {
    /**
     * Defaults for connection and output. processParams can replace all of these except
     * contextFactory, providerURL and enableOverwrite before main reads them.
     */
    static String contextFactory = "org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory";
    static String providerURL = "localhost";
    static String repositoryName = "Custodia";
    static String configFile = "/app/valcert/repositorio/repository.xml";
    static String basePath = "/app/valcert/repositorio/";
    static boolean enableOverwrite = true;
    static String username = "WWW_SIGNATURA";
    /**
     * Kept as a char array because SimpleCredentials takes one; both -password and -pinDialog
     * replace it.
     */
    static char[] password = "CHANGE_ME".toCharArray();

    /**
     * Root directory that buildPath prepends to every repository path; set by -targetBasePath.
     */
    static String targetBasePath = "/app/valcert/repositorio_filesystem";    



    /**
     * Desde el nombre de archivo que tenemos en jackrabbit. Generamos el
     * nombre que tendra en el filesystem
     * @param logicalPath Como tenemos el archivo en jackrabbit
     * @return Como lo queremos en el filesystem
     */
    private static String buildPath(String logicalPath) {
        System.out.println ("Entrada (JackRabbit)" + logicalPath);
        // Plain concatenation, so logicalPath must begin with "/" to produce a separator. replace
        // then rewrites every "/data_v" in the whole string, prefix included. Example:
        // "/docs/f1/data_v2" becomes "/app/valcert/repositorio_filesystem/docs/f1.v2", so the
        // property turns into a file named after its parent node with a suffix.
        String tempPath = targetBasePath + logicalPath;
        String physicalPath = tempPath.replace("/data_v", ".v");
        System.out.println ("Salida  (FileSystem)" + physicalPath);
        System.out.println ();
        return physicalPath;
    }
    /**
     * Guarda el archivo en el filesystem
     * @param logicalPath Ruta del archivo en jackrabbit, a partir de la cual
     * se genera la ruta en el filesystem
     * @param is La imagen de archivo de jackrabbit
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */    
    private static void saveFile(String logicalPath, InputStream is) throws FileNotFoundException, IOException {        
        String physicalPath = buildPath(logicalPath);
        File file = new File ( physicalPath );
        // Creates every missing parent directory. The boolean result is not checked, so a
        // directory that could not be made surfaces as the exception from the FileOutputStream
        // below.
        file.getParentFile().mkdirs();
	// An existing file at this path is truncated and overwritten.
	FileOutputStream fos = new FileOutputStream ( file );
	byte[] buf = new byte[65536];

	try {
            // read returns -1 at end of stream, which ends the loop. Each chunk is written with
            // its actual length, so a short final read copies no stale buffer bytes.
            for ( int numRead = is.read( buf ); numRead > 0; numRead = is.read( buf ) ) {
                fos.write( buf, 0, numRead );
            }
            is.close();
	} catch ( IOException t ) {
            t.printStackTrace();  
            // Rethrown after logging, so the whole walk stops and main exits instead of skipping
            // this file.
            throw t;
	} finally {
            // Runs on success and on failure, so the output file is closed even when copying
            // breaks off.
            fos.flush();
            fos.close();
	}	
        
    }

    /**
     * Recorre las propiedades del nodo que no empiezan por "jcr:" y
     * guarda su contenido en el filesystem
     * @param node
     */
    private static void traverseProperties(Node node) throws RepositoryException, FileNotFoundException, IOException{
        // Every property of the node is visited in iterator order. The regex skips names such as
        // "jcr:primaryType" and needs at least one character after the prefix.
        PropertyIterator pi = node.getProperties();
        while (pi.hasNext()) {
            Property p = pi.nextProperty();
            if (!p.getName().matches("^jcr:.+$")) {
                // p.getPath() is the property's absolute repository path, e.g. "/docs/f1/data_v2",
                // which buildPath maps to the output file.
                saveFile(p.getPath(), p.getStream() );
            }
        }
    }
    /**
     * Recorre todos los nodos de Jackrabbit
     * @param node
     */
    private static void traverseNodes(Node node) throws RepositoryException, FileNotFoundException, IOException {
        // Pre-order: a node's own properties are written before its children are entered, and a
        // child with the "jcr:" prefix is skipped together with its whole subtree. main starts
        // this at the root, so the root's own properties are never saved.
        NodeIterator ni = node.getNodes();  
        while (ni.hasNext()) {
            Node n = ni.nextNode();
            if ( !n.getName().matches("^jcr:.+$")) {
                traverseProperties(n);
                traverseNodes(n);
            }
        }
    }

    
    public static void main (String [] args) throws NamingException, RepositoryException, FileNotFoundException, IOException {
        // Procesamos todos los parametros.
        // La clave la podemos poner o no segun deseemos
        processParams(args);
        // processParams has to run before this block because every setting used below is read from
        // the statics it fills.
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            // The context factory and provider URL come only from the static defaults; no argument
            // changes them.
            env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
            env.put(Context.PROVIDER_URL, providerURL);
            
            InitialContext ctx = new InitialContext(env);
            // Binds a repository built from configFile, with basePath as its home directory, under
            // repositoryName. enableOverwrite lets an existing binding of that name be replaced.
            // The lookup below must use the same name.
            RegistryHelper.registerRepository(ctx, repositoryName, configFile, basePath, enableOverwrite);

            Repository repository = (Repository) ctx.lookup(repositoryName);
            SimpleCredentials credentials = new SimpleCredentials(username, password);
            // No workspace name is passed, so the session opens the default workspace.
            Session session = repository.login(credentials);

	    Node rootNode = session.getRootNode();
            traverseNodes(rootNode);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }


    private static void processParams( String[] argv ) {
        // Each flag that takes a value consumes the next argument by advancing i. Unrecognised
        // arguments are ignored. A repeated setting keeps its last value, so "-password x
        // -pinDialog" uses the dialog's result.
        for ( int i = 0; i < argv.length; i++) {
            if ("-repositoryName".equals(argv[i])) {
                repositoryName = argv[i + 1];
                i++;
            } else if ("-configFile".equals(argv[i])) {
                configFile = argv[i + 1];
                i++;
            } else 	if ("-basePath".equals(argv[i])) {
                basePath = argv[i + 1];
                i++;
            } else 	if ("-username".equals(argv[i])) {
                username = argv[i + 1];
                i++;
            } else 	if ("-password".equals(argv[i])) {
                password = argv[i + 1].toCharArray();
                i++;
            } else 	if ("-pinDialog".equals(argv[i])) {
                // PinDialog is an inner class, so an enclosing JackRabbitToFileSystem instance is
                // created only to construct it. Because the dialog is modal, setVisible(true)
                // blocks until it hides itself; only then are the typed characters read and the
                // window released.
                PinDialog dialog = (new JackRabbitToFileSystem()).new PinDialog();
                dialog.setVisible(true);
                password = dialog.getPassword();
                dialog.dispose();
            } else if ("-targetBasePath".equals(argv[i])) {
                targetBasePath = argv[i+1];
                i++;
            }
        }
    }

    /**
     * Modal password prompt. It hides itself and the caller disposes it; callers read the result with
     * getPassword and isOk once setVisible(true) has returned.
     */
    class PinDialog extends JDialog{

        /**
         * Devuelve si se ha aceptado por parte del usuario. El panel se cierra
         * con cualquier opcion, por lo que para conocer si se acepto el cambio
         * de clave o se cancelo, hay que preguntar con este metodo.
         * @return
         */
        public boolean isOk(){
            return ok;
        }

        public char[] getPassword(){
            return password;
        }

        /**
         * Shadows the outer static password inside the dialog. Only doOk sets it, and getPassword
         * returns it.
         */
        char[] password = null;
        /**
         * Set true only by doOk; the cancel button sets it back to false.
         */
        boolean ok = false;

        private JPanel jContentPane = null;
        private JLabel jLabel = null;
        private JPasswordField jPasswordField = null;
        private JPanel jPanel = null;
        private JButton jButton = null;
        private JButton jButton1 = null;
	private JTextPane jTextPane = null;

        /**
         * This is the default constructor
         */
        public PinDialog() {
            super();
            initialize();
        }

        /**
         * This method initializes this
         * @return void
         */
        private void initialize() {
            // Modality makes setVisible(true) block the caller until the dialog is hidden. The
            // size is set before centerWindow, which positions the dialog using the current width
            // and height.
            this.setTitle("Introduiu la contrasenya");
            this.setModal(true);
            this.setSize(438, 263);
            this.setContentPane(getJContentPane());

            centerWindow();
        }

        /**
         * This method initializes jContentPane
         *
         * @return javax.swing.JPanel
         */
        private JPanel getJContentPane() {
            if (jContentPane == null) {
                // jLabel is created here, not in getJPanel which adds it, so it must exist before
                // getJPanel is called below.
                jLabel = new JLabel();
                BorderLayout borderLayout = new BorderLayout();
                jContentPane = new JPanel();
                jContentPane.setLayout(borderLayout);
                jLabel.setText("Contrasenya");
                jLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
                jLabel.setName("jLabel");
                jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
                // These gaps separate border regions only; just CENTER is filled here, so they
                // have no visible effect.
                borderLayout.setHgap(80);
                borderLayout.setVgap(80);
                jContentPane.add(getJPanel(), BorderLayout.CENTER);
            }
            return jContentPane;
        }

        /**
         * This method initializes jPasswordField
         *
         * @return javax.swing.JPasswordField
         */
        private JPasswordField getJPasswordField() {
            if (jPasswordField == null) {
                jPasswordField = new JPasswordField();
                jPasswordField.setColumns(18);
                jPasswordField.setHorizontalAlignment(JTextField.LEFT);
                jPasswordField.setText("");
                jPasswordField.setName("jPasswordField");
                jPasswordField.setToolTipText("Contrasenya");
                jPasswordField.setPreferredSize(new Dimension(250,20));
                jPasswordField.addKeyListener(new KeyAdapter(){
                      public void keyTyped(KeyEvent e){
                          // Key char 27 is Escape. The dialog is hidden without touching ok or
                          // password, so the caller resumes with whatever values they already
                          // held.
                          if (e.getKeyChar()==27) hide();
                      }
                });
                // Pressing Enter in a password field fires an ActionEvent, so Enter accepts just
                // like the Acceptar button.
                jPasswordField.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        doOk();
                    }
                });
            }
            return jPasswordField;
        }

        /**
         * This method initializes jPanel
         *
         * @return javax.swing.JPanel
         */
        private JPanel getJPanel() {
            if (jPanel == null) {
                GridBagConstraints cancelConstraints = new GridBagConstraints();
                GridBagConstraints acceptConstraints = new GridBagConstraints();
                GridBagConstraints passwordConstraints = new GridBagConstraints();
                GridBagConstraints labelConstraints = new GridBagConstraints();
                jPanel = new JPanel();
                jPanel.setLayout(new GridBagLayout());
		// Label sits in column 0 and the field in column 1, both on row 1. Both buttons share the
		// cell at column 1, row 2 and are kept apart by anchoring accept to the east edge and
		// cancel to the west.
		labelConstraints.gridx = 0;
		labelConstraints.gridy = 1;
		labelConstraints.insets = new Insets(0,40,0,0);
		labelConstraints.weightx = 1;
		labelConstraints.anchor = GridBagConstraints.WEST;
		passwordConstraints.gridx = 1;
		passwordConstraints.gridy = 1;
		passwordConstraints.weightx = 1;
		passwordConstraints.fill = GridBagConstraints.HORIZONTAL;
		passwordConstraints.ipadx = 0;
		passwordConstraints.ipady = 0;
		passwordConstraints.anchor = GridBagConstraints.CENTER;
		passwordConstraints.weighty = 1;
		passwordConstraints.gridheight = 1;
		passwordConstraints.insets = new Insets(0,0,0,40);
		acceptConstraints.gridx = 1;
		acceptConstraints.gridy = 2;
		acceptConstraints.anchor = GridBagConstraints.EAST;
		acceptConstraints.ipadx = 0;
		acceptConstraints.insets = new Insets (20,20,40,40);
		cancelConstraints.gridx = 1;
		cancelConstraints.gridy = 2;
		cancelConstraints.anchor = GridBagConstraints.WEST;
		cancelConstraints.insets = new Insets (20,0,40,0);
                jPanel.setBackground(SystemColor.control);
                jPanel.add(jLabel, labelConstraints);
                jPanel.add(getJPasswordField(), passwordConstraints);
                jPanel.add(getJButton1(), acceptConstraints);
                jPanel.add(getJButton(), cancelConstraints);
                jPanel.addKeyListener(new KeyAdapter(){
                      public void keyTyped(KeyEvent e){
                            if (e.getKeyCode()==KeyEvent.VK_ENTER) doOk();
                      }
                });
            }
            return jPanel;
        }

        /**
         * This method initializes jButton
         *
         * @return javax.swing.JButton
         */
        private JButton getJButton() {
            if (jButton == null) {
                jButton = new JButton();
                jButton.setText("Cancel\u00c3\u0082\u00c2\u00b7lar");
                jButton.setHorizontalAlignment(SwingConstants.CENTER);
                jButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Clearing ok lets the caller tell cancel from accept after
                        // setVisible(true) returns.
                        ok=false;
                        setVisible(false);
                    }
                });
            }
            return jButton;
        }

        /**
         * This method initializes jButton1
         *
         * @return javax.swing.JButton
         */
        private JButton getJButton1() {
            if (jButton1 == null) {
                jButton1 = new JButton();
                jButton1.setText("Acceptar");
                jButton1.setHorizontalAlignment(SwingConstants.RIGHT);
                jButton1.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        doOk();
                    }
                });
            }
            return jButton1;
        }

        private void doOk(){
            // The characters are read before hiding, because hiding releases the caller blocked in
            // setVisible(true), which then calls getPassword.
            this.password = jPasswordField.getPassword();
            ok=true;
            this.setVisible(false);
        }

        /**
         * Centra la ventana en la pantalla.
         */
        private void centerWindow() {
            // Example: a 1920x1080 screen has centre (960, 540). For the 438x263 dialog that gives
            // (960-219, 540-131) = (741, 409). The location is applied only when the whole dialog
            // fits on screen; otherwise the default position stays.
            Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
            Point center = new Point((int)screen.getCenterX(),(int)screen.getCenterY());
            Point newLocation = new Point(center.x - this.getWidth()/2, center.y - this.getHeight()/2);
            if (screen.contains(newLocation.x, newLocation.y, this.getWidth(), this.getHeight()))
                this.setLocation(newLocation);
        }

    }

}
