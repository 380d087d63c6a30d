package es.bralera.signatura.dao;

import es.bralera.signatura.data.CampoData;
import es.bralera.signatura.data.ReglaData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>Title: ReglaDAO</p>
 * <p>Description: Clase DAO para los objetos ReglaData.</p>
 */

public final class ReglaDAO {

  /**
   * Sigleton del DAO.
   */
  private static ReglaDAO dao = new ReglaDAO();

  /**
   * Constructor por defecto.
   */
  private ReglaDAO() {
  }

  /**
   * Devuelve el DAO.
   *
   * @return DAO
   */
  public static ReglaDAO getDAO() {
    // The single instance is created when the class loads and keeps no state between calls, so
    // every caller can share it.
    return dao;
  }

  /**
   * Inserta un objeto ReglaData en la base de datos.
   *
   * @param reg Objeto de negocio
   * @return Identificador del objeto de negocio insertado.
   * @throws RemoteException si se produce un error.
   */
  public int insRegla(ReglaData reg) throws RemoteException {
    // Passing null makes the overload open its own connection and close it before returning, so
    // the insert runs on its own rather than inside a caller's transaction.
    return insRegla(null, reg);
  }

  /**
   * Inserta un objeto ReglaData en la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param reg Objeto de negocio
   * @return Identificador del objeto de negocio insertado.
   * @throws RemoteException si se produce un error.
   */
  protected int insRegla(Connection conPri, ReglaData reg)
        throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("insert into SIG_REGLA (");
    qry.append("  REG_CODIGO, REG_CODFIR, REG_NOMCAM, " +
               "REG_OIDCAM, REG_NOMUBI, REG_OIDUBI, REG_VALOR ");
    qry.append(") values (");
    qry.append("  ?, ?, ?, ?, ?, ?, ? ");
    qry.append(")");

    try {
      // A connection from the caller is borrowed, not owned. It is never closed here, so several
      // DAO calls can share one transaction on it.
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      // Obtenemos el identificador
      reg.setId(Integer.parseInt(BitEjb.getSecuencia(con, "SIG_SEQREG")));

      // Creo el PreparedStatement
      ps = con.prepareStatement(qry.toString());
      // By this point reg already holds a new id taken from the SIG_SEQREG sequence. Because the
      // id is set before the insert runs, reg keeps it even when the insert fails, and the error
      // message reports it. A sequence value that does not parse as an int ends as BIT-UNK000.
      int psCounter = 1;
      // The binding order must follow the column list: REG_CODIGO, REG_CODFIR, the field name and
      // oid, the location name and oid, then REG_VALOR.
      ps.setInt(psCounter++, reg.getId());
      ps.setInt(psCounter++, reg.getIdFirma());
      // A null campo or ubicacion throws NullPointerException here, before any row is written, and
      // the generic catch turns it into BIT-UNK000.
      ps.setString(psCounter++, reg.getCampo().getNombre());
      ps.setString(psCounter++, reg.getCampo().getOid());
      ps.setString(psCounter++, reg.getCampo().getUbicacion().getNombre());
      ps.setString(psCounter++, reg.getCampo().getUbicacion().getOid());
      ps.setString(psCounter++, reg.getValor());

      ps.executeUpdate();

      return reg.getId();
    }
    catch (BitException bex) {
      // BitException is rethrown as it is, so the generic catch below does not wrap it again as
      // BIT-UNK000.
      throw bex;
    }
    catch (SQLException sqle) {
      // Database errors carry the entity name and the rule id as message parameters.
      BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
      bex.addMessageParam("Regla");
      bex.addMessageParam(String.valueOf(reg.getId()));
      throw bex;
    }
    catch (Exception ex) {
      BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
      throw bex;
    }
    finally {
      // With a borrowed connection only the statement is closed. A failure to close is only
      // logged, so it cannot replace the returned value or the original exception. Otherwise
      // closeConnection releases both the connection and the statement.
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
   * Almacena un objeto ReglaData en la base de datos.
   *
   * @param reg Objeto de negocio a almacenar
   * @throws RemoteException si se produce un error.
   */
  public void setRegla(ReglaData reg) throws RemoteException {
    setRegla(null, reg);
  }

  /**
   * Almacena un objeto ReglaData en la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param reg Objeto de negocio a almacenar
   * @throws RemoteException si se produce un error.
   */
  protected void setRegla(Connection conPri, ReglaData reg)
      throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("update SIG_REGLA set ");
    qry.append("  REG_CODFIR = ?, REG_NOMCAM = ?, " +
               "REG_OIDCAM = ?, REG_NOMUBI = ?, REG_OIDUBI = ?, REG_VALOR  = ? ");
    qry.append("where REG_CODIGO = ? ");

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
      // REG_CODIGO is bound last because it belongs to the where clause. The other six values
      // follow the order of the set list.
      ps.setInt(psCounter++, reg.getIdFirma());
      ps.setString(psCounter++, reg.getCampo().getNombre());
      ps.setString(psCounter++, reg.getCampo().getOid());
      ps.setString(psCounter++, reg.getCampo().getUbicacion().getNombre());
      ps.setString(psCounter++, reg.getCampo().getUbicacion().getOid());
      ps.setString(psCounter++, reg.getValor());
      ps.setInt(psCounter++, reg.getId());

      // The update count is ignored, so an id that matches no row is not reported.
      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
      bex.addMessageParam("Regla");
      bex.addMessageParam(String.valueOf(reg.getId()));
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
   * Obtiene el objeto ReglaData desde la base de datos.
   *
   * @param id Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   * @return Objeto de negocio.
   */
  public ReglaData getRegla(int id) throws RemoteException {
    return getRegla(null, id);
  }

  /**
   * Obtiene el objeto ReglaData desde la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param id Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   * @return Objeto de negocio.
   */
  protected ReglaData getRegla(Connection conPri, int id)
        throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    ReglaData reg = null;

    qry.append("select ");
    qry.append("  REG_CODIGO, REG_CODFIR, " +
               " REG_NOMCAM, REG_OIDCAM, REG_NOMUBI, REG_OIDUBI, REG_VALOR   ");
    qry.append("from SIG_REGLA ");
    qry.append("where REG_CODIGO = ? ");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setInt(psCounter++, id);

      rs = ps.executeQuery();
      // If no rule has this id, the method returns null.
      if (rs.next()) {
        reg = new ReglaData();
        reg.setId(rs.getInt("REG_CODIGO"));
        reg.setIdFirma(rs.getInt("REG_CODFIR"));
        reg.setValor(rs.getString("REG_VALOR"));

        String nombreCampo = rs.getString("REG_NOMCAM");
        String oidCampo = rs.getString("REG_OIDCAM");
        String oidUbi = rs.getString("REG_OIDUBI");

        // The field is rebuilt from its name, its oid and the location oid through
        // CampoData.getCampo.
        reg.setCampo(CampoData.getCampo(nombreCampo, oidCampo, oidUbi));
      }
    return reg;
  }
  catch (BitException bex) {
    throw bex;
  }
  catch (SQLException sqle) {
    BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
    bex.addMessageParam("Regla");
    bex.addMessageParam(String.valueOf(id));
    throw bex;
  }
  catch (Exception ex) {
    BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    throw bex;
  }
  finally {
    // This follows the same ownership rule as insRegla: a borrowed connection stays open.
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
   * Borra el objeto ReglaData desde la base de datos.
   *
   * @param id Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   */
  public void delRegla(int id) throws RemoteException {
    delRegla(null, id);
  }

  /**
   * Borra el objeto ReglaData desde la base de datos.
   *
   * @param conPri Conexion con la base de datos
   * @param id Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   */
  protected void delRegla(Connection conPri, int id) throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("delete from SIG_REGLA ");
    qry.append("where REG_CODIGO = ? ");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setInt(psCounter++, id);

      // Deleting an id that does not exist removes nothing and raises no error.
      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
      bex.addMessageParam("Regla");
      bex.addMessageParam(String.valueOf(id));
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
   * Borra los objetos ReglaData de una firma.
   *
   * @param idFir Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   */
  public void delReglasFirma(int idFir) throws RemoteException {
    delReglasFirma(null, idFir);
  }

  /**
   * Borra los objetos ReglaData de una firma.
   *
   * @param conPri Conexion con la base de datos
   * @param idFir Identificador del objeto de negocio.
   * @throws RemoteException si se produce un error.
   */
  protected void delReglasFirma(Connection conPri, int idFir)
      throws RemoteException {
   Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("delete from SIG_REGLA ");
    // This removes every rule of the signature in one statement. A signature with no rules is not
    // an error.
    qry.append("where REG_CODFIR = ? ");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setInt(psCounter++, idFir);

      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
      bex.addMessageParam("Regla");
      bex.addMessageParam(String.valueOf(idFir));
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
   * Borra los objetos ReglaData de una jerarquia de firma.
   *
   * @param idPcu id jerarquia
   * @param versionJerarquia versionJerarquia
   * @throws RemoteException si se produce un error.
   */
  public void delReglasJerarquiaFirma(int idPcu, int versionJerarquia)
         throws RemoteException {
    delReglasJerarquiaFirma(null, idPcu, versionJerarquia);
  }

  /**
   * Borra los objetos ReglaData de una jerarquia.
   *
   * @param conPri Conexion con la base de datos
   * @param idPcu id de jerarquia
   * @param versionJerarquia version de la jerarquia
   * @throws RemoteException si se produce un error.
   */
  protected void delReglasJerarquiaFirma(Connection conPri, int idPcu,
        int versionJerarquia) throws RemoteException {
    Connection con = null;
    PreparedStatement ps = null;

    // sql statement
    StringBuffer qry = new StringBuffer();
    qry.append("delete from SIG_REGLA ");
    // This removes the rules of every signature whose FIR_CODPCU and FIR_JFIVER match, without
    // loading those signatures first.
    qry.append("where REG_CODFIR in ");
    qry.append(" ( select FIR_CODIGO from SIG_FIRMA " +
               "where FIR_CODPCU = ? and FIR_JFIVER = ? ) ");

    try {
      if (conPri != null) {
        con = conPri;
      }
      else {
        con = BitEjb.getConnection();
      }

      ps = con.prepareStatement(qry.toString());
      int psCounter = 1;
      ps.setInt(psCounter++, idPcu);
      ps.setInt(psCounter++, versionJerarquia);

      ps.executeUpdate();
    }
    catch (BitException bex) {
      throw bex;
    }
    catch (SQLException sqle) {
      BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
      bex.addMessageParam("Regla");
      // The message parameter joins both keys. For example, idPcu 12 and version 3 give "12-3".
      bex.addMessageParam(String.valueOf(idPcu) + "-" +
                          String.valueOf(versionJerarquia));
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
