package es.bralera.signatura.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Utilidades de fechas. El formato estandar de fecha es dd/MM/yyyy y el de hora HH:mm:ss.
 */
public class BitFecha {
	/** Formato estandar de fecha. */
	public static final String FORMATO_FECHA = "dd/MM/yyyy";

	/** Formato estandar de hora. */
	public static final String FORMATO_HORA = "HH:mm:ss";

	/**
	 * Devuelve la fecha y hora actuales.
	 */
	public static Timestamp getFechaCompletaActual() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Devuelve la fecha y hora actuales como texto dd/MM/yyyy HH:mm:ss.
	 */
	public static String getFechaActualString() {
		// One timestamp is used for both parts, so the date and time cannot come from different
		// sides of midnight.
		Timestamp ahora = getFechaCompletaActual();
		return getFechaFormateadaEstandar(ahora) + " " + getHoraFormateadaEstandar(ahora);
	}

	/**
	 * Devuelve la fecha en formato dd/MM/yyyy, o la cadena vacia si es null.
	 */
	public static String getFechaFormateadaEstandar(Timestamp fecha) {
		return formatea(fecha, FORMATO_FECHA);
	}

	/**
	 * Devuelve la hora de la fecha en formato HH:mm:ss, o la cadena vacia si es null.
	 */
	public static String getHoraFormateadaEstandar(Timestamp fecha) {
		return formatea(fecha, FORMATO_HORA);
	}

	/**
	 * Devuelve el inicio (00:00:00.000) del dia de la fecha.
	 */
	public static Timestamp truncarFecha(Timestamp fecha) {
		return truncarFecha(fecha, 0);
	}

	/**
	 * Devuelve el inicio (00:00:00.000) del dia que esta el numero de dias indicado despues de
	 * la fecha; con 1, el inicio del dia siguiente.
	 */
	public static Timestamp truncarFecha(Timestamp fecha, int dias) {
		// The calendar uses the default time zone, so the result is local midnight. A null fecha
		// throws NullPointerException.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(fecha.getTime());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		// Days are added after truncation and as calendar days. Across a daylight saving change
		// the result is still midnight, 23 or 25 hours away; with -1 it is the start of the
		// previous day.
		gc.add(Calendar.DAY_OF_MONTH, dias);
		return new Timestamp(gc.getTimeInMillis());
	}

	/**
	 * Crea una fecha a partir del dia en formato dd/MM/yyyy y la hora en formato HH:mm o
	 * HH:mm:ss.
	 *
	 * @param fecha dia, por ejemplo 05/03/2024
	 * @param hora hora, por ejemplo 02:00
	 * @return la fecha creada
	 * @throws ParseException si la fecha o la hora no tienen el formato indicado
	 */
	public static Timestamp creaFecha(String fecha, String hora) throws ParseException {
		// A time longer than five characters is read with seconds: "02:00:30" uses HH:mm:ss,
		// "02:00" uses HH:mm. A null time gives HH:mm, and the text "... null" fails to parse.
		String formato = FORMATO_FECHA + " " + (((hora != null) && (hora.length() > 5)) ? FORMATO_HORA : "HH:mm");
		// A new SimpleDateFormat is made on each call because one instance must not be shared
		// between threads.
		SimpleDateFormat sdf = new SimpleDateFormat(formato);
		// With strict parsing "31/02/2024" is rejected instead of rolling over into March.
		sdf.setLenient(false);
		return new Timestamp(sdf.parse(fecha + " " + hora).getTime());
	}

	/**
	 * Devuelve el dia actual con dos digitos (dd).
	 */
	public static String getDiaActual() {
		return getDia(getFechaFormateadaEstandar(getFechaCompletaActual()));
	}

	/**
	 * Devuelve el mes actual con dos digitos (MM).
	 */
	public static String getMesActual() {
		return getMes(getFechaFormateadaEstandar(getFechaCompletaActual()));
	}

	/**
	 * Devuelve el año actual con cuatro digitos (yyyy).
	 */
	public static String getAnyoActual() {
		return getAno(getFechaFormateadaEstandar(getFechaCompletaActual()));
	}

	/**
	 * Devuelve el dia (dd) de una fecha en formato dd/MM/yyyy.
	 */
	public static String getDia(String fecha) {
		return fecha.substring(0, 2);
	}

	/**
	 * Devuelve el mes (MM) de una fecha en formato dd/MM/yyyy.
	 */
	public static String getMes(String fecha) {
		return fecha.substring(3, 5);
	}

	/**
	 * Devuelve el año (yyyy) de una fecha en formato dd/MM/yyyy.
	 */
	public static String getAno(String fecha) {
		return fecha.substring(6, 10);
	}

	private static String formatea(Date fecha, String formato) {
		if (fecha == null) {
			return BitCadena.CADENA_VACIA;
		}
		// Formatting uses the default time zone and drops the Timestamp's nanoseconds.
		return new SimpleDateFormat(formato).format(fecha);
	}
}
