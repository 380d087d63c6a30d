package es.bralera.signatura.dao;

import es.bralera.signatura.data.AplicacionData;
import es.bralera.signatura.data.AplicacionListadoData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Esta clase encapsula el acceso a los datos de la tabla Aplicacion que
 * la aplicación utiliza para su funcionamiento.
 * La clase proporciona una serie de funciones de selección, inserción,
 * modificación y borrado de datos.
 */
public final class AplicacionDAO
{
    /**
     * Created eagerly when the class loads, so getDAO always returns this same instance and the
     * private constructor blocks any other.
     */
    private static AplicacionDAO dao = new AplicacionDAO();

    private AplicacionDAO()
    {
    }

    public static AplicacionDAO getDAO()
    {
        return dao;
    }

      /////////////////////////////////////////////////////////////////
     // INSERCIONES Y MODIFICACIONES ( INS, UPD )                   //
    /////////////////////////////////////////////////////////////////
    /**
     * Método que graba una aplicación en la base de datos.
     * El código de la aplicación se obtiene de la secuencia SIG_SEQAPL.
     *
     * @param apl AplicacionData con los datos de la aplicación.
     * @return int con el código asignado a la aplicación.
     * @throws RemoteException
     */
    public int insAplicacion(AplicacionData apl)
    throws RemoteException
    {
        return insAplicacion(null, apl);
    }

    /**
     * If conPri is not null, the insert runs on the caller's connection, so it can share that
     * caller's transaction. If it is null, the method gets its own connection from BitEjb and
     * closes it afterwards.
     */
    protected int insAplicacion(Connection conPri, AplicacionData apl)
    throws RemoteException
    {
        Connection          con    = null;
        PreparedStatement   ps     = null;
        StringBuffer        qry    = new StringBuffer();

        qry.append("insert into SIG_APLICA (");
        qry.append("  APL_CODIGO, APL_NOMBRE, APL_LOGIN , APL_PASSWO, APL_URL    ");
        qry.append(") values (");
        qry.append("  ?, ?, ?, ?, ? ");
        qry.append(")");
        try {
            // Obtenemos la conexion
            if (conPri != null) {
                con = conPri;
            }
            else {
                con = BitEjb.getConnection();
            }

            ps = con.prepareStatement(qry.toString());
            // The code is taken from the sequence before the insert runs, so a failed insert still
            // uses up that sequence value. If the sequence value cannot be read as an int, the
            // NumberFormatException is reported as BIT-UNK000, not as a database error.
            int id = Integer.parseInt(BitEjb.getSecuencia("SIG_SEQAPL"));
            int psCounter = 1;

            // Sustituimos los datos en la consulta
            ps.setInt(psCounter++,      id);
            ps.setString(psCounter++,   apl.getNombre());
            ps.setString(psCounter++,   apl.getLogin());
            // The column stores the digest value from getDigestPassword, not the value set with
            // setPassword.
            ps.setString(psCounter++,   apl.getDigestPassword());
            ps.setString(psCounter++,   apl.getUrl());

            ps.executeUpdate();

            // The caller only learns the new code from this return value; apl itself is never
            // updated with it here.
            return id;
        }
        catch (BitException bex) {
            // Es un error controlado se relanza
            throw bex;
        }
        catch (SQLException sqle) {
            // The message parameters name the table and the key, so the BIT-BDA005 message can say
            // which record failed.
            BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
            bex.addMessageParam("Aplicacion");
            bex.addMessageParam(String.valueOf(apl.getId()));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            // A connection passed in by the caller belongs to the caller, so only the statement is
            // closed here and the connection stays open for the caller's later work. When this
            // method opened the connection itself, both are closed together below.
            if (conPri != null) {
                if (ps != null) {
                    try { 
                        ps.close(); 
                    } 
                    catch (Exception e) {
                        BitLog.warn(
                            "El objeto PreparedStatement no se ha cerrado correctamente"
                        );
                    }
                }
            }
            else {
                //Cerramos la conexion y el objeto PreparedStatement
                BitEjb.closeConnection(con, ps);
            }
        }
    }

    /**
     * Método para modificar los datos de una aplicación ya existente
     * en la base de datos. Se procede mediante la clave primaria.
     *
     * @param apl AplicacionData con los nuevos datos de la aplicación.
     * @throws RemoteException
     */
    public void setAplicacion(AplicacionData apl)
    throws RemoteException
    {
        setAplicacion(null, apl);
    }

    protected void setAplicacion(Connection conPri, AplicacionData apl)
    throws RemoteException
    {
        Connection          con    = null;
        PreparedStatement   ps     = null;
        StringBuffer        qry    = new StringBuffer();

        qry.append("update SIG_APLICA set ");
        qry.append("  APL_NOMBRE = ?, APL_LOGIN  = ? ");
        // The password column is only updated when isCambiarPassword is true. Otherwise the stored
        // digest is left as it is.
        if (apl.isCambiarPassword()) {
            qry.append(" , APL_PASSWO = ? ");
        }
        qry.append(" , APL_URL    = ? ");
        qry.append("where APL_CODIGO = ? ");
        try {
            // Obtenemos la conexion
            if (conPri != null) {
                con = conPri;
            }
            else {
                con = BitEjb.getConnection();
            }
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setString(psCounter++,   apl.getNombre());
            ps.setString(psCounter++,   apl.getLogin());
            // This placeholder exists only when the same condition added it to the query, so both
            // checks must stay identical. If they differ, every later parameter index shifts by
            // one. For example, with the password the URL is parameter 4 and the code is 5;
            // without it they are 3 and 4.
            if (apl.isCambiarPassword()) {
                ps.setString(psCounter++, apl.getDigestPassword());
            }
            ps.setString(psCounter++,   apl.getUrl());
            // The key is bound last because "where APL_CODIGO = ?" is the last placeholder in the
            // query. If no row has this code, nothing is updated and no error is raised.
            ps.setInt(psCounter++,      apl.getId());

            ps.executeUpdate();
        }
        catch (BitException bex) {
            // Es un error controlado se relanza
            throw bex;
        }
        catch (SQLException sqle) {
            // The message gets the same table name and id parameters as the other database errors,
            // under the update code BIT-BDA007.
            BitException bex =new BitException("BIT-BDA007", sqle, qry.toString());
            bex.addMessageParam("Aplicacion");
            bex.addMessageParam(String.valueOf(apl.getId()));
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
                        BitLog.warn(
                            "El objeto PreparedStatement no se ha cerrado correctamente"
                        );
                    }
                }
            }
            else {
                //Cerramos la conexion y el objeto PreparedStatement
                BitEjb.closeConnection(con, ps);
            }
        }
    }

    /**
     * El método borra todos los datos de una aplicación en la base.
     *
     * @param id int con el id de la aplicación a eliminar.
     * @throws java.rmi.RemoteException
     */
    public void delAplicacion(int id)
    throws RemoteException
    {
        delAplicacion(null, id);
    }

    protected void delAplicacion(Connection conPri, int id)
    throws RemoteException
    {
        Connection          con    = null;
        PreparedStatement   ps     = null;
        StringBuffer        qry    = new StringBuffer();

        qry.append("delete from SIG_APLICA ");
        qry.append("where APL_CODIGO = ? ");
        try {
            // Obtenemos la conexion
            if (conPri != null) {
                con = conPri;
            }
            else {
                con = BitEjb.getConnection();
            }
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++,      id);

            // Deleting a code that does not exist changes no rows and does not fail.
            ps.executeUpdate();
        }
        catch (BitException bex) {
            // Es un error controlado se relanza
            throw bex;
        }
        catch (SQLException sqle) {
            // The id comes from the argument, so it is known even when the statement could not be
            // prepared.
            BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
            bex.addMessageParam("Aplicacion");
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
                        BitLog.warn(
                            "El objeto PreparedStatement no se ha cerrado correctamente"
                        );
                    }
                }
            }
            else {
                //Cerramos la conexion y el objeto PreparedStatement
                BitEjb.closeConnection(con, ps);
            }
        }
    }

      /////////////////////////////////////////////////////////////////
     // SELECCIONES ( GET )                                         //
    /////////////////////////////////////////////////////////////////
    /**
     * Método que obtiene los datos de una aplicación determinada por
     * el código que viene en la variable aplId.
     *
     * @param aplId int código de la aplicación a obtener.
     * @return AplicacionData objeto con los datos.
     * @throws RemoteException
     */
    public AplicacionData getAplicacion(int aplId)
    throws RemoteException
    {
        return getAplicacion(null, aplId);
    }
    
    /**
     * The caller's connection is handled the same way as in insAplicacion: if conPri is supplied,
     * it is left open.
     */
    protected AplicacionData getAplicacion(Connection conPri, int aplId)
    throws RemoteException
    {
        Connection          con    = null;
        PreparedStatement   ps     = null;
        ResultSet           rs     = null;
        StringBuffer        qry    = new StringBuffer();
        AplicacionData      apl    = null;

        qry.append("select ");
        qry.append("  APL_CODIGO, APL_NOMBRE, APL_LOGIN , APL_PASSWO, APL_URL    ");
        qry.append("from SIG_APLICA ");
        qry.append("where APL_CODIGO = ? ");
        try {
            // Obtenemos la conexion
            if (conPri != null) {
                con = conPri;
            }
            else {
                con = BitEjb.getConnection();
            }

            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, aplId);

            rs = ps.executeQuery();

            // Only the first row is read. If the code does not exist, the method returns null
            // instead of throwing, so callers must check for null.
            if(rs.next()) {
                apl = new AplicacionData();

                apl.setId(rs.getInt("APL_CODIGO"));
                apl.setNombre(rs.getString("APL_NOMBRE"));
                apl.setLogin(rs.getString("APL_LOGIN"));
                // The stored digest is loaded through setPassword. Saving this object back with
                // isCambiarPassword set would write whatever getDigestPassword derives from it.
                apl.setPassword(rs.getString("APL_PASSWO"));
                apl.setUrl(rs.getString("APL_URL"));
            }

            return apl;
        }
        catch (BitException bex) {
            // Es un error controlado se relanza
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex =new BitException("BIT-BDA002", sqle, qry.toString());
            bex.addMessageParam("Aplicacion");
            bex.addMessageParam(String.valueOf(aplId));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) {
                    try { ps.close(); }
                    catch (Exception e) {
                        BitLog.warn(
                            "El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            }
            else {
                //Cerramos la conexion y el objeto PreparedStatement
                BitEjb.closeConnection(con, ps);
            }

        }
    }

    /**
     * Método que obtiene los datos de una aplicación determinada por
     * su nombre de usuario en las API's, que viene en la variable login.
     *
     * @param login String login a obtener.
     * @return AplicacionData objeto con los datos.
     * @throws java.rmi.RemoteException
     */
    public AplicacionData getAplicacionByLogin(String login)
    throws RemoteException
    {
        return getAplicacionByLogin(null, login);
    }

    protected AplicacionData getAplicacionByLogin(Connection conPri, String login)
    throws RemoteException
    {
        Connection          con    = null;
        PreparedStatement   ps     = null;
        ResultSet           rs     = null;
        StringBuffer        qry    = new StringBuffer();
        AplicacionData      apl    = null;

        qry.append("select ");
        qry.append("  APL_CODIGO, APL_NOMBRE, APL_LOGIN , APL_PASSWO, APL_URL    ");
        qry.append("from SIG_APLICA ");
        qry.append("where APL_LOGIN = ? ");
        try {
            // Obtenemos la conexion
            if (conPri != null) {
                con = conPri;
            }
            else {
                con = BitEjb.getConnection();
            }

            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setString(psCounter++, login);

            rs = ps.executeQuery();

            // The first matching row is returned even if several applications share the same
            // login. If no application has that login, the result is null.
            if(rs.next()) {
                apl = new AplicacionData();

                apl.setId(rs.getInt("APL_CODIGO"));
                apl.setNombre(rs.getString("APL_NOMBRE"));
                apl.setLogin(rs.getString("APL_LOGIN"));
                apl.setPassword(rs.getString("APL_PASSWO"));
                apl.setUrl(rs.getString("APL_URL"));
            }

            return apl;
        }
        catch (BitException bex) {
            // Es un error controlado se relanza
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex =new BitException("BIT-BDA002", sqle, qry.toString());
            // A different first parameter from getAplicacion lets the BIT-BDA002 message show that
            // the search was by login and not by code.
            bex.addMessageParam("AplicacionLogin");
            // String.valueOf prints "null" for a null login, so building the message cannot fail.
            bex.addMessageParam(String.valueOf(login));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) {
                    try { ps.close(); }
                    catch (Exception e) {
                        BitLog.warn(
                            "El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            }
            else {
                //Cerramos la conexion y el objeto PreparedStatement
                BitEjb.closeConnection(con, ps);
            }

        }
    }

    public AplicacionListadoData getListaAplicaciones()
    throws RemoteException
    {
        return getListaAplicaciones(null);
    }

    protected AplicacionListadoData getListaAplicaciones(Connection conPri)
    throws RemoteException
    {
        Connection              con    = null;
        PreparedStatement       ps     = null;
        ResultSet               rs     = null;
        StringBuffer            qry    = new StringBuffer();
        AplicacionData          apl    = null;
        AplicacionListadoData   listApl= null;

        qry.append("select ");
        qry.append("  APL_CODIGO, APL_NOMBRE, APL_LOGIN , APL_PASSWO, APL_URL    ");
        qry.append("from SIG_APLICA ");
        // This condition matches every row. "order by 1" sorts by the first selected column,
        // APL_CODIGO, so the list comes back in ascending code order.
        qry.append("where 1 = 1 ");
        qry.append("order by 1 ");
        try {
            // Obtenemos la conexion
            if (conPri != null) {
                con = conPri;
            }
            else {
                con = BitEjb.getConnection();
            }

            ps = con.prepareStatement(qry.toString());

            rs = ps.executeQuery();

            // The list is created before the loop, so an empty table gives an empty list, never
            // null.
            listApl = new AplicacionListadoData();
            while(rs.next()) {
                apl = new AplicacionData();

                apl.setId(rs.getInt("APL_CODIGO"));
                apl.setNombre(rs.getString("APL_NOMBRE"));
                apl.setLogin(rs.getString("APL_LOGIN"));
                apl.setPassword(rs.getString("APL_PASSWO"));
                apl.setUrl(rs.getString("APL_URL"));

                // Each row gets its own AplicacionData object, so the entries in the list never
                // share state with each other.
                listApl.pushData(apl);
            }

            return listApl;
        }
        catch (BitException bex) {
            // Es un error controlado se relanza
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            bex.addMessageParam("Aplicacion");
            // Puede fallar antes de leer ninguna fila
            bex.addMessageParam(apl != null ? String.valueOf(apl.getId()) : "");
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) {
                    try { ps.close(); }
                    catch (Exception e) {
                        BitLog.warn(
                            "El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            }
            else {
                //Cerramos la conexion y el objeto PreparedStatement
                BitEjb.closeConnection(con, ps);
            }
        }
   }
}
