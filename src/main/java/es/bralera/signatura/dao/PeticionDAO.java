/*
 * Stores validation requests in SIG_PETICI and reads them back, each one tied to the CRL or OCSP
 * response it used. On insert, the encoded CRL or OCSP response is keyed by the Base64 SHA-1 of
 * its bytes and stored once as Base64 text in SIG_CRLOCSP. PET_CODCOS then points to that row, so
 * identical evidence is shared by many requests. The read methods join back to SIG_CRLOCSP, decode
 * the CLOB text and rebuild either an X509CRL or a BasicOCSPResp, depending on the method type.
 * Each public method passes a null connection to a variant that can also take the caller's
 * connection: with one, the caller keeps it and only statements are closed; with null, BitEjb
 * supplies a connection that is released at the end.
 */
package es.bralera.signatura.dao;

import es.bralera.signatura.data.PeticionData;
import es.bralera.signatura.data.PeticionFiltroData;
import es.bralera.signatura.data.PeticionListadoData;
import es.bralera.signatura.dominio.TipoMetodo;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.utils.CertificadoFactory;
import es.bralera.signatura.validacion.CRL;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.ocsp.BasicOCSPResp;

/**
 * DAO para la gestion de la tabla de peticiones de validacion.
 *
 */
public final class PeticionDAO {

    /** instancia. */
    private static PeticionDAO dao = new PeticionDAO();

    /**
     *  Constructor.
     */
    private PeticionDAO() {
    }

    /**
     *  Obtiene la instancia.
     */
    public static PeticionDAO getDAO() {
        // Returns the instance created when the class loads; the class holds no other fields, so
        // all callers share it and each call works only with its own statements.
        return dao;
    }

    /**
     * Inserta una peticion.
     * @param pet La peticion a insertar.
     * @throws RemoteException Si se produce una excepcion.
     */
    public void insPeticion(PeticionData pet) throws RemoteException {
        // Passes a null connection, so the two-argument variant takes its own connection from
        // BitEjb and closes it when done.
        insPeticion(null, pet);
    }

    /**
     * Inserta una peticion.
     * @param conPri La conexion a la base de datos.
     * @param pet La peticion a insertar.
     * @throws RemoteException Si se produce una excepcion.
     */
    public void insPeticion(Connection conPri, PeticionData pet) throws RemoteException {

        // con is either the caller's connection or one obtained here, and which one it is decides
        // the cleanup in the finally block.
        Connection con = null;
        PreparedStatement ps = null;

        // Eleven columns and eleven placeholders; the bind calls below must follow this column
        // order exactly, or values land in the wrong columns.
        StringBuffer qry = new StringBuffer();
        qry.append("insert into SIG_PETICI  ( ");
        qry.append("  PET_CODIGO, PET_CODPET, PET_CODMET, PET_CODCER, PET_NUMSER ");
        qry.append(" ,PET_URL, PET_FECHA, PET_VALIDO, PET_CAUSA, PET_DESCAU, PET_CODCOS ) ");
        qry.append(" values ( ? , ? , ?, ?, ?, ");
        qry.append(" ?, ?, ?, ?, ?, ? ) ");

        try {
            if (conPri != null) {
                con = conPri;
            } else {
                con = BitEjb.getConnection();
            }

            // The new key comes from sequence SIG_SEQPET through BitEjb.getSecuencia and is
            // written back into pet before the insert, so the caller can read it afterwards; it is
            // also reported if the insert fails.
            pet.setId(new Integer(BitEjb.getSecuencia(con, "SIG_SEQPET")));

            ps = con.prepareStatement(qry.toString());

            int psCounter = 1;
            ps.setInt(psCounter++, pet.getId());
            // A missing parent request is bound as SQL NULL; the read methods turn the 0 that
            // getInt returns for NULL back into null, so the round trip keeps null.
            if (pet.getIdPeticion() != null) {
                ps.setInt(psCounter++, pet.getIdPeticion());
            } else {
                ps.setBigDecimal(psCounter++, null);
            }
            ps.setInt(psCounter++, pet.getIdMetodo());
            ps.setInt(psCounter++, pet.getIdCertificado());
            ps.setString(psCounter++, pet.getNumeroSerie());
            ps.setString(psCounter++, pet.getUrl());
            ps.setTimestamp(psCounter++, pet.getFecha());
            // Validity is stored as the one-character flag S or N; the readers treat only S as
            // valid, so any other stored value reads back as false.
            ps.setString(psCounter++, (pet.isValido()) ? "S" : "N");
            ps.setString(psCounter++, pet.getCausa());
            ps.setString(psCounter++, pet.getDescripcionCausa());
            // insertCRL runs on the same connection before the insert, stores the CRL or OCSP
            // bytes only if they are new, and returns their hash, which becomes PET_CODCOS and
            // links this request to the shared evidence row.
            ps.setString(psCounter++, insertCRL(con, pet));

            ps.executeUpdate();

        } catch (BitException bex) {
            BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
            throw bex;
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
            BitLog.fatal(sqle.getStackTrace());
            // SQL failures are wrapped with the query text and two message parameters: a fixed
            // label and the id just taken from the sequence.
            BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
            bex.addMessageParam("MetodoValidacion");
            bex.addMessageParam(pet.getId().toString());
            throw bex;
        } catch (Exception ex) {
            BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
            BitLog.fatal(ex.getStackTrace());
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        } finally {
            // With a caller-supplied connection only the statement is closed, leaving the
            // connection and any transaction to the caller; otherwise BitEjb closes both.
            if (conPri != null) {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception e) {
                        BitLog.warn("PeticionDAO.insPeticion(): El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            } else {
                BitEjb.closeConnection(con, ps);
            }
        }
    }
    
    /**
     * Uses the CRL when pet has one and otherwise the OCSP response, so pet must carry one of the
     * two. The encoded bytes are hashed with SHA-1 through the provider named BC, which must be
     * registered or NoSuchProviderException is thrown. The Base64 hash is both the key of
     * SIG_CRLOCSP and the return value. Example: the same CRL saved for two requests gives the
     * same hash, so the second call finds the row and writes nothing.
     */
    private String insertCRL(Connection con, PeticionData pet) throws CRLException, IOException, SQLException, NoSuchAlgorithmException, NoSuchProviderException{
    	byte[] bin_data = null;
        if (pet.getCrl() != null) {
        	bin_data = pet.getCrl().getX509CRL().getEncoded(); 
        } else {
        	bin_data = pet.getRespuestaOCSP().getEncoded(); 
        }
        
        byte[] bin_hash = MessageDigest.getInstance("SHA-1", "BC").digest(bin_data);
        
        // Digest and data are both turned into Base64 text, so the key can be bound with setString
        // and the content written as characters into a CLOB.
        String hash = Base64.encodeBytes(bin_hash);
        String data = Base64.encodeBytes(bin_data);
        
        // Looks up the hash first so that evidence already stored by an earlier request is reused
        // instead of inserted again.
        PreparedStatement select = con.prepareStatement("select COS_CODIGO from SIG_CRLOCSP where COS_CODIGO = ?");
        
        select.setString(1, hash);
        
        ResultSet findHash = select.executeQuery();
        // Only whether a row exists matters, so the statement is closed right after the first call
        // to next.
        boolean encontrado;
        try {
            encontrado = findHash.next();
        } finally {
            select.close();
        }
        
        if (!encontrado) {
        	//No esta repetida
        	
        	PreparedStatement insert = con.prepareStatement("insert into SIG_CRLOCSP (COS_CODIGO, COS_DATA) values (?, EMPTY_CLOB())");
            // The row is created first with an empty CLOB, because an Oracle LOB is written
            // through the locator of an existing row.
            insert.setString(1, hash);
            
            try {
                insert.executeUpdate();
            } finally {
                insert.close();
            }
            
            // Selecting the new row again with FOR UPDATE locks it and returns a writable locator
            // for COS_DATA, which writeCLOB needs in order to fill the empty CLOB.
            PreparedStatement selectForUpdate = con.prepareStatement("select COS_DATA from SIG_CRLOCSP where COS_CODIGO = ? for update");
            selectForUpdate.setString(1, hash);
            
            try {
            ResultSet clobResult = selectForUpdate.executeQuery();
            // The row was inserted just above on this connection, so an empty result is reported
            // as an unknown error instead of leaving the row without data.
            if (!clobResult.next()) {
            	throw new BitException("BIT-UNK001", null, "Error CLOB", ResultadoValidacionCertificado.ERROR_DESCONOCIDO);
            }
            
            // The cast needs the Oracle driver's CLOB type, since getChunkSize and the positioned
            // character stream used in writeCLOB belong to it.
            CLOB clob = (CLOB)clobResult.getClob("COS_DATA");
            
            // The write happens inside the try, so the select statement is closed even when
            // writing fails.
            writeCLOB(clob, data);	
            
            } finally {
                selectForUpdate.close();
            }
        }
        // The hash is returned both when the row was new and when it was found, so the request
        // always points to the evidence row keyed by that hash.
        return hash;
        
    }
    
    /**
     * Writes data into the CLOB from position 1 in pieces no larger than the driver's chunk size.
     * The count comes from the string's byte length, which matches its character count for Base64
     * text in an ASCII-compatible default charset. Example: 20000 characters with a chunk size of
     * 8132 are written as 8132, 8132 and 3736, after which the remaining count is 0 and the loop
     * ends. Empty data skips the loop and only flushes and closes the writer.
     */
    private void writeCLOB(CLOB clob, String data) throws SQLException, IOException {
    	Writer wr = clob.getCharacterOutputStream(1L);
    	
    	int i = 0;
    	int bytesRestantes = data.getBytes().length;
    	int chunk = Math.min(bytesRestantes, clob.getChunkSize());
    	while (bytesRestantes > 0) {
    		wr.write(data, i, chunk);
    		i += chunk;
    		bytesRestantes -= chunk;
    		// The chunk is recomputed on each pass, so the last write takes only what is left and
    		// never reads past the end of the string.
    		chunk = Math.min(bytesRestantes, clob.getChunkSize());
    	}
    	
    	// Flushing and closing the writer pushes the buffered characters into the CLOB before the
    	// caller closes the statement that holds the locator.
    	wr.flush();
    	wr.close();
    	
    }

    /**
     * Obtiene un listado con las ultimas peticiones realizadas a un firmante de una firma.
     * @param idFim El id del firmante.
     * @param versionJerarquiaFirmas Version de la jerarquia de firmas
     * @return Listado con las ultimas peticiones.
     * @throws RemoteException Si se produce una excepcion.
     */
    public PeticionListadoData getUltimasPeticionesFirmante(int idFim, int versionJerarquiaFirmas) throws RemoteException {
        // Delegates with a null connection, so a connection is opened and closed inside the call.
        return getUltimasPeticionesFirmante(null, idFim, versionJerarquiaFirmas);
    }

    /**
     * Obtiene un listado con las ultimas peticiones realizadas a un firmante de una firma.
     * @param conPri La conexion a la base de datos.
     * @param idFim El id del firmante.
     * @param versionJerarquiaFirmas Version de la jerarquia de firmas
     * @return Listado con las ultimas peticiones.
     * @throws RemoteException Si se produce una excepcion.
     */
    protected PeticionListadoData getUltimasPeticionesFirmante(Connection conPri, int idFim, int versionJerarquiaFirmas) throws RemoteException {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        StringBuffer qry = new StringBuffer();
        PeticionData pet = null;
        PeticionListadoData listPet = new PeticionListadoData();

        // Joins each request of the signer through SIG_PETFIM to the signer, its signature result,
        // custody and method, plus the evidence row by hash; the subject and serial number come
        // from the request–signer link.
        qry.append(" select PFI_SUBJEC, PFI_NUMSER, PET_CODIGO, PET_CODPET, PET_CODMET, PET_CODCER, PET_NUMSER, PET_URL, PET_FECHA ");
        qry.append(" ,PET_VALIDO, COS_DATA, PET_CAUSA, PET_DESCAU, MET_TIPMET  ");
        qry.append(" from SIG_PETFIM, SIG_PETICI, SIG_FIRMAN, SIG_RESFIR, SIG_CUSTOD, SIG_METODO, SIG_CRLOCSP ");
        qry.append(" where PET_CODIGO = PFI_CODPET ");
        qry.append(" and PFI_CODFIM = FIM_CODIGO ");
        qry.append(" and FIM_CODFIR = RFI_CODFIR ");
        qry.append(" and RFI_CODCUS = CUS_CODIGO ");
        qry.append(" and COS_CODIGO = PET_CODCOS ");
        // Only custody rows flagged S and carrying the latest CUS_FECHA for the signer's document
        // are kept, which narrows the result to the most recent requests.
        qry.append(" and CUS_CUMPLE = 'S' ");
        qry.append(" and CUS_FECHA = (SELECT MAX(CUS_FECHA) FROM SIG_CUSTOD WHERE CUS_CODDOC = FIM_CODDOC ");
        // A version of 0 means no hierarchy filter, so both this placeholder and its bind below
        // are skipped; the two checks must stay in step or the parameter count will not match.
        if(versionJerarquiaFirmas != 0)
        	qry.append(" and CUS_JFIVER = ? ");
        qry.append(" ) ");
        qry.append(" and PET_CODMET = MET_CODIGO ");
        qry.append(" and FIM_CODIGO = ? ");

        try {
            if (conPri != null) {
                con = conPri;
            } else {
                con = BitEjb.getConnection();
            }
 
            BitLog.debug(qry.toString());
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            // Binds follow the placeholder order in the text, where the version inside the
            // subquery comes before the signer id. Example: version 3 and signer 42 bind 3 at
            // position 1 and 42 at position 2; version 0 binds only 42 at position 1.
            if(versionJerarquiaFirmas != 0)
            	ps.setInt(psCounter++, versionJerarquiaFirmas);
            ps.setInt(psCounter++, idFim);
            rs = ps.executeQuery();

            // Each result row becomes one PeticionData added to the list in the order the database
            // returns it, since this query has no ORDER BY.
            while (rs.next()) {
                pet = new PeticionData();
                pet.setId(new Integer(rs.getInt("PET_CODIGO")));
                int idPet = rs.getInt("PET_CODPET");
                // getInt returns 0 for SQL NULL, so 0 is read back as no parent request, matching
                // the NULL that insPeticion writes.
                pet.setIdPeticion((idPet == 0) ? null : new Integer(idPet));
                pet.setIdMetodo(new Integer(rs.getInt("PET_CODMET")));
                pet.setFecha(rs.getTimestamp("PET_FECHA"));
                pet.setIdCertificado(new Integer(rs.getInt("PET_CODCER")));
                pet.setUrl(rs.getString("PET_URL"));
                pet.setValido("S".equals(rs.getString("PET_VALIDO")));
                pet.setCausa(rs.getString("PET_CAUSA"));
                pet.setDescripcionCausa(rs.getString("PET_DESCAU"));
                // Subject and serial number are taken from the SIG_PETFIM link columns rather than
                // from PET_NUMSER.
                pet.setSubjectName(rs.getString("PFI_SUBJEC"));
                pet.setNumeroSerie(rs.getString("PFI_NUMSER"));
                Clob clob = rs.getClob("COS_DATA");
                byte[] encoded = null;
                // An empty CLOB leaves encoded null, and that null is still passed to the parsers
                // below.
                if (clob.length() > 0) {
                    // The whole CLOB is read into a buffer sized to its length; the length is cast
                    // to int, so the stored text must fit in an int.
                    BufferedReader br = new BufferedReader(clob.getCharacterStream(), (int)clob.length());
                    char[] buffer = new char[(int)clob.length()];
                    // IOUtils.read keeps reading until the buffer is full or the stream ends, so
                    // one call fills the buffer sized to the CLOB length.
                    IOUtils.read(br, buffer);
                    String base64 = new String(buffer);
                    // The stored text is Base64, so decoding it gives back the encoded bytes that
                    // insertCRL wrote.
                    encoded = Base64.decode(base64);
                }

                // CRL and LDAP method types are parsed as a CRL and every other type as an OCSP
                // response; this branch does not fall back to the other format as readCRLorOCSP
                // does, so a parse failure reaches the generic catch as BIT-UNK000.
                String tipoMetodo = rs.getString("MET_TIPMET");
                if (TipoMetodo.TIPOMET_CRL.getCodigoLOV().equals(tipoMetodo) 
                		||
                	TipoMetodo.TIPOMET_LDAP.getCodigoLOV().equals(tipoMetodo)) {
            		//Es una CRL
            		CRL crl = new CRL();
                    crl.setX509CRL(CertificadoFactory.getCrl(encoded));
                    pet.setCrl(crl);
            	} else { 
            		//OCSP u otro
            		ASN1InputStream asn1 = new ASN1InputStream(encoded);
                    // The bytes are read as an ASN.1 sequence holding a BasicOCSPResponse and
                    // wrapped in the BouncyCastle BasicOCSPResp type that PeticionData stores.
                    BasicOCSPResponse basicOCSPResponse = new BasicOCSPResponse((ASN1Sequence)asn1.readObject());
                    pet.setRespuestaOCSP(new BasicOCSPResp(basicOCSPResponse));
            	}
            	
                listPet.pushData(pet);
            }

            return listPet;

        } catch (BitException bex) {
            BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
            throw bex;
        } catch (SQLException sqle) {
            BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
            BitLog.fatal(sqle.getStackTrace());
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            bex.addMessageParam("Peticion");
            throw bex;
        } catch (Exception ex) {
            BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
            BitLog.fatal(ex.getStackTrace());
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        } finally {
            if (conPri != null) {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception e) {
                        BitLog.warn("PeticionDAO.getListadoPetcionFiltro(): El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            } else {
                BitEjb.closeConnection(con, ps);
            }
        }
    }

    /**
     * Obtiene el listado de peticiones que realizo el signatura para validar  un sello.
     * @param idSel Id del sello que se intento validar.
     * @return Las peticiones realizadas.
     * @throws RemoteException Si se produce una excepcion.
     */
    public PeticionListadoData getPeticionesSello(int idSel) throws RemoteException {
        // Delegates with a null connection, so a connection is opened and closed inside the call.
        return getPeticionesSello(null, idSel);
    }

    /**
     * Obtiene el listado de peticiones que realizo el signatura para validar  un sello.
     * @param conPri La conexion a la base de datos.
     * @param idSel Id del sello que se intento validar.
     * @return Las peticiones realizadas.
     * @throws RemoteException Si se produce una excepcion.
     */
    protected PeticionListadoData getPeticionesSello(Connection conPri, int idSel) throws RemoteException {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        StringBuffer qry = new StringBuffer();
        PeticionData pet = null;
        PeticionListadoData listPet = new PeticionListadoData();

        // Same shape as the signer query, but reached through SIG_PETSEL for one seal, with no
        // custody filter and sorted oldest first, so the list follows the order in which the
        // requests were made.
        qry.append(" select PSE_SUBJEC, PSE_NUMSER, PET_CODIGO, PET_CODPET, PET_CODMET, PET_CODCER, PET_NUMSER, PET_URL, PET_FECHA ");
        qry.append(" ,PET_VALIDO, COS_DATA, PET_CAUSA, PET_DESCAU, MET_TIPMET  ");
        qry.append(" from SIG_PETSEL, SIG_PETICI, SIG_SELLO, SIG_METODO, SIG_CRLOCSP ");
        qry.append(" where PSE_CODPET = PET_CODIGO ");
        qry.append(" and PSE_CODSEL = SEL_CODIGO ");
        qry.append(" and PET_CODMET = MET_CODIGO ");
        qry.append(" and COS_CODIGO = PET_CODCOS ");
        qry.append(" and SEL_CODIGO = ? ");
        qry.append(" order by PET_FECHA asc ");

        try {
            if (conPri != null) {
                con = conPri;
            } else {
                con = BitEjb.getConnection();
            }
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, idSel);
            rs = ps.executeQuery();

            while (rs.next()) {
                pet = new PeticionData();
                pet.setId(new Integer(rs.getInt("PET_CODIGO")));
                int idPet = rs.getInt("PET_CODPET");
                pet.setIdPeticion((idPet == 0) ? null : new Integer(idPet));
                pet.setIdMetodo(new Integer(rs.getInt("PET_CODMET")));
                pet.setFecha(rs.getTimestamp("PET_FECHA"));
                pet.setIdCertificado(new Integer(rs.getInt("PET_CODCER")));
                pet.setUrl(rs.getString("PET_URL"));
                pet.setValido("S".equals(rs.getString("PET_VALIDO")));
                pet.setCausa(rs.getString("PET_CAUSA"));
                pet.setDescripcionCausa(rs.getString("PET_DESCAU"));
                // Subject and serial number come from the SIG_PETSEL link columns.
                pet.setSubjectName(rs.getString("PSE_SUBJEC"));
                pet.setNumeroSerie(rs.getString("PSE_NUMSER"));
                Clob clob = rs.getClob("COS_DATA");
                byte[] encoded = null;
                if (clob.length() > 0) {
                    BufferedReader br = new BufferedReader(clob.getCharacterStream(), (int)clob.length());
                    char[] buffer = new char[(int)clob.length()];
                    IOUtils.read(br, buffer);
                    String base64 = new String(buffer);
                    encoded = Base64.decode(base64);
                }

                String tipoMetodo = rs.getString("MET_TIPMET");
                // readCRLorOCSP tries the format expected for the method type first and falls back
                // to the other one if parsing fails.
                readCRLorOCSP(tipoMetodo, pet, encoded);
                    
                listPet.pushData(pet);
            }

            return listPet;

        } catch (BitException bex) {
            BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
            throw bex;
        } catch (SQLException sqle) {
            BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
            BitLog.fatal(sqle.getStackTrace());
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            bex.addMessageParam("Peticion");
            throw bex;
        } catch (Exception ex) {
            BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
            BitLog.fatal(ex.getStackTrace());
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        } finally {
            if (conPri != null) {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception e) {
                        BitLog.warn("PeticionDAO.getListadoPetcionFiltro(): El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            } else {
                BitEjb.closeConnection(con, ps);
            }
        }
    }
    
    /**
     * Obtiene la peticion que cumple los criterios del filtro.
     * @param filtro El Filtro de busqueda.
     * @return la peticion que cumple los criterios del filtro
     * @throws RemoteException Si se produce una excepcion.
     */
    public PeticionData getPeticionFiltro(PeticionFiltroData filtro) throws RemoteException {
        // Delegates with a null connection, so a connection is opened and closed inside the call.
        return getPeticionFiltro(null, filtro);
    }

    /**
     * Obtiene la peticion que cumple los criterios del filtro.
     * @param conPri La conexion a la base de datos.
     * @param filtro El Filtro de busqueda.
     * @return la peticion que cumple los criterios del filtro
     * @throws RemoteException Si se produce una excepcion.
     */
    protected PeticionData getPeticionFiltro(Connection conPri, PeticionFiltroData filtro) throws RemoteException {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        StringBuffer qry = new StringBuffer();
        PeticionData pet = null;

        // The filtered query is wrapped in an ordered subquery and only rownum 1 is kept, which in
        // Oracle yields the newest matching request by PET_FECHA; a rownum filter at the same
        // level would be applied before the sort.
        qry.append("SELECT * FROM ( select ");
        qry.append("  PET_CODIGO, PET_CODPET, PET_CODMET, PET_CODCER, PET_NUMSER ");
        qry.append(", PET_URL, PET_FECHA, PET_VALIDO, PET_CAUSA, PET_DESCAU ");
        // The CLOB column and its table are added only when the filter asks for CRL data; the join
        // added further down then also drops requests that have no matching evidence row.
        if (filtro.leerCrl()) {
            qry.append(", COS_DATA ");
        }
        qry.append("from SIG_PETICI ");
        // SIG_METODO is joined only when filtering by method type, because only that condition
        // uses it.
        if (!BitCadena.esCadenaVacia(filtro.getTipoMetodo())) {
                qry.append(", SIG_METODO ");
        }
        if (filtro.leerCrl()) {
            qry.append(", SIG_CRLOCSP ");
        }
        // 1 = 1 lets each optional condition start with and, whether or not an earlier one was
        // added.
        qry.append("where 1 = 1 ");
        // Placeholders are added in the order certificate id, serial number, method type, URL. The
        // binds below repeat the same tests in the same order, so any new filter must sit at the
        // same position in both places.
        if (filtro.getIdCertificado() != null) {
            qry.append(" and PET_CODCER = ? ");
        }
        if (!BitCadena.esCadenaVacia(filtro.getNumeroSerie())) {
            qry.append(" and PET_NUMSER = ? ");
        }
        if (!BitCadena.esCadenaVacia(filtro.getTipoMetodo())) {
            qry.append(" and PET_CODMET = MET_CODIGO AND MET_TIPMET = ? ");
        }
        if (!BitCadena.esCadenaVacia(filtro.getUrl())) {
            qry.append(" and PET_URL = ? ");
        }
        if (filtro.leerCrl()) {
            qry.append(" and COS_CODIGO = PET_CODCOS ");
        }
        qry.append("order by PET_FECHA DESC ) where rownum=1 ");

        try {
            if (conPri != null) {
                con = conPri;
            } else {
                con = BitEjb.getConnection();
            }

            ps = con.prepareStatement(qry.toString());

            int psCounter = 1;

            // Example: a filter with only a serial number and a URL binds the serial at position 1
            // and the URL at position 2.
            if (filtro.getIdCertificado() != null) {
                ps.setInt(psCounter++, filtro.getIdCertificado().intValue());
            }
            if (!BitCadena.esCadenaVacia(filtro.getNumeroSerie())) {
                ps.setString(psCounter++, filtro.getNumeroSerie());
            }
            if (!BitCadena.esCadenaVacia(filtro.getTipoMetodo())) {
                ps.setString(psCounter++, filtro.getTipoMetodo());
            }
            if (!BitCadena.esCadenaVacia(filtro.getUrl())) {
                ps.setString(psCounter++, filtro.getUrl());
            }

            rs = ps.executeQuery();

            // When nothing matches, the method returns null rather than an empty object.
            if (rs.next()) {
                pet = new PeticionData();
                pet.setId(new Integer(rs.getInt("PET_CODIGO")));
                int idPet = rs.getInt("PET_CODPET");
                pet.setIdPeticion((idPet == 0) ? null : new Integer(idPet));
                pet.setIdMetodo(new Integer(rs.getInt("PET_CODMET")));
                // Here the serial number is the request's own PET_NUMSER, since no link table is
                // joined.
                pet.setNumeroSerie(rs.getString("PET_NUMSER"));
                pet.setFecha(rs.getTimestamp("PET_FECHA"));
                pet.setIdCertificado(new Integer(rs.getInt("PET_CODCER")));
                pet.setUrl(rs.getString("PET_URL"));
                pet.setValido("S".equals(rs.getString("PET_VALIDO")));
                pet.setCausa(rs.getString("PET_CAUSA"));
                pet.setDescripcionCausa(rs.getString("PET_DESCAU"));
                // With CRL data requested, the CLOB is handed to clobToCrl and OCSP responses are
                // not parsed here; a null result leaves the request without a CRL.
                if (filtro.leerCrl()) {
                    CRL crl = new CRL();
                    X509CRL x509crl = CertificadoFactory.clobToCrl(rs.getClob("COS_DATA"));
                    if (x509crl != null) {
                        crl.setX509CRL(x509crl);
                        pet.setCrl(crl);
                    }
                }
            }
            
            return pet;

        } catch (BitException bex) {
            BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
            throw bex;
        } catch (SQLException sqle) {
            BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
            BitLog.fatal(sqle.getStackTrace());
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            bex.addMessageParam("Peticion");
            throw bex;
        } catch (Exception ex) {
            BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
            BitLog.fatal(ex.getStackTrace());
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        } finally {
            if (conPri != null) {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception e) {
                        BitLog.warn("PeticionDAO.getListadoPetcionFiltro(): El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            } else {
                BitEjb.closeConnection(con, ps);
            }
        }
    }
    
    /**
     * Obtiene la peticion asociada al resultado de la firma de un firmante.
     * @param digestSignatura El digest del resultado de la firma.
     * @param x509Certificate El certificado del usuario que firmo.
     * @return la peticion asociada al resultado de la firma.
     * @throws RemoteException Si se produce una excepcion.
     */
    public PeticionData getPeticionDigestSignaturaCertificado(byte[] digestSignatura, X509Certificate x509Certificate, int idDoc) throws RemoteException {
        // Delegates with a null connection, so a connection is opened and closed inside the call.
        return getPeticionDigestSignaturaCertificado(null, digestSignatura, x509Certificate, idDoc);
    }

    /**
     * Obtiene la peticion asociada al resultado de la firma de un firmante.
     * @param conPri La conexion a la base de datos.
     * @param digestSignatura El digest del resultado de la firma.
     * @param x509Certificate El certificado del usuario que firmo.
     * @return la peticion asociada al resultado de la firma.
     * @throws RemoteException Si se produce una excepcion.
     */
    protected PeticionData getPeticionDigestSignaturaCertificado(Connection conPri, byte[] digestSignatura, X509Certificate x509Certificate, int idDoc) throws RemoteException {

        Connection con = null;
        PreparedStatement psFim = null;
        PreparedStatement psSel = null;
        ResultSet rsFim = null;
        ResultSet rsSel = null;
        ResultSet rs = null;

        StringBuffer qryFim = new StringBuffer();
        StringBuffer qrySel = new StringBuffer();
        PeticionData pet = null;

        // The first query finds requests made for a signer whose signature digest, certificate
        // serial and document match. The second finds requests made for seals whose signer belongs
        // to the same document, matched by the seal's signature digest instead.
        qryFim.append(" select PET_CODIGO, PET_CODPET, PET_CODMET, PET_CODCER, PET_NUMSER, PET_URL, PET_FECHA ");
        qryFim.append(" ,PET_VALIDO, COS_DATA, PET_CAUSA, PET_DESCAU, MET_TIPMET  ");
        qryFim.append(" from SIG_FIRMAN, SIG_PETFIM, SIG_PETICI, SIG_METODO, SIG_CRLOCSP ");
        qryFim.append(" where FIM_CODIGO = PFI_CODFIM ");
        qryFim.append(" and PFI_CODPET = PET_CODIGO ");
        qryFim.append(" and PET_CODMET = MET_CODIGO ");
        qryFim.append(" and COS_CODIGO   = PET_CODCOS ");
        qryFim.append(" and FIM_DIGEST = ? ");
        qryFim.append(" and PFI_NUMSER = ? ");
        qryFim.append(" and FIM_CODDOC = ?");
        
        qrySel.append(" select PET_CODIGO, PET_CODPET, PET_CODMET, PET_CODCER, PET_NUMSER, PET_URL, PET_FECHA ");
        qrySel.append(" ,PET_VALIDO, COS_DATA, PET_CAUSA, PET_DESCAU, MET_TIPMET  ");
        qrySel.append(" from SIG_SELLO, SIG_PETSEL, SIG_PETICI, SIG_METODO, SIG_FIRMAN, SIG_CRLOCSP ");
        qrySel.append(" where SEL_CODIGO = PSE_CODSEL ");
        qrySel.append(" and PSE_CODPET = PET_CODIGO ");
        qrySel.append(" and PET_CODMET = MET_CODIGO ");
        qrySel.append(" and SEL_CODFIM = FIM_CODIGO ");
        qrySel.append(" and COS_CODIGO   = PET_CODCOS ");
        qrySel.append(" and SEL_SIGDIG = ? ");
        qrySel.append(" and PSE_NUMSER = ?");
        qrySel.append(" and FIM_CODDOC = ? ");

        try {
            if (conPri != null) {
                con = conPri;
            } else {
                con = BitEjb.getConnection();
            }

            psFim = con.prepareStatement(qryFim.toString());
            psSel = con.prepareStatement(qrySel.toString());

            int psCounter = 1;

            // Both queries take the same three values: the digest as Base64 text, the serial
            // number as the decimal string from BigInteger.toString, and the document id. The
            // stored digest and serial columns must hold these same text forms to match.
            psFim.setString(psCounter++, Base64.encodeBytes(digestSignatura));
            psFim.setString(psCounter++, x509Certificate.getSerialNumber().toString());
            psFim.setInt(psCounter++, idDoc);
            
            // The counter is reset because each statement numbers its parameters from 1.
            psCounter = 1;

            psSel.setString(psCounter++, Base64.encodeBytes(digestSignatura));
            psSel.setString(psCounter++, x509Certificate.getSerialNumber().toString());
            psSel.setInt(psCounter++, idDoc);

            rsFim = psFim.executeQuery();
            rsSel = psSel.executeQuery();
            
            // Only the first row of each result is used. When both queries match, the seal row
            // replaces the signer row, so the seal request wins; when neither matches, pet stays
            // null.
            if (rsFim.next()) {
                rs = rsFim;
            }
            
            if (rsSel.next()) {
                rs = rsSel;
            }

            if (rs != null) {
                pet = new PeticionData();
                pet.setId(new Integer(rs.getInt("PET_CODIGO")));
                int idPet = rs.getInt("PET_CODPET");
                pet.setIdPeticion((idPet == 0) ? null : new Integer(idPet));
                pet.setIdMetodo(new Integer(rs.getInt("PET_CODMET")));
                pet.setNumeroSerie(rs.getString("PET_NUMSER"));
                pet.setFecha(rs.getTimestamp("PET_FECHA"));
                pet.setIdCertificado(new Integer(rs.getInt("PET_CODCER")));
                pet.setUrl(rs.getString("PET_URL"));
                pet.setValido("S".equals(rs.getString("PET_VALIDO")));
                pet.setCausa(rs.getString("PET_CAUSA"));
                pet.setDescripcionCausa(rs.getString("PET_DESCAU"));
                // The CLOB is decoded the same way as in the listing methods: read whole, then
                // Base64-decoded, with an empty CLOB giving null.
                Clob clob = rs.getClob("COS_DATA");
                byte[] encoded = null;
                if (clob.length() > 0) {
                    BufferedReader br = new BufferedReader(clob.getCharacterStream(), (int)clob.length());
                    char[] buffer = new char[(int)clob.length()];
                    IOUtils.read(br, buffer);
                    String base64 = new String(buffer);
                    encoded = Base64.decode(base64);
                }

                String tipoMetodo = rs.getString("MET_TIPMET");

                readCRLorOCSP(tipoMetodo, pet, encoded);
            }
            
            return pet;

        } catch (BitException bex) {
            BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
            throw bex;
        } catch (SQLException sqle) {
            BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
            BitLog.fatal(sqle.getStackTrace());
            // The error carries the signer query text even when the seal query was the one that
            // failed.
            BitException bex = new BitException("BIT-BDA003", sqle, qryFim.toString());
            bex.addMessageParam("PeticionDigestSignaturaCertificado");
            throw bex;
        } catch (Exception ex) {
            BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
            BitLog.fatal(ex.getStackTrace());
            BitException bex = new BitException("BIT-UNK000", ex, qryFim.toString());
            throw bex;
        } finally {
            if (conPri != null) {
                // With a caller connection, both statements are closed only when both were
                // prepared.
                if (psFim != null && psSel != null) {
                    try {
                        psFim.close();
                        psSel.close();
                    } catch (Exception e) {
                        BitLog.warn("PeticionDAO.getListadoPetcionFiltro(): El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            } else {
                BitEjb.closeConnection(con, psFim, psSel);
            }
        }
    }
    
    /**
     * Looks up one request by its key, opening and closing its own connection.
     */
    public PeticionData getPeticion(Integer idPeticion) throws RemoteException {
    	return getPeticion(null, idPeticion);
    }
    
    /**
     * Reads one request by PET_CODIGO together with its method type and evidence. PET_CODPET is
     * not selected, so the returned object leaves the parent request unset. idPeticion must not be
     * null, because it is unboxed for the bind.
     */
    protected PeticionData getPeticion(Connection conPri, Integer idPeticion) throws RemoteException {

        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        StringBuffer qry = new StringBuffer();
        PeticionData pet = null;

        qry.append(" select PET_CODIGO, PET_CODMET, PET_CODCER, PET_NUMSER, PET_URL, PET_FECHA, ");
        qry.append(" PET_VALIDO, COS_DATA, PET_CAUSA, PET_DESCAU, MET_TIPMET  ");
        qry.append(" from SIG_PETICI, SIG_METODO, SIG_CRLOCSP ");
        qry.append(" where PET_CODMET = MET_CODIGO ");
        qry.append(" and COS_CODIGO = PET_CODCOS ");
        qry.append(" and PET_CODIGO = ?");

        try {
            if (conPri != null) {
                con = conPri;
            } else {
                con = BitEjb.getConnection();
            }

            ps = con.prepareStatement(qry.toString());
            ps.setInt(1, idPeticion.intValue());

            
            BitLog.debug("PeticionDAO: idPeticion = " + idPeticion);
            BitLog.debug(qry.toString());
            
            rs = ps.executeQuery();
            
            // When no row matches, the method returns null.
            if (rs != null && rs.next()) {
             
            	pet = new PeticionData();
                pet.setId(new Integer(rs.getInt("PET_CODIGO")));
                pet.setIdMetodo(new Integer(rs.getInt("PET_CODMET")));
                pet.setIdCertificado(new Integer(rs.getInt("PET_CODCER")));
                pet.setNumeroSerie(rs.getString("PET_NUMSER"));
                pet.setUrl(rs.getString("PET_URL"));
                pet.setFecha(rs.getTimestamp("PET_FECHA"));
                pet.setValido("S".equals(rs.getString("PET_VALIDO")));
                pet.setCausa(rs.getString("PET_CAUSA"));
                pet.setDescripcionCausa(rs.getString("PET_DESCAU"));
                
                Clob clob = rs.getClob("COS_DATA");
                byte[] encoded = null;
                if (clob.length() > 0) {
                    BufferedReader br = new BufferedReader(clob.getCharacterStream(), (int)clob.length());
                    char[] buffer = new char[(int)clob.length()];
                    IOUtils.read(br, buffer);
                    String base64 = new String(buffer);
                    encoded = Base64.decode(base64);
                }

                String tipoMetodo = rs.getString("MET_TIPMET");

                readCRLorOCSP(tipoMetodo, pet, encoded);
            }
            
            return pet;
            
        } catch (BitException bex) {
            BitLog.fatal("Se ha producido una BitException: " + bex.getMessage());
            throw bex;
        } catch (SQLException sqle) {
            BitLog.fatal("Se ha producido una SQLException: " + sqle.getMessage());
            BitLog.fatal(sqle.getStackTrace());
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            bex.addMessageParam("PeticionDigestSignaturaCertificado");
            throw bex;
        } catch (Exception ex) {
            BitLog.fatal("Se ha producido una excepcion: " + ex.getMessage());
            BitLog.fatal(ex.getStackTrace());
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        } finally {
            if (conPri != null) {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Exception e) {
                        BitLog.warn("PeticionDAO.getListadoPetcionFiltro(): El objeto PreparedStatement no se ha cerrado correctamente");
                    }
                }
            } else {
                BitEjb.closeConnection(con, ps);
            }
        }
        
    }
    
    /**
     * Rebuilds the evidence object from the decoded bytes based on the method type: CRL and LDAP
     * types are tried first as a CRL, and any other type first as an OCSP response. If the first
     * parse throws, a warning is logged and the other format is tried; only a failure of that
     * second attempt reaches the caller. Example: an OCSP response stored under an LDAP method
     * fails in getCrl, is logged, and ends up in pet as a BasicOCSPResp.
     */
    private void readCRLorOCSP(String tipoMetodo, PeticionData pet, byte[] encoded) throws BitException, IOException {
	    if (TipoMetodo.TIPOMET_CRL.getCodigoLOV().equals(tipoMetodo) 
	    		||
	    		TipoMetodo.TIPOMET_LDAP.getCodigoLOV().equals(tipoMetodo)) {
	    	try {
		    	CRL crl = new CRL();
		        crl.setX509CRL(CertificadoFactory.getCrl(encoded));
		        pet.setCrl(crl);
	    	} catch (Exception e) { //Puede que sea una respuesta OCSP
	    		BitLog.warn("No se pudo recuperar el contenido de la verificacion como CRL. Se intenta como OCSP:" + e.toString());
	    		ASN1InputStream asn1 = new ASN1InputStream(encoded);
		        BasicOCSPResponse basicOCSPResponse = new BasicOCSPResponse((ASN1Sequence)asn1.readObject());
		        pet.setRespuestaOCSP(new BasicOCSPResp(basicOCSPResponse));
	    	}
	    } else { // es OCSP
	    	try {
		    	ASN1InputStream asn1 = new ASN1InputStream(encoded);
		        BasicOCSPResponse basicOCSPResponse = new BasicOCSPResponse((ASN1Sequence)asn1.readObject());
		        pet.setRespuestaOCSP(new BasicOCSPResp(basicOCSPResponse));
	    	} catch (Exception e) { //Puede que sea una CRL
	    		BitLog.warn("No se pudo recuperar el contenido de la verificacion como OCSP. Se intenta como CRL:" + e.toString());
	    		CRL crl = new CRL();
		        crl.setX509CRL(CertificadoFactory.getCrl(encoded));
		        pet.setCrl(crl);
	    	}
	    }
    }
}
