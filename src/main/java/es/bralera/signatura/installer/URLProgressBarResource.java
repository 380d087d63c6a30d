package es.bralera.signatura.installer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ProgressMonitorInputStream;

/**
 * Recurso descargado de una URL. Mientras se lee puede mostrar una barra de progreso.
 */
public class URLProgressBarResource extends FilterInputStream {

	/**
	 * Abre la descarga del recurso.
	 * @param url Dirección del recurso
	 * @param showProgress Indica si se muestra la barra de progreso de la descarga
	 */
	public URLProgressBarResource( URL url, boolean showProgress) throws IOException {
		// Opening happens in a static helper because the call to the superclass constructor must
		// be the first statement.
		super( abrir( url, showProgress));
	}

	private static InputStream abrir( URL url, boolean showProgress) throws IOException {
		if( Install.isLogEnabled())
			Install.log( "Descargando " + url);
		URLConnection conexion = url.openConnection();
		InputStream is = conexion.getInputStream();
		if( !showProgress) {
			return is;
		}
		ProgressMonitorInputStream progreso = new ProgressMonitorInputStream( null, "Descargando " + url, is);
		// An unknown length is reported as -1; only a positive length sets the monitor's maximum.
		if( conexion.getContentLength() > 0) {
			progreso.getProgressMonitor().setMaximum( conexion.getContentLength());
		}
		return progreso;
	}
}
