/*
 * A command-line batch job that copies CRL data stored in SIG_PETICI rows into SIG_CRLOCSP, keyed
 * by a Base64 SHA-1 digest of the decoded CRL, and points each row at that key through PET_CODCOS.
 * main first parses the options into the static connection settings and registers BouncyCastle. It
 * then selects the rows whose PET_CODIGO lies in the chosen range. For each non-empty PET_CRL it
 * inserts the CLOB, tolerating an existing key, and updates the row. With -precommit every row is
 * committed on its own; otherwise one commit follows the loop. Once option parsing is done, any
 * thrown failure ends the process with status 1.
 */
package es.bralera.signatura.utils;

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
import java.io.IOException;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import oracle.sql.CLOB;

public class MigrarCRLs {
static String server="dbserver.example";
static String port="1523";
static String sid="des10g2";
static String user="dbuser";
static String pass="PASSWORD";
static String driver="oracle.jdbc.driver.OracleDriver";
/**
 * Computed from the defaults when the class loads. processParams must rebuild it after overriding
 * server, port or sid, or those overrides would have no effect.
 */
static String url=
  "jdbc:oracle:thin:@"+server+":"+port+":"+sid;

/**
 * Together with lastPeticiId, an inclusive range; by default only PET_CODIGO 0 and 1 are
 * processed.
 */
private static long firstPeticiId = 0;
private static long lastPeticiId =1;
/**
 * When true, each row's insert and update are committed right away instead of in one commit at the
 * end.
 */
private static boolean precommit = false;

	/**
	 * The digest is taken over the Base64-decoded bytes, not the stored text, and the 20-byte
	 * SHA-1 result is returned Base64-encoded. It needs the "BC" provider, which main registers
	 * before any row is read.
	 */
	public static String getHash (CLOB clob) throws SQLException, IOException, NoSuchAlgorithmException, NoSuchProviderException {
		int longitudTotal = (int)clob.length();
		Reader lector = clob.getCharacterStream();
	    char[] buffer = new char[longitudTotal];
	    int bytesLeidos = 0;
	    // A single read may return fewer chars than requested, so this loop keeps filling the
	    // remaining part of the buffer until longitudTotal chars are in.
	    while(longitudTotal>bytesLeidos){
	        bytesLeidos += lector.read(buffer, bytesLeidos, longitudTotal-bytesLeidos);
	    }
	    String base64 = new String(buffer);
		byte[] data=Base64.decode(base64);
		MessageDigest md =
		  MessageDigest.getInstance("SHA-1", "BC");
		byte[] digest=md.digest(data);
		
		
		return Base64.encodeBytes(digest);
	}
	
  public static void main(String[] argv) {
	  processParams(argv);
	  try{
		// Registrar el proveedor BouncyCastle
		Provider p;
  		PreparedStatement selectQuery =null;
		ResultSet selectResult=null;
  		Connection con=null;

  		try {
			// The provider is loaded by class name, so a missing library shows up here as
			// ClassNotFoundException, before any database work starts.
			p=  (Provider) MigrarCRLs.class.getClassLoader().
			loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
			Security.addProvider(p);
			// A probe call: it checks that BC serves SHA-1 before any row is touched.
			MessageDigest.getInstance("SHA-1", "BC");
		} catch (InstantiationException e1) {
			// Each handler prints the stack trace and rethrows, so the outer catch of Throwable
			// ends the process with status 1.
			e1.printStackTrace();
			throw e1;
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw e;
		}

		// Obtener la conexion
  		try {
			Class.forName(driver);
			con=
			  DriverManager.getConnection(url,user,pass);

			// With auto-commit off, inserts and updates stay pending until the explicit commit,
			// either per row or after the loop.
			con.setAutoCommit(false);

			// Select
			selectQuery=
			  con.prepareStatement("select PET_CODIGO,PET_CRL, PET_CODCOS from SIG_PETICI where PET_CODIGO>=? and PET_CODIGO<=? order by PET_CODIGO asc",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);
			// Both bounds are inclusive and rows come in ascending order: -firstPeticiId 10
			// -lastPeticiId 12 visits rows 10, 11 and 12 when they exist.
			selectQuery.setLong(1,firstPeticiId);
			selectQuery.setLong(2,lastPeticiId);
			
			selectResult=selectQuery.executeQuery();

		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
		  
		try {
			while(selectResult.next()){
			 CLOB dataCLOB = (CLOB)selectResult.getClob("PET_CRL");
			 long petCod = selectResult.getLong("PET_CODIGO");
			 // Printed without a newline; the hash or NO_DATA message below completes the line.
			 System.out.print("Para la petici\u00c3\u00b3n "+petCod+" :");
			 // A null or zero-length CLOB is only reported; no insert or update happens for that
			 // row.
			 if(dataCLOB!=null && dataCLOB.length()>0){
				String hash=getHash(dataCLOB);
			
				// The key is the digest and the data is the row's original Base64 CLOB, so rows
				// carrying the same CRL share one SIG_CRLOCSP entry.
				PreparedStatement insertQuery = con.prepareStatement("insert into SIG_CRLOCSP (COS_CODIGO, COS_DATA) values (?, ?)");
				insertQuery.setString(1,hash);  
				insertQuery.setClob(2,dataCLOB);
	                   
	                   
				try{
					insertQuery.executeUpdate();
				}catch (SQLException e) {
					// Error 1: la CRL ya existe, se reutiliza
					if (e.getErrorCode() != 1) {
						throw e;
					}
				}finally{
					// Closing errors are ignored so they cannot hide the outcome of the insert.
					try{if(insertQuery!=null)insertQuery.close();}catch(Throwable t){}
				}
			
				// A failure in this update is caught below and not rethrown, so the loop carries
				// on to the next row.
				try{
					PreparedStatement updateQuery = con.prepareStatement("update SIG_PETICI set PET_CODCOS=? where PET_CODIGO=?",ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);
					updateQuery.setString(1,hash);
					updateQuery.setLong(2,petCod);
				
				
					updateQuery.executeUpdate();
					updateQuery.close();
				}catch (Throwable a) {
					try{if(insertQuery!=null)insertQuery.close();}catch(Throwable t){}
				}
				
				try{
					// Commits this row's insert and update together. A failure here rethrows and
					// exits, while rows committed earlier stay committed.
					if(precommit)con.commit();
				}catch (Throwable t) {
					t.printStackTrace();
					throw t;
				}
			
				System.out.println("updated hash:"+hash+(precommit?" commited":""));
			 }else{
				 System.out.println("NO_DATA");
			 }
			}
		}catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		try{
			// Without -precommit nothing from this run is committed until the whole loop has
			// finished.
			if(!precommit){
				con.commit();
				System.out.println("commit");
			}
		}catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
		
		try {
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	  }catch (Throwable t) {
		// Nothing is printed here; the inner handlers print their traces before rethrowing.
		System.exit(1);
			
	  }
	  
  }
  
  /**
   * Each value option consumes the next argument through i++, later options override earlier ones,
   * and unknown arguments are ignored. This runs before main's try, so a missing value
   * (ArrayIndexOutOfBoundsException) or a non-numeric id (NumberFormatException) is not turned
   * into exit status 1.
   */
  private static void processParams(String[] argv) {
	  for(int i=0; i<argv.length;i++){
		if("-?".equals(argv[i])){
			System.out.println("Usage:\n" +
					"-server [BBDD_ip] \n" +
					"-port [BBDD_port] \n" +
					"-sid [BBDD_sid] \n" +
					"-user [BBDD_user] \n" +
					"-pass [BBDD_pass] \n" +
					"-firstPeticiId [begin PET_CODIGO] //first PET_CODIGO to update\n" +
					"-lastPeticiId [end PET_CODIGO] //last PET_CODIGO to update\n" +
					"-precommit //commits for each row update and insert\n"+
					"-pinDialog //Use PinDialog. Needs X");
			// Prints the usage text and exits with status 0 at once, ignoring the remaining
			// arguments.
			System.exit(0);
		}else if("-server".equals(argv[i])){
			server = argv[i+1];
			i++;
		}else if("-port".equals(argv[i])){
			port= argv[i+1];
			i++;
		}else if("-sid".equals(argv[i])){
			sid= argv[i+1];
			i++;
		}else if("-user".equals(argv[i])){
			user= argv[i+1];
			i++;
		}else if("-pass".equals(argv[i])){
			pass= argv[i+1];
			i++;
		}else if("-firstPeticiId".equals(argv[i])){
			firstPeticiId = Long.parseLong(argv[i+1]);
			i++;
		}else if("-lastPeticiId".equals(argv[i])){
			lastPeticiId = Long.parseLong(argv[i+1]);
			i++;
		}else if("-precommit".equals(argv[i])){
			precommit = true;
		}else if("-pinDialog".equals(argv[i])){
	  		// PinDialog is an inner class, so it needs an enclosing MigrarCRLs instance. Because
	  		// the dialog is modal, setVisible blocks until the dialog is hidden. Order decides the
	  		// password: -pinDialog overrides an earlier -pass, and a later -pass overrides the
	  		// dialog.
	  		PinDialog dialog=(new MigrarCRLs()).new PinDialog();
	  		dialog.setVisible(true);
	  		pass = new String(dialog.getPassword());
	  		dialog.dispose();
		}
	  }
	  // Rebuilt here so that the overridden server, port and sid take effect.
	  url=
		  "jdbc:oracle:thin:@"+server+":"+port+":"+sid;
	  
  }
  /**
   * A modal password prompt. doOk stores the typed characters and sets ok, the cancel button
   * clears ok, and both hide the dialog, which releases the caller blocked in setVisible.
   */
  class PinDialog extends JDialog {
  	char[] password=null;
  	boolean ok=false;
  	
  	public boolean isOk() {
		return ok;
	}
  	public char[] getPassword() {
		return password;
	}

    private JPanel jContentPane = null;
    private JLabel jLabel = null;
    private JPasswordField jPasswordField = null;
    private JPanel jPanel = null;
    private JButton jButton = null;
    private JButton jButton1 = null;
    private JTextPane jTextPane = null;

    public PinDialog() {
        super();
        initialize();
    }
    
    /**
     * This method initializes this
     * 
     */
    private void initialize() {
        this.setTitle("Introduiu la contrasenya");
        // Modality is what makes setVisible(true) in processParams wait for the user.
        this.setModal(true);
        this.setSize(438, 263);
        this.setContentPane(getJContentPane());
        // Called after setSize because centerWindow uses getWidth and getHeight.
        centerWindow();
    }
    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Built once on first call; later calls return the same panel.
        if (jContentPane == null) {
            // jLabel must exist before getJPanel runs below, because getJPanel adds the field
            // directly rather than through a getter.
            jLabel = new JLabel();
            BorderLayout borderLayout = new BorderLayout();
            jContentPane = new JPanel();
            jContentPane.setLayout(borderLayout);
            jLabel.setText("Contrasenya");
            jLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
            jLabel.setName("jLabel");
            jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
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
            jPasswordField.setHorizontalAlignment(SwingConstants.LEFT);
            jPasswordField.setText("");
            jPasswordField.setName("jPasswordField");
            jPasswordField.setToolTipText("Contrasenya");
            jPasswordField.setPreferredSize(new Dimension(250, 20));
            jPasswordField.addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyTyped(java.awt.event.KeyEvent e) {
                    // Escape hides the dialog without calling doOk, so ok stays false and password
                    // stays as it was.
                    if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
                        hide();
                }
            });
            // Pressing Enter in the field fires an ActionEvent, which accepts just like the accept
            // button.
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
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            jPanel = new JPanel();
            jPanel.setLayout(new GridBagLayout());
            // Grid layout: the label at column 0, row 1 and the password field at column 1, row 1;
            // both buttons share the cell at column 1, row 2.
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.insets = new Insets(0, 40, 0, 0);
            gridBagConstraints1.weightx = 1.0D;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints2.gridx = 1;
            gridBagConstraints2.gridy = 1;
            gridBagConstraints2.weightx = 1.0D;
            gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints2.ipadx = 0;
            gridBagConstraints2.ipady = 0;
            gridBagConstraints2.anchor = GridBagConstraints.CENTER;
            gridBagConstraints2.weighty = 1.0D;
            gridBagConstraints2.gridheight = 1;
            gridBagConstraints2.insets = new Insets(0, 0, 0, 40);
            gridBagConstraints11.gridx = 1;
            gridBagConstraints11.gridy = 2;
            // Anchored east while jButton is anchored west, so the two buttons sit at opposite
            // sides of the same cell.
            gridBagConstraints11.anchor = GridBagConstraints.EAST;
            gridBagConstraints11.ipadx = 0;
            
            gridBagConstraints11.insets = new Insets(20, 20, 40, 40);
            gridBagConstraints12.gridx = 1;
            gridBagConstraints12.gridy = 2;
            gridBagConstraints12.anchor = GridBagConstraints.WEST;
            gridBagConstraints12.insets = new Insets(20, 0, 40, 0);
            jPanel.setBackground(SystemColor.control);
            jPanel.add(jLabel, gridBagConstraints1);
            jPanel.add(getJPasswordField(), gridBagConstraints2);
            jPanel.add(getJButton1(), gridBagConstraints11);
            jPanel.add(getJButton(), gridBagConstraints12);
            jPanel.addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER)
                        doOk();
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
					// Cancelling leaves password untouched.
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

    private void doOk() {
		// JPasswordField.getPassword returns a new array, so the stored value does not change if
		// the field is edited later.
		password = jPasswordField.getPassword();
		ok = true;
		this.setVisible(false);
    }

    /**
     * Example: on a 1920x1080 screen the centre is (960,540), and with the 438x263 size set in
     * initialize the new location is (960-219, 540-131) = (741,409). The dialog is moved only if
     * it fits entirely on the screen.
     */
    private void centerWindow(){
		 Rectangle screen = new Rectangle(
                 Toolkit.getDefaultToolkit().getScreenSize());
		Point center = new Point((int) screen.getCenterX(), (int) screen.getCenterY());
		Point newLocation = new Point(center.x - (getWidth() / 2), center.y - (getHeight() / 2));
        if (screen.contains(newLocation.x, newLocation.y, getWidth(), getHeight()))
            setLocation(newLocation);
    }
}
}
