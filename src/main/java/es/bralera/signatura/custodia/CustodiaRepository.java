/*
 * Keeps documents and their stamps in a Jackrabbit content repository that the static block
 * registers once from configured paths. Each store method builds a relative node path from
 * application, document type and two parts of the creation date, creates any missing nodes, and
 * writes the bytes to a property named data or data_v<version>. Before overwriting, the store
 * methods can read the earlier bytes into the data object, so the delete and restore methods can
 * return or rewrite them. Each method that writes ends in session.save, and a successful login in
 * the constructor is needed before any other call.
 */
package es.bralera.signatura.custodia;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.CustodiaRepositoryException;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitFecha;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.core.jndi.RegistryHelper;

/**
 * Stores documents and stamps as binary properties on lockable JCR nodes, with one session per
 * instance, open until cerrar; nothing is persisted until session.save.
 */
public class CustodiaRepository
{
  /**
   * Per-instance login state: each object owns its own session, opened in the constructor and
   * closed by cerrar, and rootNode is the base for all relative paths.
   */
  private SimpleCredentials credentials = null;
  private Session session = null;
  private Node rootNode = null;

  /**
   * Shared by all instances and set once by the static block; custodiaRepository stays null if
   * that block fails before the lookup.
   */
  private static Repository custodiaRepository = null;
  private static String rutaBase = null;
  private static String nombreRepositorio = null;
  private static String ficheroConfiguracion = null;

  /**
   * Base property name; a non-zero signature hierarchy version n turns it into data_vn, so several
   * versions can live side by side on one node.
   */
  private static String DATA_PROPERTY = "data";

  /**
   * Runs once when the class loads: it reads the repository home, name and configuration file,
   * registers the repository under that name in a JNDI context, and looks it up. Exceptions are
   * only printed, leaving the static fields as far as they got.
   */
  static
  {
    try
    {
      rutaBase = ConfigDAO.getValue(ConfigDAO.RUTA_BASE_REPOSITORIO);
      nombreRepositorio = ConfigDAO.getValue(ConfigDAO.NOMBRE_REPOSITORIO);
      ficheroConfiguracion =
        ConfigDAO.getValue(ConfigDAO.PATH_FICHERO_CONFIGURACION_REPOSITORIO);

      Hashtable env = new Hashtable();

      // The lookup below finds the repository that registerRepository bound in this same context
      // object.
      env.put(Context.INITIAL_CONTEXT_FACTORY,
              "org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory");
      env.put(Context.PROVIDER_URL, "localhost");
      InitialContext ctx = new InitialContext(env);

      RegistryHelper.registerRepository(ctx,
          nombreRepositorio, ficheroConfiguracion, rutaBase, true);
      custodiaRepository = (Repository) ctx.lookup(nombreRepositorio);
    }
    catch(Exception nex)
    {
      nex.printStackTrace();
    }
  }

  public CustodiaRepository(String usuario, char[] password)
  throws CustodiaException
  {
    try
    {
      // The login stays open for the life of the object; a RepositoryException is wrapped in
      // CustodiaRepositoryException.
      this.credentials = new SimpleCredentials(usuario, password);
      this.session = custodiaRepository.login(this.credentials);
      this.rootNode = session.getRootNode();
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }
  }

  /**
   * Closes the session opened by the constructor.
   */
  public void cerrar()
  {
    session.logout();
  }

  public SelloData almacenarSello(DocumentoData doc, SelloData sel)
  throws CustodiaException
  {
    String rutaDirectorio = "";
    String rutaFichero = "";
    Node fichero = null;
    
    try
    {
      // Each missing segment of the directory path is created before the stamp node is added
      // beneath it.
      rutaDirectorio = getRutaDirectorio(doc);
      if(!rootNode.hasNode(rutaDirectorio)) addNode(rootNode, rutaDirectorio);

      String fechaSelladoTexto =
               BitFecha.getFechaFormateadaEstandar(sel.getFechaSellado());
      String anyoSellado = BitFecha.getAno(fechaSelladoTexto);
      String mesSellado = BitFecha.getMes(fechaSelladoTexto);
      String diaSellado = BitFecha.getDia(fechaSelladoTexto);

      // Hour, minute and second are zero-padded from the stamp time, so 9:05:03 gives "090503",
      // and are appended after the year, month and day text.
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTimeInMillis(sel.getFechaSellado().getTime());
      String horaSellado = String.format("%02d", gc.get(GregorianCalendar.HOUR_OF_DAY));
      String minSellado = String.format("%02d", gc.get(GregorianCalendar.MINUTE));
      String segSellado = String.format("%02d", gc.get(GregorianCalendar.SECOND));

      fechaSelladoTexto = anyoSellado + mesSellado + diaSellado +
                          horaSellado + minSellado + segSellado;
      
      // For codigoExterno D1, signer 7 and type 2 the name is
      // D1_sello(<timestamp>)_firmante(7)_tipo(2). Signer 0 gives
      // D1_sello(<timestamp>)_documento(D1) instead.
      String nombreFichero =
        doc.getCodigoExterno() + "_sello(" + fechaSelladoTexto + ")";
      if(sel.getIdFirmante() != 0)
        nombreFichero += "_firmante(" + sel.getIdFirmante() +
                         ")_tipo(" + sel.getTipo() + ")";
      else nombreFichero += "_documento(" + doc.getCodigoExterno() + ")";

      // Set before the node is written, so if a later step throws, the stamp already carries the
      // new path.
      rutaFichero = rutaDirectorio + File.separator + nombreFichero;
      sel.setRutaFichero(rutaFichero);

      // The earlier stamp is read before anything is written; if it shared this path and version,
      // a later read would return the new bytes instead.
      if(!BitCadena.esCadenaVacia(sel.getRutaFicheroAnt()))
        sel.setEncodedAnt(leerDatosFichero(sel.getRutaFicheroAnt(),
                                           doc.getVersionJerarquiaFirmas()));

      // New nodes get mix:lockable, which JCR requires for locking; the restore methods unlock
      // such nodes before rewriting them.
      if(!rootNode.hasNode(rutaFichero))
      {
        fichero = rootNode.addNode(rutaFichero);
        fichero.addMixin("mix:lockable");
      }
      else fichero = rootNode.getNode(rutaFichero);

      // An existing property of the same name is removed and replaced, so storing twice at the
      // same path and version keeps only the last bytes.
      String propertyName = DATA_PROPERTY;
      if(doc.getVersionJerarquiaFirmas() != 0)
        propertyName = propertyName + "_v" + doc.getVersionJerarquiaFirmas();
      if(fichero.hasProperty(propertyName))
      {
        Property data = fichero.getProperty(propertyName);
        data.remove();
      }
      fichero.setProperty(propertyName, new ByteArrayInputStream(sel.getEncoded()));

      // Nothing above is persisted until this save; if an exception is thrown before it, the
      // changes stay pending in this session.
      session.save();
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }

    return sel;
  }

  /**
   * Walks the path one separator-delimited segment at a time, for example APP, FACT, then the two
   * date parts, adding each missing child and descending into it. Existing segments are reused.
   */
  private void addNode(Node padre, String ruta)
  throws RepositoryException
  {
    StringTokenizer stk = new StringTokenizer(ruta, File.separator);
    while(stk.hasMoreTokens())
    {
      String nameNodeAux = stk.nextToken();

      if(!padre.hasNode(nameNodeAux))
        padre.addNode(nameNodeAux);

      padre = padre.getNode(nameNodeAux);
    }    
  }

  public DocumentoData almacenarDocumento(DocumentoData doc)
  throws CustodiaException
  {
    String rutaDirectorio = "";
    String rutaFichero = "";
    Node fichero = null;

    try
    {
      rutaDirectorio = getRutaDirectorio(doc);
      if(!rootNode.hasNode(rutaDirectorio)) this.addNode(rootNode, rutaDirectorio);

      // Reads the bytes at the path the document held before this call, because setRutaFichero
      // replaces it only further down; restaurarDocumento later writes these bytes back.
      if(!BitCadena.esCadenaVacia(doc.getNombreAnterior()))
        doc.setBytesAnterior(leerDatosFichero
                             (doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));

      // Document nodes are named by codigoExterno alone, so a later store with the same code,
      // directory and version replaces the content.
      rutaFichero = rutaDirectorio + File.separator + doc.getCodigoExterno();
      if(!rootNode.hasNode(rutaFichero))
      {
        fichero = rootNode.addNode(rutaFichero);
        fichero.addMixin("mix:lockable");
      }
      else fichero = rootNode.getNode(rutaFichero);

      String propertyName = DATA_PROPERTY;
      if(doc.getVersionJerarquiaFirmas() != 0)
        propertyName = propertyName + "_v" + doc.getVersionJerarquiaFirmas();
      if(fichero.hasProperty(propertyName))
      {
        Property data = fichero.getProperty(propertyName);
        data.remove();
      }
      fichero.setProperty(propertyName, new ByteArrayInputStream(doc.getBytes()));
     
      doc.setRutaFichero(rutaFichero);
      session.save();
    }
    catch(RepositoryException rex)
    {
      rex.printStackTrace();
      throw(new CustodiaRepositoryException( rex, false));
    }

    return doc;
  }

  /**
   * Returns null, not an empty array, when the path is empty, the node is missing or the version's
   * property is absent; otherwise it returns the whole stream content.
   */
  public byte[] leerDatosFichero(String rutaFichero, int version)
  throws CustodiaException
  {
    byte[] datosFichero = null;
    try
    {
      Node fichero = null;
      if(!BitCadena.esCadenaVacia(rutaFichero) && rootNode.hasNode(rutaFichero))
        fichero = rootNode.getNode(rutaFichero);

      String propertyName = DATA_PROPERTY;
      // Version 0 reads data; version 2 reads data_v2.
      if(version != 0) propertyName = propertyName + "_v" + version;

      if(fichero != null && fichero.hasProperty(propertyName))
      {
        Property content = fichero.getProperty(propertyName);
        InputStream is = content.getStream();
        datosFichero = IOUtils.toByteArray(is);
        is.close();
      }
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }
    catch(IOException ioex)
    {
      throw(new CustodiaRepositoryException(ioex, false));
    }

    return datosFichero;
  }

  public boolean eliminarSello(SelloData sel, DocumentoData doc)
  throws CustodiaException
  {
    Node fichero = null;
    try
    {
      // The current bytes are kept in the stamp before the property is removed, and the stamp gets
      // null if there were none.
      sel.setEncoded(leerDatosFichero(sel.getRutaFichero(),
                                      doc.getVersionJerarquiaFirmas()));

      if(rootNode.hasNode(sel.getRutaFichero()))
      {
        fichero = rootNode.getNode(sel.getRutaFichero());
        String propertyName = DATA_PROPERTY;
        if(doc.getVersionJerarquiaFirmas() != 0)
          propertyName = propertyName + "_v" + doc.getVersionJerarquiaFirmas();
        if(fichero.hasProperty(propertyName))
        {
          Property property = fichero.getProperty(propertyName);
          property.remove();
        }
      }
      // Saves even when nothing was removed; the method returns true whenever no exception was
      // thrown.
      session.save();
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }
    return true;
  }

  public boolean eliminarDocumento(DocumentoData doc)
  throws CustodiaException
  {
    Node fichero = null;
    try
    {
      // The stored bytes are kept in the document before removal; only this version's property
      // goes, and the node stays.
      doc.setBytes(leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
      if(rootNode.hasNode(doc.getRutaFichero()))
      {
        fichero = rootNode.getNode(doc.getRutaFichero());
        String propertyName = DATA_PROPERTY;
        if(doc.getVersionJerarquiaFirmas() != 0)
          propertyName = propertyName + "_v" + doc.getVersionJerarquiaFirmas();
        if(fichero.hasProperty(propertyName))
        {
          Property property = fichero.getProperty(propertyName);
          property.remove();
        }
      }
      session.save();
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }
    return true;
  }

  /**
   * Removes this version's property from the node at the current path; the node and other
   * versions stay. When a previous stamp was
   * kept, it is then rewritten under rutaFicheroAnt. Returns false in every case.
   */
  public boolean restaurarSello(SelloData sel, DocumentoData doc)
  throws CustodiaException
  {
    Node fichero = null;
    boolean restaurado = false;
    try
    {
      String propertyName = DATA_PROPERTY;
      if(doc.getVersionJerarquiaFirmas() != 0) 
        propertyName = propertyName + "_v" +  doc.getVersionJerarquiaFirmas();
      if(rootNode.hasNode(sel.getRutaFichero()))
      {
        fichero = rootNode.getNode(sel.getRutaFichero());
        if(fichero.hasProperty(propertyName))
          fichero.getProperty(propertyName).remove();
      }

      // encodedAnt is set only when almacenarSello found an earlier stamp at rutaFicheroAnt.
      if(sel.getEncodedAnt() != null)
      {
        if(!rootNode.hasNode(sel.getRutaFicheroAnt()))
        {
          fichero = rootNode.addNode(sel.getRutaFicheroAnt());
          fichero.addMixin("mix:lockable");
        }
        else fichero = rootNode.getNode(sel.getRutaFicheroAnt());

        // Releases a lock held by this session before the property is replaced.
        if(fichero.holdsLock()) fichero.unlock();  

        if(fichero.hasProperty(propertyName))
        {
          Property data = fichero.getProperty(propertyName);
          data.remove();
        }
        fichero.setProperty(propertyName, new ByteArrayInputStream(sel.getEncodedAnt()));        
      }
      session.save();
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }
    return restaurado;
  }

  /**
   * Returns true only when a node existed at doc.getRutaFichero(); this version's property is
   * removed from it, and the node and other versions stay. The previous
   * bytes go to a path rebuilt from the directory and codigoExterno.
   */
  public boolean restaurarDocumento(DocumentoData doc)
  throws CustodiaException
  {
    Node fichero = null;
    boolean restaurado = false;
    try
    {
      String propertyName = DATA_PROPERTY;
      if(doc.getVersionJerarquiaFirmas() != 0)
        propertyName = propertyName + "_v" + doc.getVersionJerarquiaFirmas();
      if(rootNode.hasNode(doc.getRutaFichero()))
      {
        fichero = rootNode.getNode(doc.getRutaFichero());
        if(fichero.hasProperty(propertyName))
          fichero.getProperty(propertyName).remove();
        restaurado = true;
      }

      if(doc.getBytesAnterior() != null)
      {
        // The path is rebuilt from the document's current fields, which gives the same path
        // almacenarDocumento writes to.
        if(!rootNode.hasNode(this.getRutaDirectorio(doc)+File.separator+doc.getCodigoExterno()))
        {
          fichero = rootNode.addNode(this.getRutaDirectorio(doc)+File.separator+doc.getCodigoExterno());
          fichero.addMixin("mix:lockable");
        }
        else fichero = rootNode.getNode(this.getRutaDirectorio(doc)+File.separator+doc.getCodigoExterno());

        if(fichero.holdsLock()) fichero.unlock();  

        if(fichero.hasProperty(propertyName))
        {
          Property data = fichero.getProperty(propertyName);
          data.remove();
        }
        fichero.setProperty(propertyName, new ByteArrayInputStream(doc.getBytesAnterior()));
      }
      session.save();
    }
    catch(RepositoryException rex)
    {
      throw(new CustodiaRepositoryException(rex, false));
    }
    return restaurado;
  }

  /**
   * Joins application name, document type and the two date parts that BitFecha extracts, using
   * File.separator. For example, APP and FACT give APP/FACT/ followed by those parts. There is no
   * leading separator, so the result is relative to rootNode.
   */
  private String getRutaDirectorio(DocumentoData doc)
  {
    String rutaDirectorio = "";
    String fechaCreacionTexto =
             BitFecha.getFechaFormateadaEstandar(doc.getFechaCreacion());
    String anyoCreacion = BitFecha.getAno(fechaCreacionTexto);
    String mesCreacion = BitFecha.getMes(fechaCreacionTexto);

    rutaDirectorio += doc.getNombreAplicacion() + File.separator;
    rutaDirectorio += doc.getNombreTipoDocumento() + File.separator;
    rutaDirectorio += anyoCreacion + File.separator + mesCreacion;

    return rutaDirectorio;
  }
}
