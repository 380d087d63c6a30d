package es.bralera.signatura.dao;

import es.bralera.signatura.data.ResultadoFirmaData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>Title: ResultadoFirmaDAO</p>
 * <p>Description: Clase DAO para los objetos ResultadoFirmaData.</p>
 */

public final class ResultadoFirmaDAO {

  /**
   * Sigleton del DAO.
   */
  private static ResultadoFirmaDAO dao = new ResultadoFirmaDAO();

  /**
   * Constructor por defecto.
   */
  private ResultadoFirmaDAO() {
  }

  /**
   * Devuelve el DAO.
   *
   * @return DAO
   */
  public static ResultadoFirmaDAO getDAO() {
    // The single instance is created when the class loads and keeps no state, so it can be shared.
    return dao;
  }

  /**
   * Inserta un objeto resultadoFirmaData en la base de datos.
   *
   * @param rfi Objeto de negocio
   * @throws RemoteException si se produce un error.
   */
  public void insResultadoFirma(ResultadoFirmaData rfi)
        throws RemoteException {
      // Passing null makes the overload open and close its own connection.
      insResultadoFirma(null, rfi);
  }

  /**
   * Inserta un objeto ResultadoFirmaData.
   *
   * @param conPri Conexion con la base de datos
   * @param rfi Objeto de negocio
   * @throws RemoteException si se produce un error
   */
  protected void insResultadoFirma(Connection conPri,
                                   ResultadoFirmaData rfi)
      throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("insert into SIG_RESFIR (");
    qry.append("  RFI_CODCUS, RFI_CODFIR, RFI_CUMPLE ");
    qry.append(") values (");
    qry.append("  ?, ?, ? ");
    qry.append(")");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      // Creo el PreparedStatement
      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setInt(psCounter++, rfi.getIdCustodia());
      // The signature id comes from the linked firma object. A null firma throws
      // NullPointerException, which ends as BIT-UNK000 with no row written.
      ps.setInt(psCounter++, rfi.getFirma().getId());
      // The flag is stored as "S" for true and "N" for false.
      ps.setString(psCounter++, rfi.isCumple() ? "S" : "N");

      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
      // Unlike the other inserts, this message carries only the entity name and no id.
      bex.addMessageParam("ResultadoFirma");
      throw bex;
    }
    catch (Exception ex) {
      BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
      throw bex;
    }
    finally {
      // A borrowed connection is left open for the caller, and only the statement is closed.
      if (conPri != null) {
        if (ps != null) {
          try {
            ps.close();
          }
          catch (Exception e) {
            BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
          }
        }
      }
      else {
        BitEjb.closeConnection(con, ps);
      }
    }
  }
}
