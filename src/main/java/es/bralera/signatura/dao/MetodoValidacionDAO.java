/*
 * Stores certificate validation methods (CRL, OCSP and LDAP) in SIG_METODO, links them to a root
 * certificate and a use through SIG_PRIORI rows with a priority value, and reads uses from
 * SIG_USO. Each public method passes a null connection to a protected overload of the same name.
 * With a null connection the overload takes one from BitEjb and closes it at the end. With a
 * caller's connection it closes only its statement, so the caller keeps control of the connection
 * and its transaction. Certificates are kept as Base64 text in the Oracle CLOB MET_CERTIF, written
 * in two steps: the row first gets EMPTY_CLOB(), then the row is locked and the text is streamed
 * in. Reads choose the data subclass from MET_TIPMET, and all errors are logged and rethrown as
 * BitException with a BIT- code.
 */
package es.bralera.signatura.dao;

import es.bralera.signatura.data.Data;
import es.bralera.signatura.data.MetodoUsoData;
import es.bralera.signatura.data.MetodoUsoListadoData;
import es.bralera.signatura.data.MetodoValidacionCRLData;
import es.bralera.signatura.data.MetodoValidacionData;
import es.bralera.signatura.data.MetodoValidacionLDAPData;
import es.bralera.signatura.data.MetodoValidacionListadoData;
import es.bralera.signatura.data.MetodoValidacionOCSPData;
import es.bralera.signatura.data.UsoData;
import es.bralera.signatura.data.UsoListadoData;
import es.bralera.signatura.dominio.TipoMetodo;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.Writer;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.sql.CLOB;

/**
 * <p>Título: MetodoValidacionDAO </p>
 * <p>La clase MetodoValidacionDAO implementa todas las operaciones que se realizan en base de datos con
 * los Métodos de Validación. </p>
 */

public final class MetodoValidacionDAO {

/**
 * Single eagerly built instance handed out by getDAO; the class holds no per-call state, so all
 * callers share it and every method works only on its arguments and the connection it uses.
 */
private static MetodoValidacionDAO dao = new MetodoValidacionDAO();

/**
 * Private so that getDAO is the only way to obtain the DAO.
 */
private MetodoValidacionDAO() {
    super();
}

/**
 * Obtiene un objeto MetodoValidacionDAO
 * @return MetodoValidacionDAO
 */
public static MetodoValidacionDAO getDAO()
{
    return dao;
}

/**
 * Inserta un método de validación en la BBDD.
 * @param met El método a insertar.
 * @return Integer El código con el que se ha insertado.
 * @throws RemoteException
 */
public Integer insMetodoValidacion(MetodoValidacionData met) throws RemoteException
{
	// A null connection makes the overload open its own connection through BitEjb and close it
	// when it finishes.
	return this.insMetodoValidacion(null, met);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#insMetodoValidacion(java.sql.Connection, es.bralera.signatura.data.MetodoValidacionData)
 */
protected Integer insMetodoValidacion(Connection conPri, MetodoValidacionData met) throws RemoteException
{
    // The connection is kept only for this call; when conPri is given it belongs to the caller and
    // is never closed here.
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    // The insert names 17 columns but has 16 placeholders, because MET_CERTIF is filled with
    // EMPTY_CLOB() in SQL rather than bound; after MET_TIEVIE the placeholders map in order to
    // MET_CRLCER, MET_NOMFIC, MET_REQNAM, MET_FIRPET, MET_ALIKEY and MET_PASKEY.
    StringBuffer qry = new StringBuffer();
    qry.append("insert into SIG_METODO (");
    qry.append("  MET_CODIGO, MET_TIPMET, MET_URL, MET_DESCRI, MET_AUTENT, MET_USUARI ");
    qry.append(", MET_PASWRD, MET_UNITIE, MET_TIEVIE, MET_CERTIF, MET_CRLCER, MET_NOMFIC, MET_REQNAM, MET_FIRPET, MET_ALIKEY, MET_PASKEY ");
    qry.append(", MET_ACTIVO ) values (");
    qry.append("  ?, ?, ?, ?, ? ");
    // EMPTY_CLOB() stores an empty, non-null LOB, so that the later SELECT ... FOR UPDATE returns
    // a locator that can be written into; a NULL column would give no locator.
    qry.append(", ? , ?, ? , ?, EMPTY_CLOB() ,?, ?, ?, ?, ?, ? ");
    qry.append(", ? )");
    
    StringBuffer sfu = new StringBuffer();
    // FOR UPDATE locks the new row and returns the writable CLOB locator used to stream the
    // certificate after the insert.
    sfu.append(" SELECT MET_CERTIF FROM SIG_METODO WHERE MET_CODIGO = ? FOR UPDATE ");
    try {

        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();        
        
        // The key comes from the SIG_SEQMET sequence on the same connection and is set on met
        // before any binding, so the caller's object carries the stored code, and the later CLOB
        // select and the error messages use it.
        met.setId(new Integer(BitEjb.getSecuencia(con,"SIG_SEQMET")));
        ps = con.prepareStatement(qry.toString());

        // psCounter advances once per bound value, so the set calls must stay in the same order as
        // the placeholders in the insert text.
        int psCounter = 1;
        ps.setInt(psCounter++, met.getId().intValue());
        ps.setString(psCounter++, met.getIdTipoMetodo());
        ps.setString(psCounter++, met.getUrl());
        ps.setString(psCounter++, met.getDescripcion());
        // Boolean flags are stored as the strings "S" and "N"; the readers turn them back with
        // "S".equals(...), so any other stored value reads as false.
        ps.setString(psCounter++, (met.isAutenticado() ? "S" : "N") );
        ps.setString(psCounter++, met.getUsuario());
        ps.setString(psCounter++, met.getPassword());
        ps.setString(psCounter++, met.getIdUnidadTiempo());
        // getNumeroUnidadesTiempo is unboxed with intValue(), so it has to be non-null; MET_UNITIE
        // is bound just before MET_TIEVIE to match the column order of this insert.
        ps.setInt(psCounter++, met.getNumeroUnidadesTiempo().intValue());
        
        // Each type binds exactly six type-specific values. For CRL they are MET_CRLCER from
        // isEnCertificado, MET_NOMFIC from the file path, and null for the four OCSP-only columns.
        if (met instanceof MetodoValidacionCRLData) {
        	MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)met;
        	ps.setString(psCounter++, (metCrl.isEnCertificado() ? "S" : "N"));
        	ps.setString(psCounter++, metCrl.getPathFichero());
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);        	
        }
        else
        {
        	// For OCSP, MET_CRLCER is null and the other five slots take the file path, requestor
        	// name, signed-request flag, key alias and key password, in the order of the column
        	// list.
        	if (met instanceof MetodoValidacionOCSPData) {
	        	MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)met;
	        	ps.setString(psCounter++, null);
	        	ps.setString(psCounter++, (metOcsp.getPathFichero()));
	        	ps.setString(psCounter++, (metOcsp.getRequestorName()));
	        	ps.setString(psCounter++, (metOcsp.isFirmadaPeticion() ? "S" : "N"));
	        	ps.setString(psCounter++, (metOcsp.getAliasKey()));
	        	ps.setString(psCounter++, (metOcsp.getPasswordKey())); 
        	}
        	else if (met instanceof MetodoValidacionLDAPData) {
	        	// LDAP has no type-specific columns, so all six slots are bound to null to keep
	        	// the count at 16.
	        	ps.setString(psCounter++, null);
	        	ps.setString(psCounter++, null);
	        	ps.setString(psCounter++, null);
	        	ps.setString(psCounter++, null);
	        	ps.setString(psCounter++, null);
	        	ps.setString(psCounter++, null);
        	}       	
        }       
        // MET_ACTIVO is the 16th and last placeholder.
        ps.setString(psCounter++, (met.isActivo() ? "S" : "N"));
        // Runs before the CLOB step, because the SELECT ... FOR UPDATE needs the row to exist
        // already.
        ps.executeUpdate();
        
        //si se ha añadido un certificado añadimos al Clob.
		if ( (met instanceof MetodoValidacionOCSPData) || (met instanceof MetodoValidacionCRLData)) { 
			
			// Only OCSP and CRL methods can carry a certificate; base64 stays null and hayCer
			// false when the object has none, and then the CLOB is left empty.
			String base64=null;
			boolean hayCer = false;
			// OCSP keeps its certificate in getOcspCertificate and CRL in getHttpsCertificate;
			// both are DER-encoded with getEncoded() and then turned into Base64 text.
			if (met instanceof MetodoValidacionOCSPData) {
				MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)met; 
				if (metOcsp.getOcspCertificate() != null) {
					base64 = Base64.encodeBytes(metOcsp.getOcspCertificate().getEncoded());
					hayCer = true;
				}
			}
			else {
				MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)met;
				if (metCrl.getHttpsCertificate() != null) {	
					base64 = Base64.encodeBytes(metCrl.getHttpsCertificate().getEncoded());
					hayCer= true;
				}
			}	
				     
		    // Reusing ps drops the reference to the insert statement; from here ps is the select,
		    // which is the one the finally block closes.
		    if (hayCer) {   
				ps = con.prepareStatement(sfu.toString());
				ps.setInt(1,met.getId().intValue());
				rs = ps.executeQuery();
	            // No row for the id just inserted cannot be handled, so a BitException with
	            // ResultadoValidacionCertificado.ERROR_DESCONOCIDO is thrown; the BitException
	            // catch below logs it and rethrows it unchanged.
	            if (!rs.next()) throw new BitException("BIT-UNK001",null,"Error CLOB",ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
	            // The cast to oracle.sql.CLOB ties this code to the Oracle driver. getChunkSize
	            // and the positioned character stream are Oracle-specific.
	            CLOB clob = (CLOB)rs.getClob("MET_CERTIF");
	            // Writing starts at position 1, because JDBC LOB positions are 1-based.
	            Writer wr = clob.getCharacterOutputStream(1L);                
	            // The byte length of the Base64 string is used as its character count. Base64
	            // output is ASCII, so under the usual single-byte or UTF-8 platform charsets the
	            // two are equal.
	            int i=0, bytesRestantes = base64.getBytes().length;
	            // The chunk is capped by the CLOB chunk size. Example: 5000 characters and a chunk
	            // size of 2048 give writes of 2048, 2048 and 904, after which bytesRestantes is 0
	            // and the loop ends; an empty string skips the loop.
	            int chunk = Math.min(bytesRestantes, clob.getChunkSize());               
	            // i is the offset in the string and bytesRestantes the count still to write; chunk
	            // is recomputed after each write so that the last write takes only the remainder.
	            while (bytesRestantes > 0) {
	                wr.write(base64, i, chunk);
	                i += chunk;
	                bytesRestantes -= chunk;                
	                chunk = Math.min(bytesRestantes, clob.getChunkSize());
	            }
	            // Flushing and closing the writer pushes the buffered text into the LOB; without
	            // it part of the certificate might not be stored.
	            wr.flush();                             
	            wr.close();
			 }	
		}        
        // Returns the sequence value that was assigned to met before the insert.
        return met.getId();

    } catch (BitException bex) { 
    	// This catch comes before the SQLException and Exception catches, so a BitException thrown
    	// above, such as the CLOB error, keeps its own code and is not wrapped again as
    	// BIT-UNK000.
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	// A SQLException is wrapped as BIT-BDA005 with the query text, and with the entity name
    	// and the method id as message parameters.
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(met.getId().toString());
    	throw bex;
    }catch (Exception ex) {
    	// Any other failure, such as a certificate encoding error, becomes BIT-UNK000 with the
    	// query text.
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        // With a caller's connection only the statement is closed and a close failure is only
        // logged; otherwise BitEjb.closeConnection gets both the connection this method opened and
        // the statement.
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.insMetodoValidacion(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Modifica un método de validación en la BBDD.
 * @param met Datos del método de validación a modificar.
 * @throws RemoteException
 */

public void setMetodoValidacion(MetodoValidacionData met) throws RemoteException
{
    this.setMetodoValidacion(null, met);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#setMetodoValidacion(java.sql.Connection, es.bralera.signatura.data.MetodoValidacionData)
 */
protected void setMetodoValidacion(Connection conPri, MetodoValidacionData met) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
        
    StringBuffer qry = new StringBuffer();
    // modCer decides whether the update also resets MET_CERTIF and rewrites MET_NOMFIC; the SQL
    // text and the number of bound values both depend on it, so it is worked out before the query
    // is built.
    boolean modCer=false;
    qry.append("update SIG_METODO set ");
    qry.append("  MET_TIPMET = ?, MET_URL = ?, MET_DESCRI = ? , MET_AUTENT = ?, MET_USUARI = ?, ");
    qry.append("  MET_PASWRD = ? , MET_TIEVIE = ?, MET_UNITIE = ? , MET_REQNAM = ? , MET_FIRPET = ? , MET_ALIKEY = ? , MET_PASKEY = ? , ");
    // For OCSP the certificate columns are touched only when a new certificate is supplied or
    // isEliminarCertificado asks for removal; otherwise the stored certificate and file name stay
    // as they are.
    if (met instanceof MetodoValidacionOCSPData) {
    	MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)met;
    	// Example: a null getOcspCertificate with isEliminarCertificado false gives modCer false,
    	// so the CLOB and MET_NOMFIC are left unchanged.
    	modCer = ((metOcsp.getOcspCertificate() != null)|| metOcsp.isEliminarCertificado());
    }
    else if (met instanceof MetodoValidacionCRLData) {
    	MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)met;
    	// Same rule for CRL, using getHttpsCertificate. Any other type, LDAP included, takes the
    	// else branch below with modCer true, so its certificate is reset and its file name set to
    	// null.
    	modCer = ((metCrl.getHttpsCertificate() != null) || metCrl.isEliminarCertificado());
    }
    else modCer = true ;    
    // Resetting to EMPTY_CLOB() clears the old certificate. When a new one is supplied it is
    // written into this fresh locator after the update; when only removal was asked for, the
    // column stays empty.
    if (modCer) qry.append("  MET_CERTIF = EMPTY_CLOB(), MET_NOMFIC = ? , ");
    // MET_CRLCER is always set, even when modCer is false, and the where clause takes the id as
    // the last placeholder.
    qry.append(" MET_CRLCER = ? ");
    qry.append(" where MET_CODIGO = ?");

    StringBuffer sfu = new StringBuffer();
    sfu.append(" SELECT MET_CERTIF FROM SIG_METODO WHERE MET_CODIGO = ? FOR UPDATE ");
    
    try {
        // Se obtiene una conexión a la BBDD
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();        
		// Placeholder count: 12 common and OCSP columns, plus MET_NOMFIC when modCer is true, plus
		// MET_CRLCER and MET_CODIGO; that is 15 with modCer and 14 without.
		ps = con.prepareStatement(qry.toString());

        int psCounter = 1;
        ps.setString(psCounter++, met.getIdTipoMetodo());
        ps.setString(psCounter++, met.getUrl());
        ps.setString(psCounter++, met.getDescripcion());
        ps.setString(psCounter++, (met.isAutenticado() ? "S" : "N") );
        ps.setString(psCounter++, met.getUsuario());
        ps.setString(psCounter++, met.getPassword());
        // In this update MET_TIEVIE comes before MET_UNITIE, the opposite of the insert, so the
        // int is bound first here.
        ps.setInt(psCounter++, met.getNumeroUnidadesTiempo().intValue());
        ps.setString(psCounter++, met.getIdUnidadTiempo());   
        
        if (met instanceof MetodoValidacionCRLData) {
        	MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)met;
           	// For CRL the four OCSP columns MET_REQNAM, MET_FIRPET, MET_ALIKEY and MET_PASKEY are
           	// set to null.
           	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	// The file-path value is bound only when modCer added the MET_NOMFIC placeholder;
        	// binding it without that would shift every later value by one.
        	if (modCer) ps.setString(psCounter++, metCrl.getPathFichero());        	
        	// MET_CRLCER takes the CRL flag and is the placeholder just before the id.
        	ps.setString(psCounter++, (metCrl.isEnCertificado() ? "S" : "N"));

        }
        else if (met instanceof MetodoValidacionOCSPData) {
        	MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)met;
        	// For OCSP the four OCSP columns take the requestor name, the signed-request flag as
        	// "S"/"N", the key alias and the key password.
        	ps.setString(psCounter++, (metOcsp.getRequestorName()));
        	ps.setString(psCounter++, (metOcsp.isFirmadaPeticion() ? "S" : "N"));
        	ps.setString(psCounter++, (metOcsp.getAliasKey()));
        	ps.setString(psCounter++, (metOcsp.getPasswordKey())); 
        	// As for CRL, the path is bound only when MET_NOMFIC is in the SQL.
        	if (modCer) ps.setString(psCounter++, (metOcsp.getPathFichero())); 	
        	// MET_CRLCER does not apply to OCSP and is set to null.
        	ps.setString(psCounter++, null);
        }
        else if (met instanceof MetodoValidacionLDAPData) {
        	// For LDAP modCer is always true, so six nulls fill the four OCSP columns, MET_NOMFIC
        	// and MET_CRLCER, which keeps the placeholder count at 15.
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        	ps.setString(psCounter++, null);
        }        
        // The id is bound last because it fills the where clause at the end of the SQL text.
        ps.setInt(psCounter++, met.getId().intValue());
        ps.executeUpdate();
        
        //si se ha actualizado un certificado añadimos al Clob.
        if ( (met instanceof MetodoValidacionOCSPData) || (met instanceof MetodoValidacionCRLData)) { 
			
			// A certificate is written only when a new one is present; with removal alone hayCer
			// stays false and the CLOB keeps the EMPTY_CLOB() set by the update.
			String base64=null;
			boolean hayCer = false;
			if (met instanceof MetodoValidacionOCSPData) {
				MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)met; 
				if (metOcsp.getOcspCertificate() != null) {
					base64 = Base64.encodeBytes(metOcsp.getOcspCertificate().getEncoded());
					hayCer = true;
				}
				
			}
			else if (met instanceof MetodoValidacionCRLData) {
				MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)met;
				if (metCrl.getHttpsCertificate() != null) {	
					base64 = Base64.encodeBytes(metCrl.getHttpsCertificate().getEncoded());
					hayCer= true;
				}
			}	
			
		    // Runs after the update has committed the empty CLOB to the row in this connection's
		    // view, so the locked select returns that new locator and not the old content.
		    if (hayCer) {   
				ps = con.prepareStatement(sfu.toString());
				ps.setInt(1,met.getId().intValue());
				rs = ps.executeQuery();
	            // A missing row here means the id in met matched no SIG_METODO row, and the update
	            // above changed nothing.
	            if (!rs.next()) throw new BitException("BIT-UNK001",null,"Error CLOB",ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
	            // The CLOB is streamed in chunks in the same way as in insMetodoValidacion, and
	            // the same chunk arithmetic applies.
	            CLOB clob = (CLOB)rs.getClob("MET_CERTIF");
	            Writer wr = clob.getCharacterOutputStream(1L);                
	            int i=0, bytesRestantes = base64.getBytes().length;
	            int chunk = Math.min(bytesRestantes, clob.getChunkSize());               
	            while (bytesRestantes > 0) {
	                wr.write(base64, i, chunk);
	                i += chunk;
	                bytesRestantes -= chunk;                
	                chunk = Math.min(bytesRestantes, clob.getChunkSize());
	            }
	            wr.flush();                             
	            wr.close();
			 }
		
        }

        
    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	// The update path uses code BIT-BDA007, while the insert path used BIT-BDA005; the message
    	// parameters are again the entity name and the method id.
    	BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(met.getId().toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }finally{			
        // The connection follows the same ownership rule as the other methods: a caller's
        // connection stays open and only the statement is closed.
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.setMetodoValidacion(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Elimina un método de validación de la BBDD
 * @param id Código del método de validación a eliminar.
 * @throws RemoteException
 */
public void delMetodoValidacion(Integer id) throws RemoteException
{
    this.delMetodoValidacion(null, id);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#delMetodoValidacion(java.sql.Connection, java.lang.Integer)
 */
protected void delMetodoValidacion(Connection conPri, Integer id) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;

    StringBuffer qry = new StringBuffer();
    // Removes only the SIG_METODO row; the SIG_PRIORI rows that point at this method through
    // PRI_CODMET are handled by delMetodoUsos.
    qry.append("delete from SIG_METODO ");
    qry.append("where MET_CODIGO = ?");

    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();        
        ps = con.prepareStatement(qry.toString());
        // A null id fails here on unboxing, and the NullPointerException is wrapped as BIT-UNK000;
        // an id with no row deletes nothing and raises no error.
        ps.setInt(1, id.intValue());
        ps.executeUpdate();

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	// Delete, deactivate, activate and delMetodoUsos all report SQL errors as BIT-BDA009 with
    	// the entity name and the id.
    	BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(id.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        // The finally block cleans up the same way as the other methods.
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.delMetodoValidacion(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Desactiva un método de validación de la BBDD
 * @param id Código del método de validación a desactivar.
 * @throws RemoteException
 */
public void desMetodoValidacion(Integer id) throws RemoteException
{
    this.desMetodoValidacion(null, id);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#desMetodoValidacion(java.sql.Connection, java.lang.Integer)
 */
protected void desMetodoValidacion(Connection conPri, Integer id) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;

    StringBuffer qry = new StringBuffer();
    // A soft switch-off: the row and its SIG_PRIORI links stay, but
    // getListadoMetodosCertificadoRaiz filters on MET_ACTIVO = 'S', so the method no longer takes
    // part in validation.
    qry.append("update SIG_METODO ");
    qry.append("set    MET_ACTIVO = 'N' ");
    qry.append("where  MET_CODIGO = ? ");

    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        ps = con.prepareStatement(qry.toString());
        ps.setInt(1, id.intValue());
        ps.executeUpdate();
        // Logs the new state only after executeUpdate returns, even when no row matched the id.
        BitLog.debug("MetodoValidacionDAO: método = " + id.intValue() +" activo = N");
    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(id.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.delMetodoValidacion(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Activa un método de validación de la BBDD
 * @param id Código del método de validación a activar.
 * @throws RemoteException
 */
public void actMetodoValidacion(Integer id) throws RemoteException
{
    this.actMetodoValidacion(null, id);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#actMetodoValidacion(java.sql.Connection, java.lang.Integer)
 */
protected void actMetodoValidacion(Connection conPri, Integer id) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;

    StringBuffer qry = new StringBuffer();
    // Sets the method active again. Its existing SIG_PRIORI rows and their PRI_VALOR values come
    // back into use unchanged.
    qry.append("update SIG_METODO ");
    qry.append("set    MET_ACTIVO = 'S' ");
    qry.append("where  MET_CODIGO = ? ");

    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        ps = con.prepareStatement(qry.toString());
        ps.setInt(1, id.intValue());
        ps.executeUpdate();
        BitLog.debug("MetodoValidacionDAO: método = " + id.intValue() +" activo = S");
    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(id.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.delMetodoValidacion(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Elimina todos los usos asociados a un método.
 * @param idMetodo Código de método de validacion.
 * @throws RemoteException
 */
public void delMetodoUsos(Integer idMetodo) throws RemoteException
{
    this.delMetodoUsos(null, idMetodo);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#delMetodoUsos(java.sql.Connection, java.lang.Integer)
 */
protected void delMetodoUsos(Connection conPri, Integer idMetodo) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;
    
    StringBuffer qry = new StringBuffer();
    // Deletes every priority link of the method, across all certificates and uses, since the only
    // filter is PRI_CODMET.
    qry.append("delete from SIG_PRIORI ");
    qry.append("where PRI_CODMET = ?");
    
    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();        
        ps = con.prepareStatement(qry.toString());
        ps.setInt(1, idMetodo.intValue());
        ps.executeUpdate();

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(idMetodo.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.delMetodoUsos(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}


/**
 * Devuelve el método de validación dado su código.
 * @param id Código del método de validación.
 * @throws RemoteException
 */
public MetodoValidacionData getMetodoValidacion(Integer id) throws RemoteException
{
    return this.getMetodoValidacion(null, id);
}


/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#getMetodoValidacion(java.sql.Connection, java.lang.Integer)
 */
protected MetodoValidacionData getMetodoValidacion(Connection conPri, Integer id) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuffer qry = new StringBuffer();
    // Stays null when no row matches the id, so callers get null instead of an exception for an
    // unknown code.
    MetodoValidacionData o = null;

  
    // Reads all the columns any subtype needs; the fields that do not apply to the chosen subtype
    // are just not copied.
    qry.append("select ");
    qry.append("  MET_CODIGO, MET_TIPMET, MET_URL, MET_DESCRI, MET_AUTENT, MET_USUARI, MET_TIEVIE, MET_UNITIE, MET_CERTIF ");
    qry.append(", MET_PASWRD, MET_REQNAM, MET_FIRPET, MET_ALIKEY, MET_PASKEY, MET_CRLCER, MET_NOMFIC, MET_ACTIVO ");
    qry.append("from SIG_METODO ");
    qry.append("where MET_CODIGO = ? ");

    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        ps = con.prepareStatement(qry.toString());
        ps.setInt(1, id.intValue());
        rs = ps.executeQuery();

        // MET_CODIGO is the key here, so at most one row is read.
        if (rs.next()) {

         	 String tipoMetodo = rs.getString("MET_TIPMET");
         	 // The data class is chosen by comparing MET_TIPMET with the LOV codes of TipoMetodo.
         	 // An unknown code throws BIT-MET001, which the BitException catch logs and rethrows
         	 // as it is.
         	 if (TipoMetodo.TIPOMET_CRL.getCodigoLOV().equals(tipoMetodo)) {
         	 	o = new MetodoValidacionCRLData(); 
         	 }
         	 else if(TipoMetodo.TIPOMET_OCSP.getCodigoLOV().equals(tipoMetodo)) {
         	 	o = new MetodoValidacionOCSPData();      	 	
             }
         	 else if(TipoMetodo.TIPOMET_LDAP.getCodigoLOV().equals(tipoMetodo)) {
          	 	 o = new MetodoValidacionLDAPData(); 
          	 }
         	 else throw new BitException("BIT-MET001",null," TipoMetodo "+tipoMetodo);
         	 
        	// Common fields are copied for every type before the type-specific ones.
        	o.setId(new Integer(rs.getInt("MET_CODIGO")));
         	o.setIdTipoMetodo(tipoMetodo);
            o.setUrl(rs.getString("MET_URL"));
            o.setDescripcion(rs.getString("MET_DESCRI"));
            // "S" means true; any other value, including NULL, gives false.
            o.setAutenticado("S".equals(rs.getString("MET_AUTENT")));
            o.setUsuario(rs.getString("MET_USUARI"));
            o.setPassword(rs.getString("MET_PASWRD"));
            o.setIdUnidadTiempo(rs.getString("MET_UNITIE"));
            // getInt returns 0 for a NULL MET_TIEVIE, so a missing value reads as 0 units.
            o.setNumeroUnidadesTiempo(new Integer(rs.getInt("MET_TIEVIE")));
            o.setActivo("S".equals(rs.getString("MET_ACTIVO")));

            // LDAP objects take no extra columns and keep only the common fields.
            if (o instanceof MetodoValidacionCRLData){
            	MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)o;
            	metCrl.setEnCertificado("S".equals(rs.getString("MET_CRLCER")));
             	   
            	// A NULL MET_CERTIF leaves the certificate unset. An EMPTY_CLOB() value is not
            	// null and is still passed to CertificadoFactory.clobToCertificate.
            	Clob httpsCertificate = rs.getClob("MET_CERTIF");
            	if (httpsCertificate != null) metCrl.setHttpsCertificate(CertificadoFactory.clobToCertificate(httpsCertificate));
            	metCrl.setPathFichero(rs.getString("MET_NOMFIC"));
            } else if (o instanceof MetodoValidacionOCSPData){    
            	MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)o;
                
            	Clob ocspCertificate = rs.getClob("MET_CERTIF");
            	// OCSP reads the same CLOB column into its OCSP certificate, and then the
            	// requestor name, file, signing flag and key fields.
            	if (ocspCertificate != null) metOcsp.setOcspCertificate(CertificadoFactory.clobToCertificate(ocspCertificate));
             	
             	metOcsp.setRequestorName(rs.getString("MET_REQNAM"));
             	metOcsp.setPathFichero(rs.getString("MET_NOMFIC"));
	         	metOcsp.setFirmadaPeticion("S".equals(rs.getString("MET_FIRPET")));
	         	metOcsp.setAliasKey(rs.getString("MET_ALIKEY"));
	         	metOcsp.setPasswordKey(rs.getString("MET_PASKEY"));
            } 
            
        }
        // Returns the typed object, or null when no row matched.
        return o;

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	// Read failures in getMetodoValidacion, getListadoUsos, getListadoUsosMetodo and
    	// getListadoMetodoUsoCertificado are all reported as BIT-BDA002.
    	BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(id.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.getMetodoValidacion(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Metodo para buscar en orden de prioridad los métodos de revocación de un determinado certificado raíz, para un uso dado.
 * @param uso
 * @param idCertificado
 * @return
 * @throws RemoteException
 */
public MetodoValidacionListadoData getListadoMetodosCertificadoRaiz(UsoData uso, Integer idCertificado) throws RemoteException {
	 return this.getListadoMetodosCertificadoRaiz(null, uso, idCertificado);
}


/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#getListadoMetodosCertificadoRaiz(java.sql.Connection, es.bralera.signatura.data.UsoData, java.lang.Integer)
 */
protected MetodoValidacionListadoData getListadoMetodosCertificadoRaiz(Connection conPri, UsoData uso, Integer idCertificado) throws RemoteException{
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuffer qry = new StringBuffer();
    MetodoValidacionData met = null;
   
	// Builds the ordered list of methods used to check revocation for one root certificate under
	// one use; the use is matched by its entorno and propósito, not by its id.
	qry.append(" select ");
	qry.append(" MET_CODIGO, MET_TIPMET, MET_URL, MET_DESCRI, ");
	qry.append(" MET_AUTENT, MET_USUARI, MET_TIEVIE, MET_UNITIE, MET_CERTIF, ");
	qry.append(" MET_PASWRD, MET_REQNAM, MET_FIRPET, MET_ALIKEY, MET_PASKEY, MET_CRLCER, MET_NOMFIC, MET_ACTIVO ");
    // SIG_PRIORI links a certificate (PRI_CODCER), a use (PRI_CODUSO) and a method (PRI_CODMET)
    // with a priority PRI_VALOR.
    qry.append(" from SIG_METODO, SIG_PRIORI, SIG_USO ");    
    qry.append(" where PRI_CODMET = MET_CODIGO  ");
    qry.append(" and PRI_CODUSO = USO_CODIGO ");
    // Placeholders, in order: certificate id, entorno of the use, propósito of the use.
    qry.append(" and PRI_CODCER = ? ");
    qry.append(" and USO_ENTORN = ? ");
    qry.append(" and USO_PROPOS = ? ");
    // Inactive methods are left out, so desMetodoValidacion takes a method out of this list
    // without deleting its links.
    qry.append(" and MET_ACTIVO = 'S' ");
    // Lower PRI_VALOR comes first, so the list order is the order in which the methods are meant
    // to be tried.
    qry.append(" order by PRI_VALOR ASC ");

    try {
        // Se obtiene una conexión a la BBDD. 
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();

        ps = con.prepareStatement(qry.toString());
        
        int psCounter = 1;
        // Both uso and idCertificado are dereferenced, so neither may be null.
        ps.setInt(psCounter++, idCertificado.intValue());
        ps.setString(psCounter++, uso.getIdEntorno());
        ps.setString(psCounter++, uso.getIdProposito());
        rs = ps.executeQuery();
        Object o = null;
        MetodoValidacionListadoData listMet = new MetodoValidacionListadoData();
        // Each joined row gives one method object in query order; the type dispatch and the
        // unknown-type error are the same as in getMetodoValidacion.
        while (rs.next()) {         
         	String tipoMetodo = rs.getString("MET_TIPMET");
         	if (TipoMetodo.TIPOMET_CRL.getCodigoLOV().equals(tipoMetodo)) {
         		o = new MetodoValidacionCRLData();
         	}
         	else if(TipoMetodo.TIPOMET_OCSP.getCodigoLOV().equals(tipoMetodo)) {
             	o = new MetodoValidacionOCSPData();
            }
				 else if(TipoMetodo.TIPOMET_LDAP.getCodigoLOV().equals(tipoMetodo)) {
          	 	 o = new MetodoValidacionLDAPData(); 
          	 }
         	else throw new BitException("BIT-MET001",null," TipoMetodo "+tipoMetodo);
			// The object is added to the list before its fields are filled; the setters that
			// follow fill the same object.
			listMet.pushData((Data)o);
        	((MetodoValidacionData)o).setId(new Integer(rs.getInt("MET_CODIGO")));
         	((MetodoValidacionData)o).setIdTipoMetodo(tipoMetodo);
        	((MetodoValidacionData)o).setUrl(rs.getString("MET_URL"));
        	((MetodoValidacionData)o).setDescripcion(rs.getString("MET_DESCRI"));
        	((MetodoValidacionData)o).setAutenticado("S".equals(rs.getString("MET_AUTENT")));
        	((MetodoValidacionData)o).setUsuario(rs.getString("MET_USUARI"));
            ((MetodoValidacionData)o).setPassword(rs.getString("MET_PASWRD"));
            ((MetodoValidacionData)o).setIdUnidadTiempo(rs.getString("MET_UNITIE"));
            ((MetodoValidacionData)o).setNumeroUnidadesTiempo(new Integer(rs.getInt("MET_TIEVIE")));
         	((MetodoValidacionData)o).setActivo("S".equals(rs.getString("MET_ACTIVO")));
            
            // The CRL and OCSP extra fields, including the certificate decoded from the CLOB, are
            // filled exactly as in getMetodoValidacion.
            if (o instanceof MetodoValidacionCRLData){
            	MetodoValidacionCRLData metCrl = (MetodoValidacionCRLData)o;
            	metCrl.setEnCertificado("S".equals(rs.getString("MET_CRLCER")));
            	Clob httpsCertificate = rs.getClob("MET_CERTIF");
            	if (httpsCertificate != null) metCrl.setHttpsCertificate(CertificadoFactory.clobToCertificate(httpsCertificate));
            	metCrl.setPathFichero(rs.getString("MET_NOMFIC"));
            } else if (o instanceof MetodoValidacionOCSPData){
            	MetodoValidacionOCSPData metOcsp = (MetodoValidacionOCSPData)o;
            	Clob ocspCertificate = rs.getClob("MET_CERTIF");
            	if (ocspCertificate != null) metOcsp.setOcspCertificate(CertificadoFactory.clobToCertificate(ocspCertificate));
             	metOcsp.setPathFichero(rs.getString("MET_NOMFIC"));
	         	metOcsp.setFirmadaPeticion("S".equals(rs.getString("MET_FIRPET")));
	         	metOcsp.setAliasKey(rs.getString("MET_ALIKEY"));
	         	metOcsp.setPasswordKey(rs.getString("MET_PASKEY"));
             	metOcsp.setRequestorName(rs.getString("MET_REQNAM"));
            }         
        }
        // An empty list, not null, is returned when no active method is linked to that certificate
        // and use.
        return listMet;

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	// SQL errors here are reported as BIT-BDA003, with the certificate id as a message
    	// parameter.
    	BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(idCertificado.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){ 
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.getListadoMetodosCertificadoRaiz(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}


/**
 * Asigna un listado de usos para el método. Para cada uso se insertará su prioridad en la asignación de Métodos.
 * @param listaUsos Listado de Usos.
 * @param idMetodo Código del método de validación.
 * @param idCertificado Código del certificado.
 * @throws RemoteException
 */
public void assMetodoCertificadoUsos(UsoListadoData listaUsos, Integer idMetodo, Integer idCertificado) throws RemoteException
{
	this.assMetodoCertificadoUsos(null,listaUsos,idMetodo,idCertificado);
}

/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#assMetodoCertificadoUsos(java.sql.Connection, es.bralera.signatura.data.UsoListadoData, java.lang.Integer, java.lang.Integer)
 */
protected void assMetodoCertificadoUsos(Connection conPri, UsoListadoData listaUsos, Integer idMetodo, Integer idCertificado) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;

    StringBuffer qry = new StringBuffer();
    // Inserts one SIG_PRIORI row for each use in the list, linking the method to the certificate;
    // an empty list inserts nothing.
    qry.append("INSERT INTO SIG_PRIORI (PRI_CODIGO, PRI_CODCER, PRI_CODUSO, PRI_CODMET, PRI_VALOR) ");
    qry.append(" values (");
    qry.append("  ?, ?, ?, ?, ? ) ");
    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        // Se añaden todos los usos para el método.
        for(int i = 0; i < listaUsos.getNumeroFilas(); i++){
            // A statement is prepared on every pass, and ps holds only the most recent one when
            // the finally block runs.
            ps = con.prepareStatement(qry.toString());
            UsoData uso = (UsoData)listaUsos.getData(i);
            int psCounter = 1;
            // Each row gets its own key from the SIG_SEQPRI sequence.
            ps.setInt(psCounter++, new Integer(BitEjb.getSecuencia("SIG_SEQPRI")).intValue());
            ps.setInt(psCounter++, idCertificado.intValue());
            ps.setInt(psCounter++, uso.getId().intValue());
            ps.setInt(psCounter++, idMetodo.intValue());
            // New links start at MetodoUsoData.SIN_PRIORIDAD; the real order is set later through
            // setListadoMetodosUso.
            ps.setInt(psCounter++, MetodoUsoData.SIN_PRIORIDAD);
            ps.executeUpdate();
        }

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	bex.addMessageParam(idMetodo.toString());
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        // A failure part-way through leaves the rows inserted so far; undoing them depends on the
        // transaction of the connection used.
        if (conPri != null){ 
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.assMetodoCertificadoUso(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Devuelve el listado de todos los usos posibles.
 * @param idEntorno Código del entorno para el que se quiere obtener el uso. Si está vacio, se le ignora como entrada de búsqueda.
 * @param idProposito Código del propósito para el que se quiere obtener el uso. Si está vacio, se le ignora  como entrada de búsqueda.
 * @return UsoListadoData Listado de usos.
 * @throws RemoteException
 */
public UsoListadoData getListadoUsos(String idEntorno, String idProposito) throws RemoteException
{
    return this.getListadoUsos(null, idEntorno, idProposito);
}

/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#getListadoUsos(java.sql.Connection, java.lang.String, java.lang.String)
 */
protected UsoListadoData getListadoUsos(Connection conPri, String idEntorno, String idProposito) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuffer qry = new StringBuffer();
    UsoData uso = null;
    UsoListadoData listUsos = null;

    // Lists uses, filtered by entorno and/or propósito only when those arguments are not empty
    // according to BitCadena.esCadenaVacia.
    qry.append("select ");
    qry.append("  USO_CODIGO, USO_ENTORN, USO_PROPOS ");
    qry.append("from SIG_USO ");
    // "1=1" lets each optional filter start with " and " whether or not another filter was added
    // before it.
    qry.append(" where 1=1 ");
    // The SQL text and the bindings below must use the same two checks in the same order. Example:
    // an empty idEntorno with idProposito "X" gives "where 1=1 and USO_PROPOS = ?" with "X" as
    // parameter 1.
    if(!BitCadena.esCadenaVacia(idEntorno)) qry.append(" and USO_ENTORN = ? ");
    if(!BitCadena.esCadenaVacia(idProposito)) qry.append(" and USO_PROPOS = ? ");


    try {

        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();        
        ps = con.prepareStatement(qry.toString());
        int psCounter = 1;
        // psCounter advances only for the filters actually added, so placeholder numbers stay in
        // step with the SQL whichever filters apply.
        if(!BitCadena.esCadenaVacia(idEntorno)) ps.setString(psCounter++, idEntorno);
        if(!BitCadena.esCadenaVacia(idProposito)) ps.setString(psCounter++, idProposito);

        rs = ps.executeQuery();

    	// The list is created after the query succeeds, so a query with no rows returns an empty
    	// list.
    	listUsos = new UsoListadoData();
        while(rs.next()){

            uso = new UsoData();
            listUsos.pushData(uso);
            uso.setId(new Integer(rs.getInt("USO_CODIGO")));
            uso.setIdEntorno(rs.getString("USO_ENTORN"));
            uso.setIdProposito(rs.getString("USO_PROPOS"));

        }
        // Rows come back in whatever order the database returns them, because the query has no
        // ORDER BY.
        return listUsos;

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){ 
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.getListadoUsos(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Devuelve el listado de usos asociados al metodo.
 * @param idMetodo Código de método de validacion.
 * @return UsoListadoData El listado de usos.
 * @throws RemoteException
 */
public UsoListadoData getListadoUsosMetodo(Integer idMetodo) throws RemoteException
{
    return this.getListadoUsosMetodo(null, idMetodo);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#getListadoUsosMetodo(java.sql.Connection, java.lang.Integer)
 */
protected UsoListadoData getListadoUsosMetodo(Connection conPri, Integer idMetodo) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuffer qry = new StringBuffer();
    UsoData uso = null;

    UsoListadoData listUsos = null;

    // Joins on PRI_CODMET only, across all certificates, so a use linked to the method under
    // several certificates gives one entry per link.
    qry.append(" SELECT * FROM SIG_PRIORI, SIG_USO");
    qry.append(" WHERE PRI_CODUSO = USO_CODIGO AND PRI_CODMET = ? ");


    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        ps = con.prepareStatement(qry.toString());
        int psCounter = 1;
        ps.setInt(psCounter++, idMetodo.intValue());

        rs = ps.executeQuery();

    	listUsos = new UsoListadoData();

        // Only the USO_ columns are copied; the SIG_PRIORI columns selected by * are ignored.
        while(rs.next()){

            uso = new UsoData();
            // Se inserta el uso.
            listUsos.pushData(uso);
            uso.setId(new Integer(rs.getInt("USO_CODIGO")));
            uso.setIdEntorno(rs.getString("USO_ENTORN"));
            uso.setIdProposito(rs.getString("USO_PROPOS"));

        }
        // Returns an empty list when the method has no links.
        return listUsos;

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.getListadoUsosMetodo(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Devuelve las asignaciones método-uso de un certificado, ordenadas por uso y prioridad.
 * @param idCertificado Código del certificado.
 * @param soloActivos Si es cierto, solo los métodos activos; si no, solo los inactivos.
 * @return MetodoUsoListadoData Listado de asignaciones método-uso.
 * @throws RemoteException
 */
public MetodoUsoListadoData getListadoMetodoUsoCertificado(Integer idCertificado, boolean soloActivos) throws RemoteException
{
    return this.getListadoMetodoUsoCertificado(null, idCertificado, soloActivos);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#getListadoMetodoUsoCertificado(java.sql.Connection, java.lang.Integer, boolean)
 */
protected MetodoUsoListadoData getListadoMetodoUsoCertificado(Connection conPri, Integer idCertificado, boolean soloActivos) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    StringBuffer qry = new StringBuffer();
    MetodoUsoData metUso = null;
    MetodoValidacionData met = null;
    UsoData uso = null;    
    // mapaMetodos maps a method id to the single MetodoValidacionData built for it, so every link
    // row of the same method shares one object.
    HashMap mapaMetodos = new HashMap();
    HashMap mapaUsos = new HashMap();
    MetodoUsoListadoData listMetUso = null;

    // One result row per SIG_PRIORI link of the certificate, joined with its method and its use.
    qry.append(" SELECT * FROM SIG_METODO, SIG_USO, SIG_PRIORI ");
    qry.append(" WHERE PRI_CODMET = MET_CODIGO AND PRI_CODUSO = USO_CODIGO AND PRI_CODCER = ? "); 
    // Active means MET_ACTIVO = 'S'. Under SQL comparison rules, a NULL MET_ACTIVO matches neither
    // 'S' nor <> 'S', so such rows are returned in neither mode.
    if (soloActivos) qry.append(" AND MET_ACTIVO = 'S' ");
    else qry.append(" AND MET_ACTIVO <> 'S' ");
    // Sorting by entorno, then propósito, then PRI_VALOR puts all links of one use next to each
    // other, in priority order.
    qry.append(" ORDER BY USO_ENTORN, USO_PROPOS, PRI_VALOR  ");
    
    
    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        ps = con.prepareStatement(qry.toString());
        ps.setInt( 1, idCertificado.intValue());

        rs = ps.executeQuery();
   		listMetUso = new MetodoUsoListadoData();

        while(rs.next()){

        	// The ids are read first because they are the keys of the two maps.
        	Integer idMetodo = new Integer(rs.getInt("MET_CODIGO"));
        	Integer idUso = new Integer(rs.getInt("USO_CODIGO"));
        	// The first row of a method builds a plain MetodoValidacionData, not a typed subclass,
        	// with only id, type, URL, time settings and active flag; credentials and certificates
        	// are not loaded here.
        	if (!mapaMetodos.containsKey(idMetodo)){
	        	met = new MetodoValidacionData();
	        	met.setId( idMetodo );
	        	met.setIdTipoMetodo( rs.getString("MET_TIPMET"));
	        	met.setUrl( rs.getString("MET_URL") );	        	
	        	met.setNumeroUnidadesTiempo( new Integer(rs.getInt("MET_TIEVIE")));	        	
	        	met.setIdUnidadTiempo( rs.getString("MET_UNITIE")); 
	        	met.setActivo( ("S".equals(rs.getString("MET_ACTIVO"))) );
	        	mapaMetodos.put(idMetodo, met);
	        	
        	}else met = (MetodoValidacionData)mapaMetodos.get(idMetodo);
        	
        	// The use is built from the row's USO_ columns unless mapaUsos already holds its id.
        	if (!mapaUsos.containsKey(idUso)){
		        uso = new UsoData();
		        uso.setId( idUso );
		        uso.setIdEntorno( rs.getString("USO_ENTORN"));
		        uso.setIdProposito( rs.getString("USO_PROPOS") );
		        
        	}else uso = (UsoData)mapaUsos.get(idUso);
        	
            // Each row gives one MetodoUsoData that carries the link's own key and priority.
            metUso = new MetodoUsoData();
            metUso.setMetodo(met);
            metUso.setUso(uso);
            // PRI_VALOR is the priority that setListadoMetodosUso later writes back.
            metUso.setValor(rs.getInt("PRI_VALOR"));
            // PRI_CODIGO is stored as the id, and setListadoMetodosUso uses it to find the row to
            // update.
            metUso.setId(new Integer(rs.getInt("PRI_CODIGO")));
            listMetUso.pushData(metUso);

        }
        return listMetUso;

    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.getListadoUsosMetodo(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

/**
 * Almacena el listado de métodos de validación para un uso determinado del cual se
 * ha modificado la asignación de valores
 * @param listMetUso Listado de métodos de validación de un uso.
 * @throws RemoteException
 */
public void setListadoMetodosUso(MetodoUsoListadoData listMetUso) throws RemoteException
{
    this.setListadoMetodosUso(null, listMetUso);
}
/* (non-Javadoc)
 * @see es.bralera.signatura.dao.MetodoValidacionDAO#setListadoMetodosUso(java.sql.Connection, es.bralera.signatura.data.MetodoUsoListadoData)
 */
protected void setListadoMetodosUso(Connection conPri, MetodoUsoListadoData listMetUso) throws RemoteException
{
    Connection con = null;
    PreparedStatement ps = null;

    StringBuffer qry = new StringBuffer();
    MetodoUsoData metUso = null;
    // Only the priority value changes; certificate, use and method of each link stay as they are.
    qry.append(" UPDATE SIG_PRIORI SET PRI_VALOR = ? WHERE PRI_CODIGO = ? ");

    try {
        // Se obtiene una conexión a la BBDD.
        if (conPri != null)	con = conPri;
        else con = BitEjb.getConnection();
        
        // Updates one link per list entry, in list order; entries need the PRI_CODIGO id as loaded
        // by getListadoMetodoUsoCertificado, and an empty list changes nothing.
        for(int i = 0; i < listMetUso.getNumeroFilas(); i++){        
	        metUso = (MetodoUsoData)listMetUso.getData(i);
	        ps = con.prepareStatement(qry.toString());
	        // getValor is bound as the new PRI_VALOR, and getId().intValue() needs a non-null id.
	        ps.setInt(1,metUso.getValor());
	        ps.setInt(2, metUso.getId().intValue());
	        ps.executeUpdate();
        }
    } catch (BitException bex) { 
    	BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
    	throw bex;
    } catch (SQLException sqle) {
    	BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
    	BitLog.fatal(sqle.getStackTrace());
    	BitException bex = new BitException("BIT-BDA007", sqle, qry.toString());
    	bex.addMessageParam("MetodoValidacion");
    	throw bex;
    }catch (Exception ex) {
    	BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
    	BitLog.fatal(ex.getStackTrace());
    	BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
    	throw bex;
    }
    finally{			
        if (conPri != null){
	        if (ps != null){
	    		try{
	    			// Se cierra la sentencia.
	    			ps.close();
	    		}catch(Exception e){
	    			BitLog.warn("MetodoValidacionDAO.setListadoUsosMetodo(): El objeto PreparedStatement no se ha cerrado correctamente");
	    		}
	    	}
	    }else BitEjb.closeConnection(con,ps);
	}
}

}
