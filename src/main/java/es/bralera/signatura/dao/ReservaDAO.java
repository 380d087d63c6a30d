package es.bralera.signatura.dao;

import es.bralera.signatura.data.ReservaData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.HashReserva;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>Title: ReservaDAO</p>
 * <p>Description: Clase DAO para los objetos ReservaData.</p>
 */

public final class ReservaDAO {

  /**
   * Singleton del DAO.
   */
  private static ReservaDAO dao = new ReservaDAO();

  /**
   * Constructor por defecto.
   */
  private ReservaDAO() {
  }

  /**
   * Devuelve el DAO.
   *
   * @return DAO
   */
  public static ReservaDAO getDAO() {
    // The single instance is created when the class loads and keeps no state between calls, so
    // every caller can share it.
    return dao;
  }

  /**
   * Inserta un objeto ReservaData en la base de datos.
   *
   * @param res Objeto de negocio
   * @return Identificador del objeto de negocio insertado.
   * @throws RemoteException si se produce un error.
   */
  public String insReserva(ReservaData res) throws RemoteException {
    // Passing null makes the overload open and close its own connection.
    return insReserva(null, res);
  }

  /**
   * Inserta un objeto ReservaData en la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param res Objeto de negocio
   * @return Identificador del objeto de negocio insertado.
   * @throws RemoteException si se produce un error.
   */
  protected String insReserva(Connection conPri, ReservaData res)
         throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("insert into SIG_RESERV (");
    qry.append("  RES_HASH, RES_CODAPL, RES_CODEXT ");
    qry.append(") values (");
    qry.append("  ?, ?, ? ");
    qry.append(")");

    try {
      // A connection from the caller is borrowed and never closed here, so the insert can join the
      // caller's transaction.
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      // Obtenemos el identificador
      res.setHash(HashReserva.genHash(res.getCodExt()));

      // Creo el PreparedStatement
      ps = con.prepareStatement(qry.toString());
      // By this point the hash has been generated from codExt and stored on res, replacing any
      // earlier hash. It is written as RES_HASH, which is the key that getReserva(String) and
      // delReserva look up, and it is the value returned.
      int psCounter = 1;
      ps.setString(psCounter++, res.getHash());
      ps.setInt(psCounter++, res.getCodApl());
      ps.setString(psCounter++, res.getCodExt());

      ps.executeUpdate();

      return res.getHash();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
      bex.addMessageParam("Reserva");
      // The hash reported here is the newly generated one, because it is set before the statement
      // runs.
      bex.addMessageParam(String.valueOf(res.getHash()));
      throw bex;
    }
    catch (Exception ex) {
      BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
      throw bex;
    }
    finally {
      // With a borrowed connection only the statement is closed, and a failed close is only
      // logged. Otherwise closeConnection releases both.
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

  /**
   * Obtiene el objeto ReservaData desde la base de datos.
   *
   * @param hash Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   * @return Objeto de negocio.
   */
  public ReservaData getReserva(String hash) throws RemoteException {
    return getReserva(null, hash);
  }

  /**
   * Obtiene el objeto ReservaData desde la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param hash Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   * @return Objeto de negocio.
   */
  protected ReservaData getReserva(Connection conPri, String hash)
      throws RemoteException {
  Connection con = null;
  PreparedStatement ps = null;
  ResultSet rs = null;

  // sql statement
  StringBuffer qry = new StringBuffer();
  ReservaData res = null;

  qry.append("select ");
  qry.append("  RES_HASH, RES_CODAPL, RES_CODEXT ");
  qry.append("from SIG_RESERV ");
  qry.append("where RES_HASH = ? ");

  try {
    if (conPri != null) {
      con = conPri;
    }
    else {
      con = BitEjb.getConnection();
    }

    ps = con.prepareStatement(qry.toString());
    int psCounter = 1;
    ps.setString(psCounter++, hash);

    rs = ps.executeQuery();
    // If no reservation has this hash, the method returns null.
    if (rs.next()) {
      res = new ReservaData();
      res.setHash(rs.getString("RES_HASH"));
      res.setCodApl(rs.getInt("RES_CODAPL"));
      res.setCodExt(rs.getString("RES_CODEXT"));
    }
  return res;
}
catch (BitException bex) {
  throw bex;
}
catch (SQLException sqle) {
  BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
  bex.addMessageParam("Reserva");
  // String.valueOf makes a null hash show as "null" in the message.
  bex.addMessageParam(String.valueOf(hash));
  throw bex;
}
catch (Exception ex) {
  BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
  throw bex;
}
finally {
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

  /**
   * Obtiene el objeto ReservaData desde la base de datos.
   *
   * @param idApl Identificador de aplicacion
   * @param codExt Identificador del objeto del negocio
   * @throws RemoteException si se produce un error.
   * @return Objeto de negocio.
   */
  public ReservaData getReserva(int idApl, String codExt)
      throws RemoteException {
    return getReserva(null, idApl, codExt);
  }

  /**
   * Obtiene el objeto ReservaData desde la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param idApl Identificador de aplicacion
   * @param codExt Identificador del objeto del negocio
   * @throws RemoteException si se produce un error.
   * @return Objeto de negocio.
   */
  protected ReservaData getReserva(Connection conPri, int idApl, String codExt)
        throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    ReservaData res = null;

    qry.append("select ");
    qry.append("  RES_HASH, RES_CODAPL, RES_CODEXT ");
    qry.append("from SIG_RESERV ");
    qry.append("where RES_CODAPL = ? and RES_CODEXT = ? ");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setInt(psCounter++, idApl);
      ps.setString(psCounter++, codExt);

      rs = ps.executeQuery();
      // If several rows share the application and external code, only the first one is read.
      if (rs.next()) {
        res = new ReservaData();
        res.setHash(rs.getString("RES_HASH"));
        res.setCodApl(rs.getInt("RES_CODAPL"));
        res.setCodExt(rs.getString("RES_CODEXT"));
      }
    return res;
  }
  catch (BitException bex) {
    throw bex;
  }
  catch (SQLException sqle) {
    BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
    bex.addMessageParam("Reserva");
    // For example, idApl 4 and codExt "A1" give the parameter "4, A1".
    bex.addMessageParam(idApl + ", " + codExt);
    throw bex;
  }
  catch (Exception ex) {
    BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    throw bex;
  }
  finally {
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

  /**
   * Borra el objeto ReservaData desde la base de datos.
   *
   * @param hash Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   */
  public void delReserva(String hash) throws RemoteException {
    delReserva(null, hash);
  }

  /**
   * Borra el objeto ReservaData desde la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param hash Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   */
  protected void delReserva(Connection conPri, String hash)
      throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("delete from SIG_RESERV ");
    qry.append("where RES_HASH = ? ");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setString(psCounter++, hash);

      // The update count is ignored, so a hash that matches no row is not reported.
      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
      bex.addMessageParam("Regla");
      bex.addMessageParam(String.valueOf(hash));
      throw bex;
    }
    catch (Exception ex) {
      BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
      throw bex;
    }
    finally {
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
