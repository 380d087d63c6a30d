package es.bralera.signatura.ejb;

import es.bralera.signatura.custodia.UnidadDisco;
import es.bralera.signatura.dao.CustodiaDAO;
import es.bralera.signatura.dao.DocumentoDAO;
import es.bralera.signatura.dao.FirmanteDAO;
import es.bralera.signatura.dao.JerarquiaFirmasDAO;
import es.bralera.signatura.dao.PoliticaCustodiaDAO;
import es.bralera.signatura.dao.ReservaDAO;
import es.bralera.signatura.dao.SelloDAO;
import es.bralera.signatura.data.CustodiaData;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.ReservaData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.data.ViewCustodiaData;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DocumentoNotFoundException;
import es.bralera.signatura.error.ReservaNotFoundException;
import es.bralera.signatura.error.UnknownException;
import es.bralera.signatura.resultado.ResultadoCustodia;
import es.bralera.signatura.resultado.ResultadoVerificacionJerarquiaFirmas;
import es.bralera.signatura.utils.BitLog;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean de la consulta an&oacute;nima de una custodia: el hash de la reserva del documento
 * (el que se entrega a la aplicaci&oacute;n al reservar) identifica su c&oacute;digo externo y su
 * aplicaci&oacute;n, y con ellos el documento, que se muestra en la versi&oacute;n de la
 * jerarqu&iacute;a de firmas de su &uacute;ltima custodia correcta.
 */
public class ConsultaAnonimaBean implements SessionBean
{
	private SessionContext _context = null;

	public void ejbCreate()
	{
	}

	public void setSessionContext(SessionContext context) throws EJBException
	{
		_context = context;
	}

	public void ejbRemove() throws EJBException
	{
	}

	public void ejbActivate() throws EJBException
	{
	}

	public void ejbPassivate() throws EJBException
	{
	}

	/**
	 * Obtiene los datos de la custodia del documento: reserva, documento, pol&iacute;tica,
	 * versi&oacute;n, firmantes por nivel, sellos y si la custodia y la jerarqu&iacute;a de
	 * firmas son v&aacute;lidas.
	 */
	public ViewCustodiaData consultarCustodiaPorHash(String hash)
	throws CustodiaException
	{
		// Built before the try, but it is only returned on success. On any exception the partly
		// filled object is dropped and the exception is thrown.
		ViewCustodiaData vcd = new ViewCustodiaData();
		try
		{
			ReservaData res = ReservaDAO.getDAO().getReserva(hash);
			DocumentoData doc = obtenerDocumento(res, hash);
			// Firmantes, sellos and the last custody are all read at this one version, so the view
			// describes a single hierarchy version.
			int version = doc.getVersionJerarquiaFirmas();

			vcd.setReserva(res);
			vcd.setDocumento(doc);
			vcd.setPolitica(PoliticaCustodiaDAO.getDAO().getPoliticaCusotidaDocumento(doc.getId()));
			vcd.setVersion(version);
			vcd.setFirmantes(FirmanteDAO.getDAO().getListadoFirmantesDocumentoJerarquia(doc.getId(), doc.getIdPoliticaCustodia(), version));
			vcd.setSellos(SelloDAO.getDAO().getListadoSellosDocumento(doc.getId(), version));

			// With no custody for this version, custodiaOK and both hierarchy flags keep their
			// ViewCustodiaData defaults.
			CustodiaData cus = CustodiaDAO.getDAO().getUltimaCustodiaDocumento(doc.getId(), version);
			if (cus != null)
			{
				ResultadoCustodia resultadoCustodia = cus.getResultadoCustodia();
				vcd.setCustodiaOK(resultadoCustodia.isCustodiado());
				ResultadoVerificacionJerarquiaFirmas resultadoJerarquia = resultadoCustodia.getResultadoVerificacionJerarquiaFirmas();
				// A null hierarchy result means the hierarchy was not checked. In that case
				// jerarquiaVerificada and jerarquiaValida are left at their defaults.
				if (resultadoJerarquia != null)
				{
					vcd.setJerarquiaVerificada(true);
					vcd.setJerarquiaValida(resultadoJerarquia.isValida());
				}
			}
			// When there is no custody, this logs the default custodiaOK value.
			BitLog.debug("ConsultaAnonimaBean: custodia del documento " + doc.getId() + " version " + version + " correcta: " + vcd.getCustodiaOK());
		}
		catch (CustodiaException cux)
		{
			// CustodiaException is rethrown as it is; any other exception is wrapped in
			// UnknownException.
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
		return vcd;
	}

	/**
	 * Obtiene el documento con su contenido (nulo si no est&aacute; en el repositorio).
	 */
	public DocumentoData consultarDocumentoPorURL(String hash)
	throws CustodiaException
	{
		DocumentoData doc = null;
		try
		{
			doc = obtenerDocumento(ReservaDAO.getDAO().getReserva(hash), hash);
			// The content is read for the custody version, the same version
			// consultarCustodiaPorHash shows for this hash.
			doc.setBytes(UnidadDisco.leerDatosFichero(doc.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
		}
		catch (CustodiaException cux)
		{
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
		return doc;
	}

	/**
	 * Obtiene uno de los sellos del documento con su contenido, o <i>null</i> si el documento no
	 * tiene un sello con ese identificador.
	 */
	public SelloData consultarSelloPorId(String hash, String id)
	throws CustodiaException
	{
		try
		{
			DocumentoData doc = obtenerDocumento(ReservaDAO.getDAO().getReserva(hash), hash);
			// A non-numeric id throws NumberFormatException, which reaches the caller as
			// UnknownException, not as null. Ids are compared as ints, so "007" and "7" select the
			// same stamp.
			int idSello = Integer.parseInt(id);
			// Only this document's stamps at this version are searched. An id belonging to another
			// document or version gives null.
			SelloListadoData listSel = SelloDAO.getDAO().getListadoSellosDocumento(doc.getId(), doc.getVersionJerarquiaFirmas());
			for (int i = 0; i < listSel.getNumeroFilas(); i++)
			{
				SelloData sel = (SelloData) listSel.getData(i);
				if (sel.getId() == idSello)
				{
					sel.setVersionJerarquiaFirmas(doc.getVersionJerarquiaFirmas());
					// The stamp content is read at the same version that was used to list the
					// stamps.
					sel.setEncoded(UnidadDisco.leerDatosFichero(sel.getRutaFichero(), doc.getVersionJerarquiaFirmas()));
					return sel;
				}
			}
			return null;
		}
		catch (CustodiaException cux)
		{
			throw cux;
		}
		catch (Exception ex)
		{
			throw new UnknownException(ex);
		}
	}

	/**
	 * Obtiene el documento de la reserva con la versi&oacute;n de la jerarqu&iacute;a de firmas
	 * de su &uacute;ltima custodia correcta (0 si no la tiene o no est&aacute; firmado).
	 */
	private DocumentoData obtenerDocumento(ReservaData res, String hash) throws Exception
	{
		// A missing reservation and a missing document raise different exceptions, and both
		// messages carry the hash.
		if (res == null)
		{
			throw new ReservaNotFoundException("No existe la reserva con hash " + hash);
		}
		// The lookup uses the external code together with the application, so the same code under
		// another application does not match.
		DocumentoData doc = DocumentoDAO.getDAO().getDocumentoByCodigoExterno(res.getCodExt(), res.getCodApl());
		if (doc == null)
		{
			throw new DocumentoNotFoundException("No se encuentra el documento con codigo " + res.getCodExt() + " de la reserva " + hash);
		}
		// This overwrites whatever version the DAO loaded, so all callers work on the custody
		// version.
		doc.setVersionJerarquiaFirmas(JerarquiaFirmasDAO.getDAO().getVersionJerarquiaFirmasCustodiaDocumento(doc.getId()));
		return doc;
	}
}
