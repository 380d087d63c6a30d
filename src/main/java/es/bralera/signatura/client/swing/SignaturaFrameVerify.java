/*
 * A Swing window that checks a chosen document against a serialized signature file and reports the
 * outcome in dialogs whose text comes from SignaturaClientProperties keys. Verifying runs in a
 * fixed order: check that both paths are filled in, deserialize the Signature through an
 * ObjectInputStream with a read filter, run the signature's own verify, open the document, get a
 * Signer from ClientSignerFactory, and let the signer compare document and signature. A second
 * button reads the same signature file on its own and shows its CA name, subject common name and
 * timestamp. Both file fields are filled either by hand, by the file chooser or, for the signature
 * path, by the one-argument constructor.
 */
package es.bralera.signatura.client.swing;

import es.bralera.signatura.api.Signature;
import es.bralera.signatura.api.SignatureProviderException;
import es.bralera.signatura.api.SignatureTimestampException;
import es.bralera.signatura.api.SignatureVerifyException;
import es.bralera.signatura.api.Signer;
import es.bralera.signatura.api.SignerFactory;
import es.bralera.signatura.provider.tradise.TradiseSignature;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Frame used to verify a document against its signature file.
 */

public class SignaturaFrameVerify
    extends JFrame
{
    /**
     * Icons are loaded as classpath resources that sit beside this class.
     */
    private ImageIcon imageHelp = new ImageIcon(SignaturaFrameVerify.class.getResource(
        "help.gif"));
    private ImageIcon imageClose = new ImageIcon(SignaturaFrameVerify.class.getResource(
        "closefile.gif"));
    private ImageIcon imageOpen = new ImageIcon(SignaturaFrameVerify.class.getResource(
        "openfile.gif"));
    private JButton buttonHelp = new JButton();
    private JToolBar toolBar = new JToolBar();
    private JPanel panelCenter = new JPanel();
    private BorderLayout layoutMain = new BorderLayout();
    private JButton buttonOpenFile = new JButton();
    private JTextField fileTextField = new JTextField();
    private JButton buttonOpenSigFile = new JButton();
    private JTextField sigFileTextField = new JTextField();
    private JButton buttonVerify = new JButton();
    private JLabel jLabel1 = new JLabel();
    private JLabel jLabel2 = new JLabel();
    /**
     * One chooser is shared by both open buttons, so the second dialog starts in the directory the
     * first one left.
     */
    private JFileChooser chooser = new JFileChooser();
    private JLabel jLabel3 = new JLabel();
    /**
     * Created in the constructor before jbInit runs, because jbInit reads every label and tooltip
     * from it.
     */
    private SignaturaClientProperties signaturaProperties;
    private JButton btnSigData = new JButton();
    /**
     * Set by initSignature on each verify click; it stays null when no provider is available, and
     * buttonVerify_mouseClicked checks for that.
     */
    private Signer signer = null;

    /**Construct the frame*/
    public SignaturaFrameVerify()
    {
        // Any exception from loading properties or building the components is only printed, so the
        // frame still exists but may be only partly built.
        try
        {
            signaturaProperties = new SignaturaClientProperties();
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**Construct the frame with the signature file chosen*/
    public SignaturaFrameVerify(String signatureFile)
    {
        // Calls the no-argument constructor first so the text field exists before it is filled.
        this();
        sigFileTextField.setText(signatureFile);
    }

    /**Component initialization*/
    private void jbInit()
        throws Exception
    {
        this.getContentPane().setLayout(layoutMain);
        // With a null layout every child of panelCenter is placed only by the absolute setBounds
        // rectangles below, so moving one component means adjusting its neighbours by hand.
        panelCenter.setLayout(null);
        buttonOpenFile.setToolTipText(signaturaProperties.getProperty(
            "openFile"));
        buttonOpenFile.setIcon(imageOpen);
        // x = 470 is where fileTextField ends (30 + 440), so the button sits right after the
        // field.
        buttonOpenFile.setBounds(new Rectangle(470, 70, 30, 25));
        buttonOpenFile.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                buttonOpenFile_mouseClicked(e);
            }
        });
        fileTextField.setBounds(new Rectangle(30, 70, 440, 20));
        buttonOpenSigFile.setToolTipText(signaturaProperties.getProperty(
            "openFile"));
        buttonOpenSigFile.setIcon(imageOpen);
        buttonOpenSigFile.setBounds(new Rectangle(470, 130, 30, 25));
        buttonOpenSigFile.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                buttonOpenSigFile_mouseClicked(e);
            }
        });
        sigFileTextField.setBounds(new Rectangle(30, 130, 440, 20));
        buttonVerify.setText(signaturaProperties.getProperty("verify"));
        buttonVerify.setBounds(new Rectangle(220, 175, 100, 35));
        buttonVerify.setFont(new java.awt.Font("Arial", 1, 14));
        buttonVerify.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                buttonVerify_mouseClicked(e);
            }
        });
        jLabel1.setText(signaturaProperties.getProperty(
            "selectDocumentToVerify"));
        jLabel1.setBounds(new Rectangle(30, 45, 385, 25));
        jLabel2.setText(signaturaProperties.getProperty(
            "selectSignatureFileName"));
        jLabel2.setBounds(new Rectangle(30, 115, 355, 15));
        jLabel3.setText(signaturaProperties.getProperty("title"));
        jLabel3.setBounds(new Rectangle(30, 10, 320, 15));
        jLabel3.setFont(new java.awt.Font("Arial", 1, 13));
        // Placed at x = 505, just right of buttonOpenSigFile, which ends at 470 + 30 = 500.
        btnSigData.setBounds(new Rectangle(505, 130, 30, 25));
        btnSigData.setIcon(imageHelp);
        btnSigData.setToolTipText(signaturaProperties.getProperty(
            "signatureInformation"));
        // The toggle model lets the button keep a selected state between clicks; the click handler
        // does not read that state.
        btnSigData.setModel(new javax.swing.JToggleButton.ToggleButtonModel());
        btnSigData.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                btnSigData_mouseClicked(e);
            }
        });
        // The fixed size fits the absolute layout, whose widest component ends at x = 535.
        this.setSize(new Dimension(555, 283));
        this.setTitle(signaturaProperties.getProperty("appName"));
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

        panelCenter.add(btnSigData, null);
        panelCenter.add(jLabel2, null);
        panelCenter.add(jLabel1, null);
        panelCenter.add(buttonVerify, null);
        panelCenter.add(sigFileTextField, null);
        panelCenter.add(buttonOpenSigFile, null);
        panelCenter.add(fileTextField, null);
        panelCenter.add(buttonOpenFile, null);
        panelCenter.add(jLabel3, null);

        this.getContentPane().add(panelCenter, BorderLayout.CENTER);
    }

    /**
     * Inicia la signatura obtenint el signer del client.
     */

    private void initSignature()
    {

        // A null signer means no provider; the error dialog is shown here, and the caller only
        // checks the field and returns.
        signer = ClientSignerFactory.getSigner();

        if (signer == null)
        {
            showMessageError("NoProvider");
            return;
        }

    }

    private void buttonOpenSigFile_mouseClicked(MouseEvent e)
    {
        //Showing Filechooser
        int returnVal = chooser.showOpenDialog(this);
        //If clicked Open file
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            sigFileTextField.setText(file.getAbsolutePath());
        }
    }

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

    /**
     * Each failure shows exactly one dialog and returns, so the OK or not-OK message is shown only
     * after signer.verify has finished without an exception.
     */
    private void buttonVerify_mouseClicked(MouseEvent e)
    {
        ObjectInputStream signatureStream = null;
        InputStream in = null;
        Signature signatureData = null;
        boolean result = false;

        // Si no s'ha insertat un nom d'arxiu a verificar
        if (fileTextField.getText().equalsIgnoreCase(""))
        {
            showMessageBox("selectVerifyFile");
            return;
        }

        // Si no s'ha insertat un nom d'arxiu de signatura
        if (sigFileTextField.getText().equalsIgnoreCase(""))
        {
            showMessageBox("selectSignatureFile");
            return;
        }

        try
        {
            signatureStream = new ObjectInputStream(new
                FileInputStream(sigFileTextField.getText()));
            // The filter is set before readObject so it applies to the whole object graph; a
            // rejected class raises InvalidClassException, an IOException, which is reported as
            // signatureFileNotOpen.
            signatureStream.setObjectInputFilter(TradiseSignature.FILTRO_LECTURA);
            signatureData = (Signature)signatureStream.readObject();
            try
            {
                // An exception from the signature's own check is only printed to standard error;
                // the flow still goes on to the provider's verify.
                signatureData.verify();

            }
            catch (Exception signatureException)
            {
                signatureException.printStackTrace();
            }
            signatureStream.close();
            in = new FileInputStream(fileTextField.getText());

            // Called only after the signature has been read, so a bad signature file is reported
            // before any provider lookup.
            initSignature();

        }
        catch (java.io.FileNotFoundException fe)
        {
            fe.printStackTrace();
            showMessageError("signatureFileNotFound");
            return;
        }
        catch (java.io.IOException ioe)
        {
            ioe.printStackTrace();
            showMessageError("signatureFileNotOpen");
            return;
        }
        catch (ClassNotFoundException sde)
        {
            sde.printStackTrace();
            showMessageError("signatureDataError");
            return;
        }

        // No provider available: the error has already been shown
        if (signer == null)
        {
            return;
        }

        try
        {
            // The signer receives the document path, not the stream opened above, and reads the
            // document itself.
            result = signer.verify(fileTextField.getText(), signatureData);
        }
        catch (java.io.FileNotFoundException fe)
        {
            fe.printStackTrace();
            showMessageError("documentFileNotOpen");
            return;
        }
        catch (SignatureProviderException spe)
        {
            spe.printStackTrace();
            showMessageError("initProviderError");
            return;
        }
        catch (java.io.IOException ie)
        {
            ie.printStackTrace();
            showMessageError("networkError");
            return;
        }
        catch (SignatureVerifyException se)
        {
            se.printStackTrace();
            showMessageError("verifyError");
            return;
        }

        // False means the provider finished without an exception but the document and signature
        // did not match.
        if (result)
        {
            showMessageBox("verifyOK");
        }
        else
        {
            showMessageError("verifyNotOK");
        }
    }

    private void showMessageBox(String message)
    {
        // The null parent means the dialog is not attached to this frame; the title is always the
        // appName property.
        JOptionPane.showMessageDialog(null,
                                      signaturaProperties.getProperty(message),
                                      signaturaProperties.getProperty(
            "appName"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    private void showMessageError(String message)
    {
        // Takes the same property keys as showMessageBox and differs only in the error icon.
        JOptionPane.showMessageDialog(null,
                                      signaturaProperties.getProperty(message),
                                      signaturaProperties.getProperty(
            "appName"),
                                      JOptionPane.ERROR_MESSAGE);
    }

    private void buttonHelp_mouseClicked(MouseEvent e)
    {
        showMessageBox("about");
    }

    /**
     * Reads the signature file again on its own, so it works without a document path and without
     * running a verification first.
     */
    private void btnSigData_mouseClicked(MouseEvent e)
    {
        ObjectInputStream signatureStream = null;
        Signature signatureData = null;
        boolean result = false;
        String caName = "";
        String commonName = "";
        String segell;
        SignerFactory sf = new SignerFactory();
        Signer signer = ClientSignerFactory.getSigner();

        // Si no s'ha insertat un nom d'arxiu de signatura
        if (sigFileTextField.getText().equalsIgnoreCase(""))
        {
            showMessageBox("selectSignatureFile");
            return;
        }

        try
        {
            signatureStream = new ObjectInputStream(new
                FileInputStream(sigFileTextField.getText()));
            signatureStream.setObjectInputFilter(TradiseSignature.FILTRO_LECTURA);
            signatureData = (Signature)signatureStream.readObject();
            signatureStream.close();
        }
        catch (java.io.FileNotFoundException fe)
        {
            showMessageError("signatureFileNotFound");
            return;
        }
        catch (java.io.IOException ioe)
        {
            showMessageError("signatureFileNotOpen");
            return;
        }
        catch (ClassNotFoundException sde)
        {
            showMessageError("signatureDataError");
            return;
        }

        try
        {
            // getDate can throw SignatureTimestampException, so both a null date and that
            // exception lead to the same "No tiene" text.
            if (signatureData.getDate() != null)
            {
                // toGMTString formats the timestamp in GMT, whatever the local time zone is.
                segell = (signatureData.getDate()).toGMTString();
            }
            else
            {
                segell = "No tiene";
            }

        }
        catch (SignatureTimestampException e1)
        {
            segell = "No tiene";
        }

        // Both values are used as returned; a null would appear as the text "null" in the message.
        caName = signatureData.getCertCaName();
        commonName = signatureData.getCertSubjectCommonName();

        // Builds two lines: the CA label and name, then the common name label and name followed by
        // the timestamp, for example "<caName label>: X\n<commonName label>: Y, Sello de tiempo:
        // Z".
        String message = signaturaProperties.getProperty("caName") + ": " +
            caName + "\n";
        message += ((signaturaProperties.getProperty("commonName")) + ": " +
                    commonName);
        message += (", Sello de tiempo: " + segell);

        // The message is passed as literal text, not as a properties key, so it bypasses
        // showMessageBox.
        JOptionPane.showMessageDialog(null,
                                      message,
                                      signaturaProperties.getProperty(
            "appName"),
                                      JOptionPane.INFORMATION_MESSAGE);

    }

}
