/*
 * Lets the user pick a document, a list of files each holding a serialized Signature, and an
 * output path, and then writes an S/MIME document built from them. The constructors load the
 * localized texts, build the form lazily through the get… methods and then fetch a Signer from
 * ClientSignerFactory. The three file pickers share one JFileChooser. The signature list keeps its
 * paths in the DefaultListModel of a MutableList. Clicking the generate button runs generateSMIME,
 * which checks the inputs, opens the streams, deserializes each signature and hands them all to
 * the signer. It deletes the output file when generation does not complete.
 */
package es.bralera.signatura.client.swing;

import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureException;
import es.bralera.signatura.api.Signer;
import es.bralera.signatura.provider.tradise.TradiseSignature;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Simple frame to encapsulate signatures in a S/MIME document
 */
public class SignaturaFrameSMIME extends JFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Set once by initSignature from ClientSignerFactory; it stays null when the factory returns
   * null, after the NoProvider error has been shown.
   */
  private Signer signer = null;

  /**
   * Source of every user-visible localized text: the window title and all message boxes look up
   * their key here.
   */
  private SignaturaClientProperties signaturaProperties;
  
  private JPanel jContentPane = null;
  /**
   * One chooser serves the input, output and add-signature buttons, so each dialog opens in the
   * directory last visited through any of them.
   */
  private JFileChooser chooser = new JFileChooser();
  
  /**
   * The icon is resolved from the classpath relative to SignaturaFrameSign, not this class.
   */
  private ImageIcon imageOpen = new ImageIcon(SignaturaFrameSign.class.getResource("openfile.gif"));

  private JButton buttonHelp = null;
  private JToolBar jToolBar = null;
  private JPanel jPanel_up = null;
  private JTextField jTextField_inputPath = null;
  private JLabel jLabel_inputPathText = null;
  private JButton jButton_openFile = null;
  private JScrollPane jScrollPane_signsList = null;
  /**
   * Created as a MutableList by getJList_signs; the handlers cast it back to reach its
   * DefaultListModel.
   */
  private JList jList_signs = null;
  private JButton jButton_addSign = null;
  private JButton jButton_removeSign = null;
  private JButton jButton_generateSMIME = null;
  private JLabel jLabel_signs_list = null;
  private JLabel jLabel_outputPath = null;
  private JTextField jTextField_outputPath = null;
  private JButton jButton_openFile2 = null;
  
  /**
   * Properties load before initialize because initialize reads the title from them; the signer is
   * fetched last, so a missing-provider message appears after the content pane is built.
   */
  public SignaturaFrameSMIME() throws HeadlessException {
    super();
    try {
      signaturaProperties = new SignaturaClientProperties();
    } catch (Exception e) {
      e.printStackTrace();
    }
    initialize();
    initSignature();
  }
  
  /**
   * Same sequence as the no-argument constructor, with properties loaded through initProperties.
   */
  public SignaturaFrameSMIME(GraphicsConfiguration gc) {
    super(gc);
    initProperties();
    initialize();
    initSignature();
  }

  public SignaturaFrameSMIME(String title) throws HeadlessException {
    super(title);
    initProperties();
    initialize();
    initSignature();
  }

  public SignaturaFrameSMIME(String title, GraphicsConfiguration gc) {
    super(title, gc);
    initProperties();
    initialize();
    initSignature();
  }

  /**
   * A load failure is only printed to the error stream, and construction carries on.
   */
  private void initProperties() {
    try {
      signaturaProperties = new SignaturaClientProperties();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * This method initializes this frame
   * 
   * @return void
   */
  private void initialize() {
    // The fixed size matches the absolute bounds set in getJPanel_up, whose widest row ends at
    // x=484 (add button at 420 plus width 64).
    this.setSize(511, 310);
    this.setContentPane(getJContentPane());
    this.setTitle(signaturaProperties.getProperty("signsmime"));
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // Built on the first call only; later calls return the same panel, the lazy pattern every get…
    // method here follows.
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());
      // The toolbar holds only the help button, and the form panel fills the centre.
      jContentPane.add(getJToolBar(), java.awt.BorderLayout.NORTH);
      jContentPane.add(getJPanel_up(), java.awt.BorderLayout.CENTER);
    }
    return jContentPane;
  }

  /**
   * Clicking the button Help
   * 
   * @param e
   */
  private void buttonHelp_mouseClicked(MouseEvent e) {
    // Shows the text stored under the "about" key as an information dialog.
    showMessageBox("about");
  }
  
  private void buttonOpenFile_mouseClicked(MouseEvent e) {
    // Cancel or a dialog error leaves the input field unchanged.
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      jTextField_inputPath.setText(file.getAbsolutePath());
    }
  }
  private void buttonOpenFile2_mouseClicked(MouseEvent e) {
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      jTextField_outputPath.setText(file.getAbsolutePath());
    }
  }
  /**
   * Appends the absolute path; duplicates are not checked, so a file added twice is also read
   * twice during generation.
   */
  private void buttonAddSign_mouseClicked(MouseEvent e) {
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      ((MutableList)jList_signs).getContents().addElement(file.getAbsolutePath());
    }
  }
  private void buttonRemoveSign_mouseClicked(MouseEvent e) {
    int[] selected = jList_signs.getSelectedIndices();
    // With nothing selected the handler returns without touching the model.
    if (selected == null || selected.length == 0)
      return;
    // Example: with indices {1,3} selected, removing 3 first and then 1 deletes both intended
    // rows. In ascending order, removing 1 would shift the old row 3 to index 2, and the wrong row
    // would go.
    int i = 0;
    // Remove from the highest index down so earlier removals don't shift later ones
    for (i = selected.length - 1; i >= 0; i--) {
      ((MutableList)jList_signs).getContents().removeElementAt(selected[i]);
    }
    
  }

  /**
   * Reads the selected signature files and writes the S/MIME document built
   * from the input file and those signatures to the output file.
   */
  private void generateSMIME() {
    // The model holds absolute path strings added by buttonAddSign_mouseClicked.
    DefaultListModel signList = ((MutableList)jList_signs).getContents(); 

    // Checks run in the order list, input, output, so only the first missing item is reported.
    if (signList == null || signList.size() == 0) {

      showMessageError("signsmimeemptylist"); 
      return;
    }
    
    // Only an exactly empty path is refused here; any other text is accepted and fails later if it
    // cannot be opened.
    if (jTextField_inputPath.getText().equals("")) {
      showMessageError("signsmimeemptyinput");
      return;
    }
    
    if (jTextField_outputPath.getText().equals("")) {
      showMessageError("signsmimeemptyoutput");
      return;
    }
    
    ObjectInputStream signatureStream = null;
    
    OutputStream smimeStream = null;
    
    /* Open the file along the S/MIME is generated */
    FileInputStream fis = null;
    try {
      // The input is opened first, so when it is not found nothing else is open yet and a plain
      // return is enough.
      fis = new FileInputStream(jTextField_inputPath.getText());
    } catch (FileNotFoundException e2) {
      showMessageError("signsmimeemnoexistsinput");
      e2.printStackTrace();
      return;
    }
    try {
      // Opening the output creates or truncates the file immediately, before any signature has
      // been read. If that fails, the already open input is closed, and the dialog shows the
      // platform's message rather than a property text.
      smimeStream = new FileOutputStream(jTextField_outputPath.getText());
    } catch (FileNotFoundException e2) {
      e2.printStackTrace();
      JOptionPane.showMessageDialog(this, e2.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      try {
        fis.close();
      } catch (IOException e) {}
      return;
    }

    // Signatures accumulate in list order, which is the order handed to the signer.
    Vector signatureData = new Vector();

    for (int i = 0; i < signList.size(); i++) {
      try {
        // Only the first object in each file is read, and it must be a Signature.
        signatureStream = new ObjectInputStream(new FileInputStream(signList.get(i).toString()));
        // The read filter from TradiseSignature is installed before readObject, so deserialization
        // is checked against it.
        signatureStream.setObjectInputFilter(TradiseSignature.FILTRO_LECTURA);
        signatureData.add((Signature)signatureStream.readObject());
      } catch (FileNotFoundException fe) {
        fe.printStackTrace();
        // Reports the localized key text followed by the failing path on its own line.
        showMessageError(signList.get(i).toString(), "signatureFileNotFound");
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
        showMessageError(signList.get(i).toString(), "signatureFileNotOpen");
        return;
      } catch (ClassNotFoundException sde) {
        sde.printStackTrace();
        showMessageError(signList.get(i).toString(), "signatureDataError");
        return;
      } finally {
        try {
          // Runs for every file read, whether it succeeded or failed; any exception from the close
          // is ignored.
          signatureStream.close();
        } catch (Exception eio){}
      }
    }
          // Now, call to generateSMIME
      boolean generated = false;
      try {
        // One signature goes to generateSMIME. Two or more go to generateSMIMEParalell as an
        // array, for example three paths give an array of length 3. The earlier empty-list check
        // keeps a count of zero from reaching here.
        if (signatureData.size() == 1)
          signer.generateSMIME(fis, (Signature)signatureData.get(0), smimeStream);
        else 
          signer.generateSMIMEParalell(fis, (Signature[])signatureData.toArray(new Signature[signatureData.size()]), smimeStream);
        // Set only after the signer call returns without throwing; the finally block relies on it
        // to decide whether to keep the output.
        generated = true;
      } catch (IOException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      } catch (SignatureException ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      } finally {
        try {
          // Both streams are closed here whether or not generation succeeded.
          fis.close();
          smimeStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        // When generation did not complete, the output file created by the FileOutputStream above
        // is deleted.
        if (!generated)
          new File(jTextField_outputPath.getText()).delete();
      }
  }
  
  /**
   * Show message notice
   * 
   * @param message
   */
  private void showMessageBox(String message) {
    // A null parent centres the dialog on screen rather than on this frame; message is used as a
    // property key, not as the displayed text.
    JOptionPane.showMessageDialog(null,
        signaturaProperties.getProperty(message),
        "Govern Balear: Signatura Digital", 
          JOptionPane.INFORMATION_MESSAGE);
  }
  

  /**
   * Show message error
   * 
   * @param message
   */
  private void showMessageError(String message) {
    // Same as showMessageBox but with the error icon; message is a property key.
    JOptionPane.showMessageDialog(null,
        signaturaProperties.getProperty(message),
        "Govern Balear: Signatura Digital", 
          JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Show message error
   * 
   * @param userDefinedMessage
   * @param message
   */
  private void showMessageError(String userDefinedMessage, String message) {
    // Example: key "signatureDataError" with a signature path gives the localized text, a newline,
    // and then that path.
    JOptionPane.showMessageDialog(null,
        new StringBuffer().append(signaturaProperties.getProperty(message)).
        append("\n").append(userDefinedMessage).toString(),
        "Govern Balear: Signatura Digital", 
          JOptionPane.ERROR_MESSAGE);
  }

  
  
  /**
   * This method initializes buttonHelp     
   *    
   * @return javax.swing.JButton  
   */
  private JButton getButtonHelp() {
    if (buttonHelp == null) {
      buttonHelp = new JButton();
      // Tooltip and label are fixed strings, not taken from the properties.
      buttonHelp.setToolTipText("About");
      buttonHelp.setText("Sobre...");
      buttonHelp.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent e) {
          buttonHelp_mouseClicked(e);
        }
      });
    }
    return buttonHelp;
  }

  /**
   * This method initializes jToolBar   
   *    
   * @return javax.swing.JToolBar 
   */
  private JToolBar getJToolBar() {
    if (jToolBar == null) {
      jToolBar = new JToolBar();
      jToolBar.add(getButtonHelp());
    }
    return jToolBar;
  }

  /**
   * This method initializes jPanel_up  
   *    
   * @return javax.swing.JPanel 
   */
  private JPanel getJPanel_up() {
    if (jPanel_up == null) {
      jLabel_outputPath = new JLabel();
      jLabel_outputPath.setBounds(new java.awt.Rectangle(15,165,392,16));
      jLabel_outputPath.setText("Seleccione el fichero donde se guardara el S/MIME resultante");
      jLabel_signs_list = new JLabel();
      jLabel_signs_list.setBounds(new java.awt.Rectangle(14,45,392,18));
      jLabel_signs_list.setText("Seleccione las firmas del documento");
      jLabel_inputPathText = new JLabel();
      jLabel_inputPathText.setBounds(new java.awt.Rectangle(13,4,393,15));
      jLabel_inputPathText.setText("Seleccione el fichero con el que se generará el SMIME");
      jPanel_up = new JPanel();
      // With a null layout every child places itself with setBounds, so moving or resizing a
      // control means editing its Rectangle and checking it against the frame size set in
      // initialize.
      jPanel_up.setLayout(null);
      jPanel_up.add(getJTextField_inputPath(), null);
      jPanel_up.add(jLabel_inputPathText, null);
      jPanel_up.add(getJButton_openFile(), null);
      jPanel_up.add(getJScrollPane_signsList(), null);
      jPanel_up.add(getJButton_addSign(), null);
      jPanel_up.add(getJButton_removeSign(), null);
      jPanel_up.add(getJButton_generateSMIME(), null);
      jPanel_up.add(jLabel_signs_list, null);
      jPanel_up.add(jLabel_outputPath, null);
      jPanel_up.add(getJTextField_outputPath(), null);
      jPanel_up.add(getJButton_openFile2(), null);
    }
    return jPanel_up;
  }

  /**
   * This method initializes jTextField_inputPath   
   *    
   * @return javax.swing.JTextField 
   */
  private JTextField getJTextField_inputPath() {
    if (jTextField_inputPath == null) {
      jTextField_inputPath = new JTextField();
      // Bounds place the field just under the label at y=4, leaving room for the open button at
      // x=419.
      jTextField_inputPath.setBounds(new java.awt.Rectangle(13,18,394,19));
    }
    return jTextField_inputPath;
  }

  /**
   * This method initializes jButton_openFile   
   *    
   * @return javax.swing.JButton
   */
  private JButton getJButton_openFile() {
    if (jButton_openFile == null) {
      jButton_openFile = new JButton();
      // Sits to the right of the input field on the same row.
      jButton_openFile.setBounds(new java.awt.Rectangle(419,16,63,20));
      jButton_openFile.setText("open");
      jButton_openFile.setIcon(imageOpen);
      jButton_openFile.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent e) {
          buttonOpenFile_mouseClicked(e);
        }
      });
    }
    return jButton_openFile;
  }

  /**
   * This method initializes jScrollPane_signsList  
   *    
   * @return javax.swing.JScrollPane    
   */
  private JScrollPane getJScrollPane_signsList() {
    if (jScrollPane_signsList == null) {
      jScrollPane_signsList = new JScrollPane();
      // The list viewport spans y=64 to 156, beside the add and remove buttons.
      jScrollPane_signsList.setBounds(new java.awt.Rectangle(14,64,394,92));
      jScrollPane_signsList.setViewportView(getJList_signs());
    }
    return jScrollPane_signsList;
  }

  /**
   * This method initializes jList_signs  
   *    
   * @return javax.swing.JList 
   */
  private JList getJList_signs() {
    if (jList_signs == null) {
      // Multiple interval selection lets the remove button delete several entries in one click.
      jList_signs = new MutableList();
      jList_signs.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    return jList_signs;
  }

  /**
   * This method initializes jButton_addSign    
   *    
   * @return javax.swing.JButton  
   */
  private JButton getJButton_addSign() {
    if (jButton_addSign == null) {
      jButton_addSign = new JButton();
      // Positioned level with the top of the signature list.
      jButton_addSign.setBounds(new java.awt.Rectangle(420,65,64,20));
      jButton_addSign.setText("+");
      jButton_addSign.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent e) {
          buttonAddSign_mouseClicked(e);
        }
      });
    }
    return jButton_addSign;
  }

  /**
   * This method initializes jButton_removeSign 
   *    
   * @return javax.swing.JButton  
   */
  private JButton getJButton_removeSign() {
    if (jButton_removeSign == null) {
      jButton_removeSign = new JButton();
      jButton_removeSign.setBounds(new java.awt.Rectangle(420,87,64,20));
      jButton_removeSign.setText("-");
      jButton_removeSign.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent e) {
          buttonRemoveSign_mouseClicked(e);
        }
      });
    }
    return jButton_removeSign;
  }

  /**
   * This method initializes jButton_generateSMIME  
   *    
   * @return javax.swing.JButton  
   */
  private JButton getJButton_generateSMIME() {
    if (jButton_generateSMIME == null) {
      jButton_generateSMIME = new JButton();
      // Centred below the output row; the frame height from initialize leaves room for it.
      jButton_generateSMIME.setBounds(new java.awt.Rectangle(125,213,173,17));
      jButton_generateSMIME.setText("Generar S/MIME");
      jButton_generateSMIME.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent e) {
          // Any runtime exception from generateSMIME is printed here instead of propagating to the
          // event dispatch thread.
          try {
            generateSMIME();
          }  catch(Exception ex) {
            ex.printStackTrace();
          }
        }
      });
    }
    return jButton_generateSMIME;
  }

  
  /**
   * Initialize Signature
   */
  private void initSignature() {
    // A null result shows the NoProvider error and leaves signer null.
    this.signer = ClientSignerFactory.getSigner();
    if (this.signer == null) {
      showMessageError("NoProvider");
      return;
    }
  }

  /**
   * This method initializes jTextField_outputPath  
   *    
   * @return javax.swing.JTextField
   */
  private JTextField getJTextField_outputPath() {
    if (jTextField_outputPath == null) {
      jTextField_outputPath = new JTextField();
      // Placed under the output label at y=165.
      jTextField_outputPath.setBounds(new java.awt.Rectangle(15,180,393,20));
    }
    return jTextField_outputPath;
  }

  /**
   * This method initializes jButton_openFile2   
   *    
   * @return javax.swing.JButton  
   */
  private JButton getJButton_openFile2() {
    if (jButton_openFile2 == null) {
      jButton_openFile2 = new JButton();
      jButton_openFile2.setBounds(new java.awt.Rectangle(417,179,63,20));
      jButton_openFile2.setText("open");
      // Loads its own icon instance rather than reusing imageOpen.
      jButton_openFile2.setIcon(new ImageIcon(SignaturaFrameSign.class.getResource("openfile.gif")));
      jButton_openFile2.addMouseListener(new java.awt.event.MouseAdapter() {
        public void mouseClicked(java.awt.event.MouseEvent e) {
          buttonOpenFile2_mouseClicked(e);
        }
      });
    }
    return jButton_openFile2;
  }

  /**
   * JList backed by a DefaultListModel whose contents can be modified
   */
  class MutableList extends JList
  {
    /**
     * Needed because JList is serializable.
     */
    private static final long serialVersionUID = 1L;

    MutableList()
    {
      // Always constructed with a DefaultListModel, so the cast in getContents holds as long as
      // setModel is never called with another model type.
      super(new DefaultListModel());
    }

    DefaultListModel getContents()
    {
      return (DefaultListModel)getModel();
    }
  }


}
