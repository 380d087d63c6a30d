/*
 * Maps rows of SIG_SELLO to SelloData objects and back through JDBC, and also writes and deletes
 * the linked rows in SIG_PETSEL. Each public method passes a null connection to a protected
 * overload. That overload either runs on the caller's connection or takes one from BitEjb, and the
 * finally block closes only what it obtained itself. Digests travel as byte arrays in SelloData
 * but are stored as Base64 text, so reads decode and writes or lookups encode. Order matters
 * between calls: insSello returns the new key without storing it in the SelloData, yet
 * insPeticionSello reads sel.getId(); and SIG_PETSEL links must be deleted while their SIG_SELLO
 * rows still exist.
 */
package es.bralera.signatura.dao;

import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.data.SelloListadoData;
import es.bralera.signatura.utils.Base64;
import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;
import es.bralera.signatura.utils.BitLog;
import es.bralera.signatura.validacion.ResultadoValidacionCertificado;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Objeto DAO para el procesamiento de la entidad SelloData
 *
 * @see SelloData
 */

public final class SelloDAO {

    /**
     * Eagerly built single instance handed out by getDAO; the class keeps no other fields, so
     * every call works only on its own locals and callers share nothing through it.
     */
    private static SelloDAO dao = new SelloDAO();

    /**
     * Private so the instance in dao is the only one.
     */
    private SelloDAO() {
    }

    public static SelloDAO getDAO()
    { return dao; }

    /**
     * The null connection makes the overload take its own connection from BitEjb and hand it back
     * to BitEjb when done.
     */
    public SelloListadoData getListadoSellosFirmante(int idFim) throws RemoteException
    { return getListadoSellosFirmante(null, idFim); }

    /**
     * With a non-null conPri the query runs on the caller's connection, inside whatever
     * transaction the caller holds, and only the statement is closed afterwards. The result is an
     * empty SelloListadoData, never null, when idFim has no rows.
     */
    protected SelloListadoData getListadoSellosFirmante(Connection conPri, int idFim) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer qry = new StringBuffer();
        SelloListadoData listSel = null;
        SelloData sel = null;
        int psCounter = 1;

        qry.append(" select SEL_CODIGO, SEL_FECHA, SEL_CODFIM, SEL_RUTA, SEL_MESDIG, SEL_SIGDIG, SEL_URLSEL, SEL_ALGOR, SEL_TIPO from SIG_SELLO ");
        // "1=1" lets every filter start with "and", so conditions can be added without tracking
        // which one comes first.
        qry.append(" where 1=1 ");
        qry.append(" and SEL_CODFIM = ? ");

        try {

            // The finally block tests conPri again, not con, to decide who owns the connection, so
            // this choice decides whether it gets closed here.
            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            // psCounter starts at 1 because JDBC parameter indexes are 1-based; each bind advances
            // it to the next placeholder.
            ps.setInt(psCounter++, idFim);
            rs = ps.executeQuery();

            listSel = new SelloListadoData();

            // SEL_ALGOR is selected and copied into the object here, like the other listed
            // columns.
            while (rs.next())
            {
                sel = new SelloData();
                sel.setId(rs.getInt("SEL_CODIGO"));
                sel.setFechaSellado(rs.getTimestamp("SEL_FECHA"));
                sel.setIdFirmante(rs.getInt("SEL_CODFIM"));
                sel.setRutaFichero(rs.getString("SEL_RUTA"));
                // The digest columns hold the Base64 text written by insSello and setSello;
                // decoding restores the original byte arrays.
                sel.setMessageDigest(Base64.decode(rs.getString("SEL_MESDIG")));
                sel.setSignaturaDigest(Base64.decode(rs.getString("SEL_SIGDIG")));
                sel.setUrl(rs.getString("SEL_URLSEL"));
                sel.setTipo(rs.getString("SEL_TIPO"));
                sel.setAlgoritmo(rs.getString("SEL_ALGOR"));

                // Rellenamos el objeto "listSel" con el sello recuperado
                listSel.pushData(sel);
            }

            //Devolvemos el objeto "listSel" con los datos recuperados correctamente
            return listSel;
        }
        catch (BitException bex)
        {
            // Rethrown unchanged ahead of the generic catch below, so a BitException raised inside
            // the try keeps its own code instead of being rewrapped as BIT-UNK000.
            throw bex;
        }
        catch (SQLException sqle) {
            // SQL failures carry code BIT-BDA003, the query text and two message parameters: the
            // entity label and the searched key. For example, idFim 42 adds "SellosFirmante" and
            // "42".
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            bex.addMessageParam("SellosFirmante");
            bex.addMessageParam(String.valueOf(idFim));
            throw bex;
        }
        catch (Exception ex) {
            // Any other exception becomes BIT-UNK000 with the query text and no message
            // parameters.
            BitException bex = new BitException("BIT-UNK000", ex,
                qry.toString());
            throw bex;
        }
        finally {
            // Closing conPri would end the caller's work on it, so only the statement is closed; a
            // failure to close it is logged as a warning and does not replace the outcome of the
            // try.
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    /**
     * A version of 0 means the version filter is left out.
     */
    public SelloListadoData getListadoSellosDocumento(int idDoc, int versionJerarquiaFirmas) throws RemoteException
    { return getListadoSellosDocumento(null, idDoc,  versionJerarquiaFirmas); }

    /**
     * Walks from the document to its stamps: SIG_FIRMAN rows with FIM_CODDOC equal to idDoc,
     * SIG_FIRMA through FIM_CODFIR, and SIG_SELLO rows whose SEL_CODFIM points at those SIG_FIRMAN
     * keys. A nonzero versionJerarquiaFirmas keeps only SIG_FIRMA rows with that FIR_JFIVER.
     */
    protected SelloListadoData getListadoSellosDocumento(Connection conPri, int idDoc, int versionJerarquiaFirmas) throws RemoteException{
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer qry = new StringBuffer();
        SelloListadoData listSel = null;
        SelloData sel = null;
        int psCounter = 1;

        qry.append(" select SEL_CODIGO, SEL_FECHA, SEL_CODFIM, SEL_RUTA, SEL_MESDIG, SEL_SIGDIG, SEL_URLSEL, SEL_ALGOR, SEL_TIPO from SIG_SELLO, SIG_FIRMAN, SIG_FIRMA ");
        qry.append(" where 1=1 ");
        qry.append(" and SEL_CODFIM = FIM_CODIGO ");
        qry.append(" and FIM_CODFIR = FIR_CODIGO ");
        qry.append(" and FIM_CODDOC = ? ");
        // This conditional append and the conditional bind below test the same value, so the
        // placeholder count always matches the bound values. For example, idDoc 7 with version 0
        // binds only 7, while version 3 binds 7 and then 3. Changing one test without the other
        // breaks the statement.
        if (versionJerarquiaFirmas!=0){qry.append(" and FIR_JFIVER= ? ");}
        try {
            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            ps.setInt(psCounter++, idDoc);
            if (versionJerarquiaFirmas!=0){ps.setInt(psCounter++, versionJerarquiaFirmas);}
            rs = ps.executeQuery();

            listSel = new SelloListadoData();

            while (rs.next())
            {
                sel = new SelloData();
                sel.setId(rs.getInt("SEL_CODIGO"));
                sel.setFechaSellado(rs.getTimestamp("SEL_FECHA"));
                sel.setIdFirmante(rs.getInt("SEL_CODFIM"));
                sel.setRutaFichero(rs.getString("SEL_RUTA"));
                sel.setMessageDigest(Base64.decode(rs.getString("SEL_MESDIG")));
                sel.setSignaturaDigest(Base64.decode(rs.getString("SEL_SIGDIG")));
                sel.setUrl(rs.getString("SEL_URLSEL"));
                sel.setTipo(rs.getString("SEL_TIPO"));
                sel.setAlgoritmo(rs.getString("SEL_ALGOR"));

                // Rellenamos el objeto "listSel" con el sello recuperado
                listSel.pushData(sel);
            }

            //Devolvemos el objeto "listSel" con los datos recuperados correctamente
            return listSel;
        }
        catch (BitException bex)
        {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA003", sqle, qry.toString());
            // Only idDoc goes into the message; the version filter is not reported.
            bex.addMessageParam("SellosDocumento");
            bex.addMessageParam(String.valueOf(idDoc));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex,
                qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    /**
     * Returns the key taken from the sequence. The SelloData passed in is not given that key, so a
     * caller who then calls insPeticionSello must first set it on the object.
     */
    public int insSello(SelloData sel) throws RemoteException
    { return insSello(null, sel); }

    protected int insSello(Connection conPri, SelloData sel) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append("insert into SIG_SELLO (");
        // SEL_ALGOR comes before SEL_URLSEL here, unlike in the select lists, and the binds below
        // follow this insert order. Moving a column therefore means moving its bind as well.
        qry.append("  SEL_CODIGO, SEL_FECHA, SEL_CODFIM, SEL_RUTA, SEL_MESDIG, SEL_SIGDIG, SEL_ALGOR, SEL_URLSEL, SEL_TIPO ");
        qry.append(") values (");
        qry.append("  ?, ?, ?, ?, ?, ?, ?, ?, ? ");
        qry.append(")");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            // The key is read from SIG_SEQSEL before the insert and parsed as an int. A
            // non-numeric value throws NumberFormatException, which is reported as BIT-UNK000 and
            // means no row is inserted.
            int id = Integer.parseInt(BitEjb.getSecuencia("SIG_SEQSEL"));
            int psCounter = 1;
            ps.setInt(psCounter++, id);
            ps.setTimestamp(psCounter++, sel.getFechaSellado());
            ps.setInt(psCounter++, sel.getIdFirmante());
            ps.setString(psCounter++, sel.getRutaFichero());
            // The digest is stored in the same Base64 form that getSello(byte[]) later produces
            // when it looks a row up by digest.
            ps.setString(psCounter++, Base64.encodeBytes(sel.getMessageDigest()));
            ps.setString(psCounter++, Base64.encodeBytes(sel.getSignaturaDigest()));
            ps.setString(psCounter++, sel.getAlgoritmo());
            ps.setString(psCounter++, sel.getUrl());
            ps.setString(psCounter++, sel.getTipo());
            ps.executeUpdate();
            // The key is returned only after executeUpdate completes; any failure before that
            // leaves the method through a BitException instead.
            return id;
        }
        catch (BitException bex)
        {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
            bex.addMessageParam("Sello");
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex,
                qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }


    public void setSello(SelloData sel) throws RemoteException {
        setSello(null, sel);
    }

    /**
     * Overwrites the date, firmante, path and both digests of the row whose SEL_CODIGO equals
     * sel.getId(). The algorithm, URL and type columns keep their stored values. If no row
     * matches, executeUpdate changes nothing and no error is raised.
     */
    protected void setSello(Connection conPri, SelloData sel) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append(" update SIG_SELLO ");
        qry.append(" set SEL_FECHA = ? , SEL_CODFIM = ? , SEL_RUTA = ?, SEL_MESDIG = ?, SEL_SIGDIG = ? ");
        qry.append(" where SEL_CODIGO = ? ");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setTimestamp(psCounter++, sel.getFechaSellado());
            ps.setInt(psCounter++, sel.getIdFirmante() );
            ps.setString(psCounter++, sel.getRutaFichero() );
            ps.setString(psCounter++, Base64.encodeBytes(sel.getMessageDigest()));
            ps.setString(psCounter++, Base64.encodeBytes(sel.getSignaturaDigest()));
            // The key is bound last because the WHERE placeholder follows the five SET
            // placeholders.
            ps.setInt(psCounter++, sel.getId() );

            ps.executeUpdate();

        }
        catch (BitException bex)
        {
            throw bex;
        }
        catch (SQLException sqle) {
            // Update failures share code BIT-BDA005 with inserts; they carry only the "Sello"
            // label and no key.
            BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
            bex.addMessageParam("Sello");
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex,
                qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public SelloData getSello(int id) throws RemoteException {
        return getSello(null, id);
    }

    /**
     * Returns null when no row has SEL_CODIGO equal to id. If several rows came back, the loop
     * would keep only the last one read.
     */
    protected SelloData getSello(Connection conPri, int id) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();
        ResultSet rs = null;
        SelloData sel = null;

        // The select order differs from the listing queries, but every column is read by name, so
        // the order has no effect on the mapping.
        qry.append(" select SEL_CODIGO, SEL_CODFIM, SEL_FECHA, SEL_RUTA, SEL_MESDIG, SEL_SIGDIG, SEL_ALGOR, SEL_URLSEL, SEL_TIPO from SIG_SELLO ");
        qry.append(" where SEL_CODIGO = ? ");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, id);
            rs = ps.executeQuery();

            while (rs.next())
            {
                sel = new SelloData();
                sel.setId(rs.getInt("SEL_CODIGO"));
                sel.setFechaSellado(rs.getTimestamp("SEL_FECHA"));
                sel.setIdFirmante(rs.getInt("SEL_CODFIM"));
                sel.setRutaFichero(rs.getString("SEL_RUTA"));
                sel.setMessageDigest(Base64.decode(rs.getString("SEL_MESDIG")));
                sel.setSignaturaDigest(Base64.decode(rs.getString("SEL_SIGDIG")));
                sel.setUrl(rs.getString("SEL_URLSEL"));
                sel.setTipo(rs.getString("SEL_TIPO"));
                sel.setAlgoritmo(rs.getString("SEL_ALGOR"));
            }
            return sel;
        }
        catch (BitException bex)
        {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
            bex.addMessageParam("Sello");
            bex.addMessageParam(String.valueOf(id));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex,
                qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public SelloData getSello(byte[] digest) throws RemoteException {
        return getSello(null, digest);
    }

    /**
     * Finds a row by comparing the Base64 form of digest with SEL_MESDIG, so it matches rows
     * written through the same encoding in insSello or setSello. With no match it returns null;
     * with several, it returns the last row read.
     */
    protected SelloData getSello(Connection conPri, byte[] digest) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();
        ResultSet rs = null;
        SelloData sel = null;

        qry.append(" select SEL_CODIGO, SEL_CODFIM, SEL_FECHA, SEL_RUTA, SEL_MESDIG, SEL_SIGDIG, SEL_ALGOR, SEL_URLSEL, SEL_TIPO from SIG_SELLO ");
        qry.append(" where SEL_MESDIG = ? ");

        try {
            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            // The comparison is on text, so the stored column must hold exactly the string that
            // encodeBytes produces for these bytes.
            ps.setString(psCounter++, Base64.encodeBytes(digest));
            rs = ps.executeQuery();

            while (rs.next())
            {
                sel = new SelloData();
                sel.setId(rs.getInt("SEL_CODIGO"));
                sel.setFechaSellado(rs.getTimestamp("SEL_FECHA"));
                sel.setIdFirmante(rs.getInt("SEL_CODFIM"));
                sel.setRutaFichero(rs.getString("SEL_RUTA"));
                sel.setMessageDigest(Base64.decode(rs.getString("SEL_MESDIG")));
                sel.setSignaturaDigest(Base64.decode(rs.getString("SEL_SIGDIG")));
                sel.setUrl(rs.getString("SEL_URLSEL"));
                sel.setTipo(rs.getString("SEL_TIPO"));
                sel.setAlgoritmo(rs.getString("SEL_ALGOR"));
            }
            return sel;
        }
        catch (BitException bex)
        {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA002", sqle, qry.toString());
            bex.addMessageParam("Sello");
            // The encoded digest, not the raw bytes, becomes the message parameter for this error.
            bex.addMessageParam(Base64.encodeBytes(digest));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex,
                qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public void delSello(int id) throws RemoteException
    { delSello(null, id); }

    /**
     * Deletes the row with key id; no matching row is not an error. SIG_PETSEL rows that point at
     * this key are left untouched by this method.
     */
    protected void delSello(Connection conPri, int id) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append("delete from SIG_SELLO ");
        qry.append("where SEL_CODIGO = ? ");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, id);
            ps.executeUpdate();
        }
        catch (BitException bex) {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
            bex.addMessageParam("Sello");
            bex.addMessageParam(String.valueOf(id));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    /**
     * Declares BitException rather than RemoteException, unlike the other public methods.
     */
    public void insPeticionSello( ResultadoValidacionCertificado pse, SelloData sel)
            throws BitException
    { insPeticionSello(null, pse, sel); }

    /**
     * Inserts one SIG_PETSEL row that ties sel.getId() to the request id, subject name and serial
     * number taken from pse. sel must already hold the key that insSello returned, because
     * insSello does not store it in the object.
     */
    protected void insPeticionSello(Connection conPri, ResultadoValidacionCertificado pse, SelloData sel)
            throws BitException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append("insert into SIG_PETSEL (");
        qry.append("  PSE_CODSEL, PSE_CODPET, PSE_SUBJEC, PSE_NUMSER ");
        qry.append(") values (");
        qry.append("  ?, ?, ?, ? ");
        qry.append(")");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, sel.getId());
            // The request id arrives as a String and is parsed here; a non-numeric value throws
            // NumberFormatException, which is reported as BIT-UNK000.
            ps.setInt(psCounter++, Integer.parseInt(pse.getIdPeticion()));
            ps.setString(psCounter++, pse.getSubjectName());
            ps.setString(psCounter++, pse.getNumeroSerie());

            ps.executeUpdate();

        }
        catch (BitException bex) {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA005", sqle, qry.toString());
            // The message label here is "ResultadoFirma", not "Sello".
            bex.addMessageParam("ResultadoFirma");
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public void delSellosFirmante (int idFim) throws RemoteException
    { delSellosFirmante(null, idFim); }

    /**
     * Deletes every SIG_SELLO row of firmante idFim; the count may be zero. Run
     * delPeticionesSelloFirmante first, because once these rows are gone its subquery can no
     * longer find the SIG_PETSEL links to delete.
     */
    protected void delSellosFirmante (Connection conPri, int idFim) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append("delete from SIG_SELLO ");
        qry.append("where SEL_CODFIM = ?  ");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, idFim);
            ps.executeUpdate();
        }
        catch (BitException bex) {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
            bex.addMessageParam("SelloFirmante");
            bex.addMessageParam(String.valueOf(idFim));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public void delPeticionesSelloFirmante (int idFim) throws RemoteException
    { delPeticionesSelloFirmante(null, idFim); }

    /**
     * Deletes the SIG_PETSEL rows whose PSE_CODSEL is the key of a stamp belonging to idFim. The
     * subquery reads SIG_SELLO when the statement runs, so this must come before delSellosFirmante
     * for the same firmante.
     */
    protected void delPeticionesSelloFirmante (Connection conPri, int idFim) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append("delete from SIG_PETSEL ");
        qry.append("where PSE_CODSEL IN (SELECT SEL_CODIGO FROM SIG_SELLO WHERE SEL_CODFIM = ? ) ");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, idFim);
            ps.executeUpdate();
        }
        catch (BitException bex) {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
            bex.addMessageParam("SelloPeticionFirmante");
            bex.addMessageParam(String.valueOf(idFim));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public void delPeticionesSellosFirmantesDocumento (int idDoc, int versionJerarquiaFirmas) throws RemoteException
    { delPeticionesSellosFirmantesDocumento (null, idDoc, versionJerarquiaFirmas); }

    /**
     * Deletes the SIG_PETSEL links of all stamps that getListadoSellosDocumento would return for
     * the same idDoc and version, using the same join inside an IN subquery. Like the firmante
     * variant, it must run while those SIG_SELLO rows still exist.
     */
    protected void delPeticionesSellosFirmantesDocumento (Connection conPri, int idDoc, int versionJerarquiaFirmas) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();

        qry.append("delete from SIG_PETSEL ");
        qry.append("where PSE_CODSEL IN (SELECT SEL_CODIGO FROM SIG_SELLO, SIG_FIRMAN, SIG_FIRMA where SEL_CODFIM = FIM_CODIGO and FIM_CODFIR = FIR_CODIGO and FIM_CODDOC = ? ");
        // The filter is appended before the closing parenthesis added on the next line, so it
        // stays inside the subquery; the bind below checks the same version value, so the
        // placeholders stay matched.
        if (versionJerarquiaFirmas!=0){qry.append("  and FIR_JFIVER = ? ");}
        qry.append(" ) ");

        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, idDoc);
            if (versionJerarquiaFirmas!=0){ ps.setInt(psCounter++, versionJerarquiaFirmas);}
            ps.executeUpdate();
        }
        catch (BitException bex) {
            throw bex;
        }
        catch (SQLException sqle) {
            BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
            bex.addMessageParam("SelloPeticionDocumento");
            bex.addMessageParam(String.valueOf(idDoc));
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }

    public SelloListadoData getSellosFirmanteTipo(int idFim, String tipo) throws RemoteException
    { return getSellosFirmanteTipo(null, idFim, tipo); }

    /**
     * Returns every row of firmante idFim whose SEL_TIPO equals tipo. The result object is created
     * before the query, so a search with no rows returns an empty list rather than null.
     */
    protected SelloListadoData getSellosFirmanteTipo(Connection conPri, int idFim, String tipo) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        StringBuffer qry = new StringBuffer();
        ResultSet rs = null;
        SelloData sel = null;
        SelloListadoData sellos = new SelloListadoData();

        // select * is safe here because each column is read by name below; the column order and
        // any extra columns in SIG_SELLO do not affect the mapping.
        qry.append("select * from SIG_SELLO ");
        qry.append("where SEL_CODFIM = ?  ");
        qry.append(" and SEL_TIPO = ? ");


        try {

            if (conPri != null) con = conPri;
            else con = BitEjb.getConnection();
            ps = con.prepareStatement(qry.toString());
            int psCounter = 1;
            ps.setInt(psCounter++, idFim);
            ps.setString(psCounter++, tipo);
            rs = ps.executeQuery();

            while (rs.next())
            {
                sel = new SelloData();
                sel.setId(rs.getInt("SEL_CODIGO"));
                sel.setFechaSellado(rs.getTimestamp("SEL_FECHA"));
                sel.setIdFirmante(rs.getInt("SEL_CODFIM"));
                sel.setRutaFichero(rs.getString("SEL_RUTA"));
                sel.setMessageDigest(Base64.decode(rs.getString("SEL_MESDIG")));
                sel.setSignaturaDigest(Base64.decode(rs.getString("SEL_SIGDIG")));
                sel.setUrl(rs.getString("SEL_URLSEL"));
                sel.setTipo(rs.getString("SEL_TIPO"));
                sel.setAlgoritmo(rs.getString("SEL_ALGOR"));
                sellos.pushData(sel);
            }
            return sellos;
        }
        catch (BitException bex) {
            throw bex;
        }
        catch (SQLException sqle) {
            // Read failures in this method carry code BIT-BDA009 and a single label, with neither
            // idFim nor tipo added as parameters.
            BitException bex = new BitException("BIT-BDA009", sqle, qry.toString());
            bex.addMessageParam("SelloDigestFirmante");
            throw bex;
        }
        catch (Exception ex) {
            BitException bex = new BitException("BIT-UNK000", ex, qry.toString());
            throw bex;
        }
        finally {
            if (conPri != null) {
                if (ps != null) { try {ps.close();} catch (Exception e){ BitLog.warn("El objeto PreparedStatement no se ha cerrado correctamente");}}
            }
            else
                BitEjb.closeConnection(con, ps);
        }
    }
}
