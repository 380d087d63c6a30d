/*
 * Stores and reads signature rows in the SIG_FIRMA table: it inserts rows with ids from a database
 * sequence, deletes them by id or by policy id and hierarchy version, updates the order or seal
 * flag, and loads one row. Each public method passes a null connection to a protected overload of
 * the same name. That overload uses the caller's connection if one is given, or gets its own from
 * BitEjb. Errors reach the caller as BitException: SQL failures carry a per-operation code, the
 * query text and message parameters, and any other failure becomes BIT-UNK000. The only shared
 * state is the single static instance.
 */
package es.bralera.signatura.dao;

import es.bralera.signatura.data.FirmaData;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DAO related to the SIG_FIRMA table
 */
public final class FirmaDAO
{
	// Singleton
	private static FirmaDAO dao = new FirmaDAO();

	/**
	 * The constructor is private, so the static field holds the only instance.
	 */
	private FirmaDAO()
	{
	}

	/**
	 * The instance keeps no per-call state, because each method builds its own query and
	 * statement.
	 */
	public static FirmaDAO getDAO()
	{
		return dao;
	}


	/**
	 * The null connection makes the overload get, use and release its own connection, so this
	 * insert is not part of any caller transaction.
	 */
	public  int insFirma(FirmaData fir) throws RemoteException
	{
		return insFirma(null, fir);
	}
	
	/**
	 * If conPri is not null, the caller owns it: this method neither commits nor closes it, and
	 * closes only the statement it created.
	 */
	protected int insFirma(Connection conPri, FirmaData fir) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		// The column order here fixes the order of the bindings below, and the select in getFirma
		// lists the same columns in a different order.
		qry.append("insert into SIG_FIRMA (");
		qry.append("  FIR_CODIGO, FIR_JFIVER, FIR_CODPCU, FIR_NIVEL , FIR_ORDEN, FIR_SELLO  ");
		qry.append(") values (");
		qry.append("  ?, ?, ?, ?, ?, ? ");
		qry.append(")");

		try
		{
			//Obtenemos la conexion
			if (conPri != null) con = conPri;
			else    con = BitEjb.getConnection();

			// The id is taken from SIG_SEQFIR on the same connection and written into fir before
			// the insert runs. If the insert then fails, fir still holds the new id, and the SQL
			// error message reports that id.
			String idStr = BitEjb.getSecuencia(con,"SIG_SEQFIR");
			// A sequence value that is not a valid int throws NumberFormatException, which the
			// generic catch below turns into BIT-UNK000.
			fir.setId(Integer.parseInt(idStr));

			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			ps.setInt(psCounter++, fir.getId());
			ps.setInt(psCounter++, fir.getVersionJerarquiaFirmas());
			ps.setInt(psCounter++, fir.getIdPoliticaCustodia());
			ps.setInt(psCounter++, fir.getNivel());
			ps.setInt(psCounter++, fir.getOrden());
			// The boolean is stored as "S" or "N"; getFirma maps "S" back to true and any other
			// value to false.
			ps.setString(psCounter++, fir.isSelloObligatorio()?"S":"N");
			ps.executeUpdate();

			// Returns the generated id, the same value just set on fir.
			return fir.getId();
		}
		catch (BitException bex)
		{
			// BitException is rethrown as it is, so the generic Exception catch below does not
			// wrap it again.
			throw bex;
		}
		catch (SQLException sqle)
		{
			// Insert failures use BIT-BDA005, with the entity name and the id as message
			// parameters.
			BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());

			bex.addMessageParam("Firma");
			bex.addMessageParam(String.valueOf(fir.getId()));

			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());

			throw bex;
		}
		finally
		{
			// Devolvemos la conexión a su clase de conexiones.
			if (conPri != null)
			{
				// With a caller's connection only the statement is closed, so the connection stays
				// open for the caller's later work. Otherwise BitEjb.closeConnection releases both
				// the connection and the statement.
				if (ps != null)
                {
                	// A failed close is only logged, so it cannot hide the result or the exception
                	// already being thrown.
                	try { ps.close(); } catch (Exception e) { 
                		BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
                	}
                }
			}
			else    BitEjb.closeConnection(con, ps);
		}
	}


	/**
	 * The delete runs on its own connection, so it is not part of a caller transaction.
	 */
	public  void delFirma(int id) throws RemoteException
	{
		delFirma(null, id);
	}
	
	protected void delFirma(Connection conPri, int id) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		qry.append("delete from SIG_FIRMA ");
		qry.append("where FIR_CODIGO = ? ");

		try
		{
			//Obtenemos la conexion
			if (conPri != null) con = conPri;
			else    con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			ps.setInt(psCounter++, id);

			// The update count is ignored, so deleting an id that does not exist completes without
			// error.
			ps.executeUpdate();
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			// BIT-BDA009 is the delete code, and delFirmasJerarquiaFirmas uses it too; the first
			// message parameter tells the two apart.
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());

			bex.addMessageParam("Firma");
			bex.addMessageParam(String.valueOf(id));

			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());

			throw bex;
		}
		finally
		{
			// Devolvemos la conexión a su clase de conexiones.
			if (conPri != null)
			{
				if (ps != null)
                {
                	try { ps.close(); } catch (Exception e) { 
                		BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
                	}
                }
			}
			else    BitEjb.closeConnection(con, ps);
		}
	}


	public  void setFirmaOrden(int id, int orden) throws RemoteException
	{
		setFirmaOrden(null, id, orden);
	}

	/**
	 * Changes only FIR_ORDEN of one row and leaves the other columns as they are.
	 */
	protected void setFirmaOrden(Connection conPri, int id, int orden) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		qry.append("update SIG_FIRMA set ");
		qry.append("  FIR_ORDEN = ? ");
		qry.append("where FIR_CODIGO = ? ");

		try
		{
			//Obtenemos la conexion
			if (conPri != null) con = conPri;
			else    con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			// The binding order is orden then id, which matches the SET placeholder before the
			// WHERE placeholder.
			ps.setInt(psCounter++, orden);
			ps.setInt(psCounter++, id);

			// If no row has this id, the update affects nothing and no error is raised.
			ps.executeUpdate();
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			// BIT-BDA007 is shared with setFirmaSelloObligatorio, and the "FirmaOrden" parameter
			// tells the two apart.
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());

			bex.addMessageParam("FirmaOrden");
			bex.addMessageParam(String.valueOf(id));

			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());

			throw bex;
		}
		finally
		{
			// Devolvemos la conexión a su clase de conexiones.
			if (conPri != null)
			{
				if (ps != null)
                {
                	try { ps.close(); } catch (Exception e) { 
                		BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
                	}
                }
			}
			else    BitEjb.closeConnection(con, ps);
		}
	}


	public  void setFirmaSelloObligatorio(int id, boolean selloObligatorio) throws RemoteException
	{
		setFirmaSelloObligatorio(null, id, selloObligatorio);
	}

	/**
	 * Changes only FIR_SELLO of one row, using the same "S"/"N" encoding as insFirma.
	 */
	protected void setFirmaSelloObligatorio(Connection conPri, int id, boolean selloObligatorio) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		qry.append("update SIG_FIRMA set ");
		qry.append("  FIR_SELLO = ? ");
		qry.append("where FIR_CODIGO = ? ");

		try
		{
			//Obtenemos la conexion
			if (conPri != null) con = conPri;
			else    con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			// For example, true is stored as "S" and false as "N".
			ps.setString(psCounter++, selloObligatorio?"S":"N");
			ps.setInt(psCounter++, id);

			ps.executeUpdate();
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());

			// The "FirmaSelloObligatorio" parameter separates this error from the order update,
			// which has the same code.
			bex.addMessageParam("FirmaSelloObligatorio");
			bex.addMessageParam(String.valueOf(id));

			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());

			throw bex;
		}
		finally
		{
			// Devolvemos la conexión a su clase de conexiones.
			if (conPri != null)
			{
				if (ps != null)
                {
                	try { ps.close(); } catch (Exception e) { 
                		BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
                	}
                }
			}
			else    BitEjb.closeConnection(con, ps);
		}
	}

    public FirmaData getFirma(int id) throws RemoteException
    {
        return  getFirma(null, id);
    }
	
	/**
	 * Returns null if no row has this id; otherwise it returns a new FirmaData filled from that
	 * row.
	 */
	protected FirmaData getFirma(Connection conPri, int id) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer qry = new StringBuffer();
		FirmaData fir = null;

		qry.append("select ");
		qry.append("  FIR_CODIGO, FIR_CODPCU, FIR_JFIVER, FIR_NIVEL, FIR_ORDEN, FIR_SELLO   ");
		qry.append("from SIG_FIRMA ");
		qry.append("where FIR_CODIGO = ? ");

        try
        {
            //Obtenemos la conexion
			if (conPri != null) con = conPri;
			else    con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());

            int psCounter = 1;
            ps.setInt(psCounter++, id);
            
            // FIR_CODIGO is matched on equality, so at most the first row is read.
            rs = ps.executeQuery();
            if (rs.next())
            {
	            fir = new FirmaData();
    	        // Columns are read by name, so the select order does not have to match the insert
    	        // order.
    	        fir.setId(rs.getInt("FIR_CODIGO"));
				fir.setIdPoliticaCustodia(rs.getInt("FIR_CODPCU"));
				fir.setVersionJerarquiaFirmas(rs.getInt("FIR_JFIVER"));
        	    fir.setNivel(rs.getInt("FIR_NIVEL"));
            	fir.setOrden(rs.getInt("FIR_ORDEN"));
            	// Calling equals on the literal maps a null column to false without a
            	// NullPointerException.
            	fir.setSelloObligatorio("S".equals(rs.getString("FIR_SELLO")));
            }
            return(fir);
        }
        catch (BitException bex)
        {
        	throw bex;
        }
        catch (SQLException sqle)
        {
            // Read failures use BIT-BDA002 with the entity name and the requested id.
            BitException bex = new BitException("BIT-BDA002",
                            sqle, qry.toString());
            bex.addMessageParam("Firma");
            bex.addMessageParam(String.valueOf(id));
            throw bex;
        }
        catch (Exception ex)
        {
            BitException bex = new BitException("BIT-UNK000",
                            ex, qry.toString());
            throw bex;
        }
        finally
        {
			// Devolvemos la conexión a su clase de conexiones.
			if (conPri != null)
			{
				if (ps != null)
                {
                	try { ps.close(); } catch (Exception e) { 
                		BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
                	}
                }
			}
			else    BitEjb.closeConnection(con, ps);
        }
	}

	public void delFirmasJerarquiaFirmas(int idPcu, int versionJerarquia) throws RemoteException
    {
		delFirmasJerarquiaFirmas(null, idPcu, versionJerarquia);
	}
	
	/**
	 * Deletes every signature row for one pair of policy id and hierarchy version; a pair with no
	 * rows completes without error.
	 */
	protected void delFirmasJerarquiaFirmas(Connection conPri, int idPcu, int versionJerarquia) throws RemoteException
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer qry = new StringBuffer();

		qry.append("delete from SIG_FIRMA ");
		qry.append("where FIR_CODPCU = ? and FIR_JFIVER = ? ");

		try
		{
			//Obtenemos la conexion
			if (conPri != null) con = conPri;
			else    con = BitEjb.getConnection();

			ps = con.prepareStatement(qry.toString());

			int psCounter = 1;
			// The binding order is idPcu then versionJerarquia, which matches the WHERE clause
			// FIR_CODPCU then FIR_JFIVER.
			ps.setInt(psCounter++, idPcu);
			ps.setInt(psCounter++, versionJerarquia);

			ps.executeUpdate();
		}
		catch (BitException bex)
		{
			throw bex;
		}
		catch (SQLException sqle)
		{
			BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());

			bex.addMessageParam("FirmaJerarquiaFirmas");
			// Both keys are joined with a hyphen into one parameter; for example, idPcu 12 and
			// version 3 give "12-3".
			bex.addMessageParam(String.valueOf(idPcu)+"-"+String.valueOf(versionJerarquia));

			throw bex;
		}
		catch (Exception ex)
		{
			BitException bex = new BitException("BIT-UNK000", ex, qry.toString());

			throw bex;
		}
		finally
		{
			// Devolvemos la conexión a su clase de conexiones.
			if (conPri != null)
			{
				// Same ownership rule as the other methods: a caller's connection is left open and
				// only the statement is closed.
				if (ps != null)
                {
                	try { ps.close(); } catch (Exception e) { 
                		BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");
                	}
                }
			}
			else    BitEjb.closeConnection(con, ps);
		}
	}

}
