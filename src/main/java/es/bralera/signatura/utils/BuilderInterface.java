/*
 * Declares getNivelesFirma, which returns an int, and two generation steps, generarSelloCustodia
 * and generarSellosArchivado, which may fail with CustodiaException.
 */
package es.bralera.signatura.utils;

import es.bralera.signatura.error.CustodiaException;

public interface BuilderInterface {
	public int getNivelesFirma();
	public void generarSelloCustodia() throws CustodiaException;
	public void generarSellosArchivado() throws CustodiaException;
}
