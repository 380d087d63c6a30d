/*
 * Unit tests, run with no server, for three utilities: BitFecha date building, formatting and
 * truncation; Base64 encoding with and without line breaks; and BitException's substitution of
 * message parameters. Each test is independent and checks round trips or exact strings.
 */
package es.bralera.signatura.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;

import org.junit.Test;

/**
 * Reglas de fechas, Base64 y mensajes de error en las que se apoyan las tareas programadas, el
 * repositorio de custodia, los filtros de los listados y el validador.
 */
public class UtilidadesBaseTest {

	@Test
	public void creaFechaConLaHoraConfiguradaDeLasTareas() throws Exception {
		// CustodiaContextListener: dia/mes/anyo actuales mas la hora de SIG_CONFIG
		String hoy = BitFecha.getDiaActual() + "/" + BitFecha.getMesActual() + "/" + BitFecha.getAnyoActual();
		// Builds today's date at 02:00. Only the year, the day of the year, the hour and the
		// minute are compared.
		Timestamp ts = BitFecha.creaFecha(hoy, "02:00");
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(ts.getTime());
		GregorianCalendar ahora = new GregorianCalendar();
		assertEquals(ahora.get(Calendar.YEAR), gc.get(Calendar.YEAR));
		assertEquals(ahora.get(Calendar.DAY_OF_YEAR), gc.get(Calendar.DAY_OF_YEAR));
		assertEquals(2, gc.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, gc.get(Calendar.MINUTE));

		assertEquals("23:15:30", BitFecha.getHoraFormateadaEstandar(BitFecha.creaFecha("31/12/2023", "23:15:30")));
		// Hour 25, null and an empty string must each raise ParseException.
		for (String hora : new String[] { "25:00", null, "" }) {
			try {
				BitFecha.creaFecha(hoy, hora);
				// fail throws an AssertionError, which the ParseException catch does not swallow,
				// so accepting an invalid time fails the test.
				fail("hora no valida aceptada: " + hora);
			} catch (ParseException esperada) {
			}
		}
	}

	@Test
	public void fechaEstandarIdaYVueltaYPartesParaLaRutaDelRepositorio() throws Exception {
		Timestamp ts = BitFecha.creaFecha("05/03/2024", "09:07");
		String texto = BitFecha.getFechaFormateadaEstandar(ts);
		assertEquals("05/03/2024", texto);
		assertEquals("09:07:00", BitFecha.getHoraFormateadaEstandar(ts));
		// Rebuilding the date from its own formatted date and time gives an equal Timestamp.
		assertEquals(ts, BitFecha.creaFecha(texto, BitFecha.getHoraFormateadaEstandar(ts)));
		// UnidadDisco compone aaaammdd con las partes del texto
		assertEquals("20240305", BitFecha.getAno(texto) + BitFecha.getMes(texto) + BitFecha.getDia(texto));
	}

	@Test
	public void truncarFechaDaLosLimitesDeLosFiltrosPorDia() throws Exception {
		Timestamp ts = BitFecha.creaFecha("31/12/2023", "23:59:59");
		// Truncation keeps the day and drops the time of day.
		assertEquals(BitFecha.creaFecha("31/12/2023", "00:00"), BitFecha.truncarFecha(ts));
		// The extra argument adds days after truncating: 31/12/2023 23:59:59 becomes 01/01/2024
		// 00:00, across the year boundary.
		assertEquals(BitFecha.creaFecha("01/01/2024", "00:00"), BitFecha.truncarFecha(ts, 1));
	}

	@Test
	public void base64IdaYVueltaConYSinSaltosDeLinea() {
		byte[] datos = new byte[500];
		// The fixed seed makes the 500 bytes the same on every run.
		new Random(7).nextBytes(datos);

		String conSaltos = Base64.encodeBytes(datos);
		String[] lineas = conSaltos.split("\n");
		// 500 bytes encode to 668 characters (167 groups of 4), so lines of at most 76 characters
		// give 9 lines.
		assertTrue(lineas.length > 1);
		for (int i = 0; i < lineas.length; i++) {
			assertTrue(lineas[i].length() <= 76);
		}
		assertArrayEquals(datos, Base64.decode(conSaltos));

		String unaLinea = Base64.encodeBytes(datos, 8);
		assertFalse(unaLinea.contains("\n"));
		// With the option, the result equals the broken output with its newlines removed, so the
		// two encodings differ only in line breaks.
		assertEquals(conSaltos.replace("\n", ""), unaLinea);
		assertArrayEquals(datos, Base64.decode(unaLinea));
	}

	@Test
	public void mensajeDeErrorConParametros() throws Exception {
		BitException bex = new BitException("BIT-BDA003", new Exception("sql"), "select");
		Hashtable mensajes = new Hashtable();
		mensajes.put("es", "# no encontrado en #");
		bex.setMessages(mensajes);
		bex.addMessageParam("Documento");
		// The template has two '#' placeholders; while only one parameter is set, the message
		// comes back unfilled.
		assertEquals("# no encontrado en #", bex.getMensajeError("es"));
		bex.addMessageParam("SIG_DOCUME");
		// Once two parameters are set, they replace the placeholders in the order they were added.
		assertEquals("Documento no encontrado en SIG_DOCUME", bex.getMensajeError("es"));

		// A parameter holding the wildcard is inserted as it is.
		bex = new BitException("BIT-BDA003", new Exception("sql"), "select");
		bex.setMessages(mensajes);
		// This parameter's own '#' is not taken as a placeholder for the next parameter.
		bex.addMessageParam("Doc#1");
		bex.addMessageParam("SIG_DOCUME");
		assertEquals("Doc#1 no encontrado en SIG_DOCUME", bex.getMensajeError("es"));
	}
}
