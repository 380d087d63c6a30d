package es.bralera.signatura.dao;

import es.bralera.signatura.data.ResultadoReglaData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>Title: ResultadoReglaDAO</p>
 * <p>Description: Clase DAO para los objetos ResultadoReglaData.</p>
 */

public final class ResultadoReglaDAO {

  /**
   * Sigleton del DAO.
   */
  private static ResultadoReglaDAO dao = new ResultadoReglaDAO();

  /**
   * Constructor por defecto.
   */
  private ResultadoReglaDAO() {
  }

  /**
   * Devuelve el DAO.
   *
   * @return DAO
   */
  public static ResultadoReglaDAO getDAO() {
    // The single instance is created when the class loads and keeps no state, so it can be shared.
    return dao;
  }

  /**
   * Inserta un objeto resultadoReglaData en la base de datos.
   *
   * @param rre Objeto de negocio
   * @throws RemoteException si se produce un error.
   */
  public void insResultadoRegla(ResultadoReglaData rre)
        throws RemoteException {
      // Passing null makes the overload open and close its own connection.
      insResultadoRegla(null, rre);
  }

  /**
   * Inserta un objeto ResultadoReglaData.
   *
   * @param conPri Conexion con la base de datos
   * @param rre Objeto de negocio
   * @throws RemoteException si se produce un error
   */
  protected void insResultadoRegla(Connection conPri,
                                   ResultadoReglaData rre)
      throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("insert into SIG_RESREG (");
    qry.append("  RRE_CODCUS, RRE_CODREG, RRE_CUMPLE, RRE_CODFIR ");
    qry.append(") values (");
    qry.append("  ?, ?, ?, ? ");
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
      ps.setInt(psCounter++, rre.getIdCustodia());
      // Both the rule id and RRE_CODFIR are read from the linked rule, so the stored signature is
      // always the rule's own idFirma. A null regla ends as BIT-UNK000 with no row written.
      ps.setInt(psCounter++, rre.getRegla().getId());
      // The flag is stored as "S" for true and "N" for false.
      ps.setString(psCounter++, rre.isCumple() ? "S" : "N");
      ps.setInt(psCounter++, rre.getRegla().getIdFirma());

      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
      bex.addMessageParam("ResultadoRegla");
      throw bex;
    }
    catch (Exception ex) {
      BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
      throw bex;
    }
    finally {
      // A borrowed connection is left open for the caller, and only the statement is closed. A
      // failed close is only logged.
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
