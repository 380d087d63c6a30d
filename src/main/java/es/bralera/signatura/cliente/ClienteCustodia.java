/*
 * Wraps a custody service that is registered as a JMX MBean in the JBoss MBean server. The
 * constructor looks the MBean up once by service name and keeps a typed proxy to it. Each public
 * method then checks that the proxy exists and forwards its arguments to the matching MBean
 * operation. Storing calls pass a document stream with its name and external codes, while the
 * query, reserve and removal calls pass only an external code or a hash.
 */
package es.bralera.signatura.cliente;

import es.bralera.signatura.mbean.ClienteCustodiaMBean;
import es.bralera.signatura.utils.BitLog;

import java.io.ByteArrayInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * Client for the custody service exposed as a JMX MBean in the JBoss MBean server, under domain
 * "es.bralera.signatura.custodia" with key service=<nombreServicio>. Every operation forwards its
 * arguments to the MBean proxy and returns the MBean's byte array as is.
 */
public class ClienteCustodia
{
  /**
   * Null until the constructor has built the proxy, and left null if the lookup fails; every
   * operation checks it before forwarding.
   */
  private ClienteCustodiaMBean custodiaMBean = null;
  /**
   * Assigned only after the proxy is created, so after a failed lookup the error message in each
   * operation carries no service name.
   */
  private String nombreServicio = "";

  /**
   * A failed lookup does not stop construction: the exception is caught and logged, and the
   * failure only shows up later, when an operation throws its "MBean not found" exception.
   */
  public ClienteCustodia(String nombreServicio)
  {
    try {
      MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
      // Builds the ObjectName from the fixed domain plus a single key property
      // service=nombreServicio, so the name must match the registered MBean exactly or
      // getObjectInstance throws.
      ObjectInstance obj = mbeanServer.getObjectInstance(new ObjectName("es.bralera.signatura.custodia", "service", nombreServicio));
      // The proxy implements ClienteCustodiaMBean, and each of its method calls is turned into an
      // MBean server invocation on the named MBean.
      this.custodiaMBean = (ClienteCustodiaMBean)MBeanProxy.get(ClienteCustodiaMBean.class, obj.getObjectName(), mbeanServer);

      this.nombreServicio = nombreServicio;
    } catch (Exception ex) {
      BitLog.error(ex.getMessage(), ex);
    }
  }

  public byte[] custodiarSMIME(ByteArrayInputStream fichero, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento) throws Exception
  {
    // Every operation repeats this guard, so a client built with a wrong service name fails on
    // each call rather than at construction.
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    // The MBean's byte array is returned exactly as the proxy hands it back.
    return this.custodiaMBean.custodiarDocumentoSMIME(fichero, nombreDocumento, codigoExterno, codigoExternoTipoDocumento);
  }

  public byte[] custodiarPDFFirmado(ByteArrayInputStream fichero, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
    throws Exception
  {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.custodiarPDFFirmado(fichero, nombreDocumento, codigoExterno, codigoExternoTipoDocumento);
  }

  public byte[] custodiarDocumento(ByteArrayInputStream fichero, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
    throws Exception
  {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.custodiarDocumento(fichero, nombreDocumento, codigoExterno, codigoExternoTipoDocumento);
  }

  public byte[] custodiarDocumentoXAdES(ByteArrayInputStream fichero, String nombreDocumento, String codigoExterno, String codigoExternoTipoDocumento)
    throws Exception
  {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.custodiarDocumentoXAdES(fichero, nombreDocumento, codigoExterno, codigoExternoTipoDocumento);
  }

  /**
   * This and the following operations identify an already stored document by its external code
   * alone.
   */
  public byte[] purgar(String codigoExterno)
    throws Exception
  {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.purgarDocumento(codigoExterno);
  }

  public byte[] recuperar(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.recuperarDocumento(codigoExterno);
  }

  public byte[] eliminar(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.eliminarDocumento(codigoExterno);
  }

  public byte[] verificar(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.verificarDocumento(codigoExterno);
  }

  public byte[] obtenerInforme(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.obtenerInformeDocumento(codigoExterno);
  }

  public byte[] consultar(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.consultarDocumento(codigoExterno);
  }

  public byte[] reservarDocumento(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.reservarDocumento(codigoExterno);
  }

  /**
   * Forwards to the MBean's separate reservarDocumento_v2 operation, which sits alongside
   * reservarDocumento.
   */
  public byte[] reservarDocumento_v2(String codigoExterno) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.reservarDocumento_v2(codigoExterno);
  }

  /**
   * Looks up a reservation by hash rather than by external code.
   */
  public byte[] consultarReservaDocumento(String hash) throws Exception {
    if (this.custodiaMBean == null) {
      throw new Exception(new StringBuffer().append("No se ha encontrado el MBEAN de custodia con el nombre ").append(this.nombreServicio).toString());
    }
    return this.custodiaMBean.consultarReservaDocumento(hash);
  }
}
