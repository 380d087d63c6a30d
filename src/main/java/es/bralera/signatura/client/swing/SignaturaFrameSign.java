/*
 * Builds a Swing window that signs a chosen document with a certificate from the signer's list and
 * writes the results to disk. Construction lays out the widgets, then asks the signer for the
 * certificates matching the content type. The sign button stays disabled until that list loads. A
 * click on it checks the certificate, document and output path, then calls the signer. It
 * serializes the returned signature to the chosen path and writes S/MIME output next to it.
 */
package es.bralera.signatura.client.swing;

import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureCertNotFoundException;
import es.bralera.signatura.api.SignaturePrivKeyException;
import es.bralera.signatura.api.Signer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

/**
 * Frame used to sign a document with one of the available certificates.
 */

public class SignaturaFrameSign
    extends JFrame
{
    private ImageIcon imageHelp = new ImageIcon(SignaturaFrameSign.class.getResource("help.gif"));
    private ImageIcon imageClose = new ImageIcon(SignaturaFrameSign.class.getResource("closefile.gif"));
    private ImageIcon imageOpen = new ImageIcon(SignaturaFrameSign.class.getResource("openfile.gif"));
    private JButton buttonHelp = new JButton();
    private JButton buttonOpenFile = new JButton();
    private JToolBar toolBar = new JToolBar();
    private JPanel panelCenter = new JPanel();
    private BorderLayout layoutMain = new BorderLayout();
    /**
     * Holds the certificate names from the signer, or a single placeholder entry when none are
     * available.
     */
    private JList list = new JList();
    private JScrollPane scrollPanel = new JScrollPane(list);
    private JTextField passwordText = new JPasswordField();
    private JLabel passwordLabel = new JLabel();
    private JTextField fileTextField = new JTextField();
    private JButton signarBtn = new JButton();
    private JTextField sigFileTextField = new JTextField();
    /**
     * One chooser serves both the open and save dialogs, so each dialog starts in the folder last
     * used by either.
     */
    private JFileChooser chooser = new JFileChooser();
    private JButton buttonSaveFile = new JButton();
    private JLabel jLabel1 = new JLabel();
    private JLabel jLabel2 = new JLabel();
    private JLabel jLabel3 = new JLabel();
    private SignaturaClientProperties signaturaProperties;
    /**
     * Set once by initSignature; stays null when no signer is available, and every later call on
     * it goes through the sign button.
     */
    private Signer signer = null;
    private String contentType;

    /**Construct the frame*/
    public SignaturaFrameSign(String contentType)
    {
        // Any exception from properties loading or layout is printed and swallowed, so the frame
        // can still be shown partly built.
        try
        {
            // Must be set before jbInit, which uses it for the window title and for the
            // certificate query.
            this.contentType = contentType;
            signaturaProperties = new SignaturaClientProperties();
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**Component initialization*/
    private void jbInit()
        throws Exception
    {
        this.getContentPane().setLayout(layoutMain);
        // With no layout manager, every child is placed by the setBounds calls below, and those
        // sizes match the fixed 507x397 frame.
        panelCenter.setLayout(null);

        scrollPanel.setBounds(new Rectangle(20, 25, 400, 100));
        passwordText.setBounds(new Rectangle(20, 150, 135, 20));
        passwordLabel.setText(signaturaProperties.getProperty("insertPassword"));
        passwordLabel.setBounds(new Rectangle(20, 130, 195, 15));
        fileTextField.setBounds(new Rectangle(20, 205, 440, 20));
        signarBtn.setText(signaturaProperties.getProperty("sign"));
        signarBtn.setBounds(new Rectangle(210, 300, 85, 25));
        signarBtn.setFont(new java.awt.Font("Arial", 1, 14));
        signarBtn.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                signarBtn_mouseClicked(e);
            }
        });
        sigFileTextField.setBounds(new Rectangle(20, 255, 440, 20));
        buttonSaveFile.setToolTipText(signaturaProperties.getProperty("openFile"));
        buttonSaveFile.setIcon(imageClose);
        buttonSaveFile.setBounds(new Rectangle(460, 255, 30, 25));
        buttonSaveFile.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                buttonSaveFile_mouseClicked(e);
            }
        });
        jLabel1.setText(signaturaProperties.getProperty("selectDocumentFileName"));
        jLabel1.setBounds(new Rectangle(20, 185, 430, 20));
        jLabel2.setText(signaturaProperties.getProperty("insertSignatureFileName"));
        jLabel2.setBounds(new Rectangle(20, 235, 440, 15));
        jLabel3.setText(signaturaProperties.getProperty("selectCert"));
        jLabel3.setBounds(new Rectangle(20, 5, 240, 20));
        this.setSize(new Dimension(507, 397));
        this.setTitle(signaturaProperties.getProperty("appName") +
                      "(" + contentType + ")");
        buttonOpenFile.setToolTipText(signaturaProperties.getProperty("openFile"));
        buttonOpenFile.setIcon(imageOpen);
        buttonOpenFile.setBounds(new Rectangle(460, 200, 30, 25));
        buttonOpenFile.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                buttonOpenFile_mouseClicked(e);
            }
        });
        buttonHelp.setToolTipText("About");
        buttonHelp.setText("Sobre...");
        buttonHelp.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                buttonHelp_mouseClicked(e);
            }
        });
        toolBar.add(buttonHelp);
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        this.getContentPane().add(panelCenter, BorderLayout.CENTER);

        panelCenter.add(jLabel3, null);
        panelCenter.add(jLabel2, null);
        panelCenter.add(jLabel1, null);

        panelCenter.add(buttonSaveFile, null);

        panelCenter.add(sigFileTextField, null);

        panelCenter.add(signarBtn, null);

        panelCenter.add(fileTextField, null);

        panelCenter.add(passwordLabel, null);

        panelCenter.add(passwordText, null);

        scrollPanel.getViewport().add(list, null);
        panelCenter.add(scrollPanel, null);

        panelCenter.add(buttonOpenFile, null);

        // Runs last, so the list, button and message strings already exist when certificates are
        // loaded or errors are shown.
        initSignature();
    }

    /**
     * Inicia la signatura i recull un array amb tots els certificats personals
     * que el provider a donat.
     */
    private void initSignature()
    {
        // With no signer, an error is shown and the sign button keeps its enabled state, because
        // the early return comes before any setEnabled call.
        signer = ClientSignerFactory.getSigner();
        if (signer == null)
        {
            showMessageError("NoProvider");
            return;
        }
        // The placeholder is shown and signing is disabled first, so a failed certificate query
        // leaves the window unable to sign.
        String[] certList = new String[1];
        certList[0] = signaturaProperties.getProperty("certListNotFound");
        list.setListData(certList);
        signarBtn.setEnabled(false);
        try
        {
            certList = signer.getCertList(contentType);
        }
        catch (SignaturePrivKeyException ex)
        {
            showMessageError("certListNotFound");
            ex.printStackTrace();
            return;
        }
        catch (SignatureCertNotFoundException cex)
        {
            showMessageError("certListNotFound");
            cex.printStackTrace();
            return;
        }
        // A null result keeps the placeholder entry in the list, yet signing is still enabled
        // below.
        if (certList != null)
        {
            list.setListData(certList);
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        signarBtn.setEnabled(true);
    }

    /**
     * When Open button is clicked Filechooser is showed
     * @param e MouseEvent
     */
    private void buttonOpenFile_mouseClicked(MouseEvent e)
    {
        //Showing Filechooser
        int returnVal = chooser.showOpenDialog(this);
        //If clicked Open file
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            fileTextField.setText(file.getAbsolutePath());
        }
    }

    private void buttonSaveFile_mouseClicked(MouseEvent e)
    {
        //Showing Filechooser
        int returnVal = chooser.showSaveDialog(this);
        //If a file was chosen
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            sigFileTextField.setText(file.getAbsolutePath());
        }
    }

    private void signarBtn_mouseClicked(MouseEvent e)
    {
        // A disabled JButton still passes mouse clicks to its MouseListener, so this guard is what
        // actually blocks signing before certificates load.
        if (!signarBtn.isEnabled())
        {
            return;
        }
        Signature signatureData = null;

        //Provam si l'usuari ha entrat un certificat per signar
        String certName = (String)list.getSelectedValue();
        // Checks run in a fixed order: certificate, then document path, then output path. Only the
        // first missing item is reported. A path of only spaces passes these empty-string tests.
        if (certName == null)
        {
            showMessageBox("selectCert");
            return;
        }
        //Provam si l'usuari ha entrat un arxiu per signar
        if (fileTextField.getText().equalsIgnoreCase(""))
        {
            showMessageBox("selectDocumentFile");
            return;
        }
        // Si no s'ha insertat un nom d'arxiu de sortida
        if (sigFileTextField.getText().equalsIgnoreCase(""))
        {
            showMessageBox("insertSignatureFile");
            return;
        }
        //Si ja existeix el fitxer per guardar el fitxer signat
        if (fileExists(sigFileTextField.getText()))
        {
            // A null parent centres the dialog on the screen.
            int result = JOptionPane.showConfirmDialog(null, signaturaProperties.getProperty("signatureFileExists"), signaturaProperties.getProperty("signatureFileExistsTitle"), JOptionPane.YES_NO_OPTION);
            //if is selected not sobreescribe clean filed
            if (result == JOptionPane.NO_OPTION)
            {
                sigFileTextField.setText("");
                return;
            }
        }

        // The JPasswordField is read through JTextField.getText, so the password reaches the
        // signer as a String.
        try
        {
            signatureData = signer.sign(fileTextField.getText(), certName,
                                        passwordText.getText(), contentType);
        }
        catch (java.io.FileNotFoundException fe)
        {
            showMessageError("documentFileNotFound");
            return;
        }
        catch (java.io.IOException io)
        {
            showMessageError("networkError");
            return;
        }
        catch (Exception se)
        {
            se.printStackTrace();
            Throwable root = se;
            while (root.getCause() != null && root.getCause() != root)
            {
                root = root.getCause();
            }

            JOptionPane.showMessageDialog(null,
                                          signaturaProperties.getProperty("signatureError") +
                                          se.toString(),
                                          "Govern Balear: Signatura Digital",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {

            // The first output is the Signature object in Java serialization form at the exact
            // chosen path.
            ObjectOutputStream oout = new ObjectOutputStream(new
                FileOutputStream(sigFileTextField.getText()));
            oout.writeObject(signatureData);
            oout.close();
            // The second output appends ".slc" to the chosen path, so "doc.sig" also produces
            // "doc.sig.slc". It is built by feeding the original document and the signature to
            // generateSMIME.
            FileInputStream fis = new FileInputStream(fileTextField.getText());
            FileOutputStream fos = new FileOutputStream(sigFileTextField.getText() + ".slc");
            signer.generateSMIME(fis, signatureData, fos);
            fis.close();
            fos.close();
        }
        catch (java.io.FileNotFoundException fe)
        {
            showMessageError("signatureFileSaveError");
            return;
        }
        catch (java.io.IOException io)
        {
            showMessageError("signatureFileSaveError");
            return;
        }
        showMessageBox("signatureOK");
    }

    /**
     * Each argument is a property key, not display text, and it is resolved through the client
     * properties.
     */
    private void showMessageBox(String message)
    {
        JOptionPane.showMessageDialog(null,
                                      signaturaProperties.getProperty(message),
                                      "Govern Balear: Signatura Digital",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Same lookup as showMessageBox, but the dialog is shown with the error icon.
     */
    private void showMessageError(String message)
    {
        JOptionPane.showMessageDialog(null,
                                      signaturaProperties.getProperty(message),
                                      "Govern Balear: Signatura Digital",
                                      JOptionPane.ERROR_MESSAGE);
    }

    //"Verify if file exists"
    private boolean fileExists(String fileName)
    {
        // Returns true only for an existing regular file. A directory path returns false, so it
        // skips the overwrite prompt.
        boolean fileOK = false;
        File file = new File(fileName);
        if (file.exists() && file.isFile())
        {
            fileOK = true;
        }
        return fileOK;
    }

    private void buttonHelp_mouseClicked(MouseEvent e)
    {
        // The "about" text comes from the properties, like every other message.
        showMessageBox("about");
    }
}
