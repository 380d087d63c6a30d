package es.bralera.signatura.mbean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Hace la parte del servidor JBoss para el cliente de custodia: crea el servidor de MBeans con
 * dominio por defecto "jboss" (el que encuentra MBeanServerLocator.locateJBoss), registra el servicio
 * ClienteCustodia con sus atributos y llama con cliente.ClienteCustodia a cada operaci&oacute;n,
 * escribiendo cada respuesta XML.
 *
 * <pre>
 * EjemploClienteCustodia &lt;urlServicioCustodia&gt; &lt;usuario&gt; &lt;password&gt; &lt;fichero&gt; &lt;codigoExterno&gt; &lt;codigoExternoTipoDocumento&gt;
 * </pre>
 */
public class EjemploClienteCustodia
{
	public static void main(String[] args) throws Exception
	{
		String nombreServicio = "ClienteCustodia";
		MBeanServer mbeanServer = MBeanServerFactory.createMBeanServer("jboss");
		ObjectName nombre = new ObjectName("es.bralera.signatura.custodia", "service", nombreServicio);
		mbeanServer.createMBean(ClienteCustodia.class.getName(), nombre);
		// Attribute names are the getter and setter names without get/set. With fewer than six
		// arguments the program stops with ArrayIndexOutOfBoundsException before any operation
		// runs.
		mbeanServer.setAttribute(nombre, new Attribute("UrlServicioCustodia", args[0]));
		mbeanServer.setAttribute(nombre, new Attribute("Usuario", args[1]));
		mbeanServer.setAttribute(nombre, new Attribute("Password", args[2]));

		File fichero = new File(args[3]);
		byte[] datos = Files.readAllBytes(fichero.toPath());
		String codigoExterno = args[4];
		String tipo = args[5];

		// The client receives only the service name, so it must equal the service key of the
		// ObjectName registered above.
		es.bralera.signatura.cliente.ClienteCustodia cliente = new es.bralera.signatura.cliente.ClienteCustodia(nombreServicio);
		// La reserva devuelve el hash de la reserva (o la respuesta XML de error)
		byte[] hash = cliente.reservarDocumento(codigoExterno);
		escribir("reservarDocumento", hash);
		escribir("reservarDocumento_v2", cliente.reservarDocumento_v2(codigoExterno));
		// Solo se consulta la reserva hecha: una reserva fallida no da hash
		String reserva = new String(hash, "UTF-8");
		// An empty response does not start with '<' either, so it is also sent as a hash.
		if (!reserva.startsWith("<"))
		{
			escribir("consultarReservaDocumento", cliente.consultarReservaDocumento(reserva));
		}

		// Each custody call gets a fresh stream over the file bytes, because the request builder
		// reads a stream from its position to the end.
		escribir("custodiarDocumento", cliente.custodiarDocumento(new ByteArrayInputStream(datos), fichero.getName(), codigoExterno, tipo));
		escribir("verificar", cliente.verificar(codigoExterno));
		escribir("obtenerInforme", cliente.obtenerInforme(codigoExterno));
		// La consulta devuelve el documento custodiado (o la respuesta XML de error)
		escribir("consultar", cliente.consultar(codigoExterno));
		escribir("purgar", cliente.purgar(codigoExterno));
		escribir("recuperar", cliente.recuperar(codigoExterno));
		escribir("eliminar", cliente.eliminar(codigoExterno));

		// Las custodias de documentos firmados, cada una con su propio codigo externo
		escribir("custodiarSMIME", cliente.custodiarSMIME(new ByteArrayInputStream(datos), fichero.getName(), codigoExterno + "-smime", tipo));
		escribir("custodiarPDFFirmado", cliente.custodiarPDFFirmado(new ByteArrayInputStream(datos), fichero.getName(), codigoExterno + "-pdf", tipo));
		escribir("custodiarDocumentoXAdES", cliente.custodiarDocumentoXAdES(new ByteArrayInputStream(datos), fichero.getName(), codigoExterno + "-xades", tipo));
	}

	private static void escribir(String operacion, byte[] respuesta) throws Exception
	{
		System.out.println(operacion + ": " + new String(respuesta, "UTF-8"));
	}
}
