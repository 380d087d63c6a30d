package es.bralera.signatura.ejb;

import es.bralera.signatura.dao.CertificadoRaizDAO;
import es.bralera.signatura.dao.MetodoValidacionDAO;
import es.bralera.signatura.data.CertificadoRaizData;
import es.bralera.signatura.data.CertificadoRaizListadoData;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionListadoData;
import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.data.UsoListadoData;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean de la gesti&oacute;n de la validaci&oacute;n: certificados ra&iacute;z y sus
 * m&eacute;todos de validaci&oacute;n, con los usos (entorno y prop&oacute;sito) y las prioridades
 * de cada m&eacute;todo.
 */
public class GestionBean implements SessionBean
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set by the container; error() needs it to mark the rollback.
	 */
	SessionContext ctx = null;

	public void setSessionContext(SessionContext ctx)
	{
		this.ctx = ctx;
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
		throws EJBException
	{
	}

	public void ejbActivate()
		throws EJBException
	{
	}

	public void ejbPassivate()
		throws EJBException
	{
	}

	//CERTIFICADO RAIZ

	public Integer insCertificadoRaiz(CertificadoRaizData certificadoRaiz) throws RemoteException
	{
		try
		{
			return CertificadoRaizDAO.getDAO().insCertificadoRaiz(certificadoRaiz);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	public void setCertificadoRaiz(CertificadoRaizData certificadoRaiz) throws RemoteException
	{
		try
		{
			CertificadoRaizDAO.getDAO().setCertificadoRaiz(certificadoRaiz);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	public void delCertificadoRaiz(Integer idCertificado) throws RemoteException
	{
		try
		{
			CertificadoRaizDAO.getDAO().delCertificadoRaiz(idCertificado);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	public CertificadoRaizData getCertificadoRaiz(Integer idCertificado) throws RemoteException
	{
		try
		{
			return CertificadoRaizDAO.getDAO().getCertificadoRaiz(idCertificado);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	public CertificadoRaizData getCertificadoRaiz(String nombreCa) throws RemoteException
	{
		try
		{
			return CertificadoRaizDAO.getDAO().getCertificadoRaiz(nombreCa);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	public CertificadoRaizListadoData getListaCertificadoRaiz() throws RemoteException
	{
		try
		{
			return CertificadoRaizDAO.getDAO().getListaCertificadoRaiz();
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	//METODOS DE VALIDACION

	/**
	 * Da de alta el m&eacute;todo y lo asigna al certificado para los usos de su entorno y
	 * prop&oacute;sito (vac&iacute;os: todos), sin prioridad.
	 */
	public Integer insMetodoValidacion(MetodoValidacionData metodo, Integer idCertificado) throws RemoteException
	{
		try
		{
			MetodoValidacionDAO metodoValidacionDAO = MetodoValidacionDAO.getDAO();
			// The insert goes first because its id is needed to assign the uses; if the assignment
			// fails, error() rolls the insert back as well.
			Integer idMetodo = metodoValidacionDAO.insMetodoValidacion(metodo);
			UsoListadoData listUsos = metodoValidacionDAO.getListadoUsos(metodo.getIdEntorno(), metodo.getIdProposito());
			metodoValidacionDAO.assMetodoCertificadoUsos(listUsos, idMetodo, idCertificado);
			// Zero uses means the method is stored but assigned to no use of the certificate.
			BitLog.debug("GestionBean: metodo " + idMetodo + " asignado al certificado " + idCertificado + " en " + listUsos.getNumeroFilas() + " usos");
			return idMetodo;
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	/**
	 * Modifica el m&eacute;todo. Salvo que se pidan mantener los usos, se vuelve a asignar al
	 * certificado para los usos de su entorno y prop&oacute;sito, sin prioridad.
	 */
	public void setMetodoValidacion(MetodoValidacionData metodo, Integer idCertificado) throws RemoteException
	{
		try
		{
			MetodoValidacionDAO metodoValidacionDAO = MetodoValidacionDAO.getDAO();
			metodoValidacionDAO.setMetodoValidacion(metodo);
			// With mantenerUsos set only the method row changes, and its uses and priorities stay.
			if (!metodo.isMantenerUsos())
			{
				// Old assignments are deleted first, so no use of a previous environment or
				// purpose survives; their priorities are lost.
				metodoValidacionDAO.delMetodoUsos(metodo.getId());
				UsoListadoData listUsos = metodoValidacionDAO.getListadoUsos(metodo.getIdEntorno(), metodo.getIdProposito());
				metodoValidacionDAO.assMetodoCertificadoUsos(listUsos, metodo.getId(), idCertificado);
			}
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	/**
	 * Devuelve el m&eacute;todo con el entorno y el prop&oacute;sito de sus usos, o <i>null</i>.
	 */
	public MetodoValidacionData getMetodoValidacion(Integer idMetodo) throws RemoteException
	{
		try
		{
			MetodoValidacionDAO metodoValidacionDAO = MetodoValidacionDAO.getDAO();
			MetodoValidacionData metodo = metodoValidacionDAO.getMetodoValidacion(idMetodo);
			if (metodo != null)
			{
				// Uses are loaded only for an existing method.
				metodo.buildUso(metodoValidacionDAO.getListadoUsosMetodo(idMetodo));
			}
			return metodo;
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	/**
	 * Activa el m&eacute;todo si est&aacute; desactivado y lo desactiva si est&aacute; activo.
	 */
	public void toggleMetodoValidacion(Integer idMetodo, Integer idCertificado) throws RemoteException
	{
		try
		{
			MetodoValidacionDAO metodoValidacionDAO = MetodoValidacionDAO.getDAO();
			// A missing method throws NullPointerException here, which reaches the caller as
			// BIT-UNK000.
			if (metodoValidacionDAO.getMetodoValidacion(idMetodo).isActivo())
			{
				metodoValidacionDAO.desMetodoValidacion(idMetodo);
			}
			else
			{
				metodoValidacionDAO.actMetodoValidacion(idMetodo);
			}
			// The state is read and changed by method id alone; idCertificado appears only in this
			// log line.
			BitLog.debug("GestionBean: cambiado el estado del metodo " + idMetodo + " del certificado " + idCertificado);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	//METODOS DE USO

	public MetodoUsoListadoData getListaMetodoUso(Integer idCertificado, boolean soloActivos) throws RemoteException
	{
		try
		{
			return MetodoValidacionDAO.getDAO().getListadoMetodoUsoCertificado(idCertificado, soloActivos);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	/**
	 * Guarda los valores de prioridad de las asignaciones m&eacute;todo-uso del certificado.
	 */
	public void setPrioridadesMetodoUso(MetodoUsoListadoData listaMetodoUso, Integer idCertificado) throws RemoteException
	{
		try
		{
			// Only the list goes to the DAO, so the assignments to update come from its rows.
			MetodoValidacionDAO.getDAO().setListadoMetodosUso(listaMetodoUso);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	public MetodoValidacionListadoData getListaMetodosUso(Integer idCertificado, UsoData uso) throws RemoteException
	{
		try
		{
			return MetodoValidacionDAO.getDAO().getListadoMetodosCertificadoRaiz(uso, idCertificado);
		}
		catch (Exception ex)
		{
			throw error(ex);
		}
	}

	/**
	 * Anota el error, marca la transacci&oacute;n para deshacerla y devuelve la BitException que
	 * se lanza (BIT-UNK000 si el error no lo era).
	 */
	private BitException error(Exception ex)
	{
		BitException bex = null;
		if (ex instanceof BitException)
		{
			BitLog.fatal("Se ha producido una BitException: " + ex.getMessage());
			bex = (BitException) ex;
		}
		else
		{
			BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
			BitLog.fatal(ex.getStackTrace());
			// Any other exception is wrapped with code BIT-UNK000 and its toString as message,
			// keeping it as cause.
			bex = new BitException("BIT-UNK000", ex, ex.toString());
		}
		// Marked on every failure, reads included, so all DAO work done earlier in the same call
		// is undone.
		ctx.setRollbackOnly();
		return bex;
	}
}
