/*
 * Session bean that reads, inserts and deletes rows of SIGNATURA_API_PROPERTIES over JDBC, each
 * call opening its own connection from BitEjb and closing it in a finally block. The three read
 * methods share one SELECT prefix and the consultar helper, which maps rows to value objects,
 * while an insert takes its id from a database sequence. Every SQL or BitException failure goes
 * through error, which logs it and marks the container transaction for rollback, so
 * setSessionContext must have run before any failure.
 */
package es.bralera.signatura.web.ejb;

import es.bralera.signatura.utils.BitEjb;
import es.bralera.signatura.utils.BitException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Logger;

/**
 * Session Bean of the signature API properties records (table SIGNATURA_API_PROPERTIES). The
 * last record inserted holds the current properties.
 */
public class SignaturaAPIPropertiesEJBBean implements SessionBean {

    private static Logger log = Logger.getLogger(SignaturaAPIPropertiesEJBBean.class);

    /**
     * Ends in a space so the where or order by clause can be appended directly.
     */
    private static final String SELECT = "select SAP_ID, SAP_TEXTO, SAP_USUCRE, SAP_FECCRE from SIGNATURA_API_PROPERTIES ";

    /**
     * Set by the container, and used by error to request rollback.
     */
    private SessionContext ctx = null;

    public void ejbCreate() {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException {
        this.ctx = ctx;
    }

    public void ejbRemove() throws EJBException {
    }

    public void ejbActivate() throws EJBException {
    }

    public void ejbPassivate() throws EJBException {
    }

    /**
     * All the records, oldest first.
     */
    public ArrayList obtenerRegistros() throws RemoteException {
        // Ordered by SAP_ID, so oldest first holds as long as ids grow with each insert.
        return consultar(SELECT + "order by SAP_ID", null);
    }

    /**
     * The record with that id, or null.
     */
    public SignaturaAPIPropertiesVO obtenerRegistroPorId(BigDecimal id) throws RemoteException {
        ArrayList registros = consultar(SELECT + "where SAP_ID = ?", id);
        // An empty list means no such id; otherwise the first row is returned.
        return registros.isEmpty() ? null : (SignaturaAPIPropertiesVO) registros.get(0);
    }

    /**
     * The last record inserted, or null if there is none.
     */
    public SignaturaAPIPropertiesVO obtenerUltimoRegistro() throws RemoteException {
        // The subquery picks the highest SAP_ID, so the latest record is the one with the largest
        // id; an empty table gives no rows and so null.
        ArrayList registros = consultar(SELECT + "where SAP_ID = (select MAX(SAP_ID) from SIGNATURA_API_PROPERTIES)", null);
        return registros.isEmpty() ? null : (SignaturaAPIPropertiesVO) registros.get(0);
    }

    /**
     * Inserts the record with a new id from the sequence, which is set on it; without a creation
     * date it takes the current one.
     */
    public void insertarRegistro(SignaturaAPIPropertiesVO registro) throws RemoteException {
        String qry = "insert into SIGNATURA_API_PROPERTIES (SAP_ID, SAP_TEXTO, SAP_USUCRE, SAP_FECCRE) values (?, ?, ?, ?)";
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = BitEjb.getConnection();
            // The id is set on the caller's object before the insert, so it stays there even if
            // executeUpdate then fails.
            registro.setSapId(new BigDecimal(BitEjb.getSecuencia(con, "SIGNATURA_API_PROPERTIES_SEQ")));
            if (registro.getSapFechaCre() == null) {
                registro.setSapFechaCre(new Date());
            }
            ps = con.prepareStatement(qry);
            ps.setBigDecimal(1, registro.getSapId());
            ps.setString(2, registro.getSapTexto());
            ps.setString(3, registro.getSapUsuCre());
            // Stored as a Timestamp so the time of day is kept, not just the date.
            ps.setTimestamp(4, new Timestamp(registro.getSapFechaCre().getTime()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // Each operation reports its own code: BDA003 for queries, BDA005 for inserts, BDA009
            // for deletes.
            throw error("BIT-BDA005", e, qry);
        } catch (BitException e) {
            throw error(e);
        } finally {
            BitEjb.closeConnection(con, ps);
        }
    }

    public void borrarRegistro(BigDecimal id) throws RemoteException {
        String qry = "delete from SIGNATURA_API_PROPERTIES where SAP_ID = ?";
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = BitEjb.getConnection();
            ps = con.prepareStatement(qry);
            ps.setBigDecimal(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw error("BIT-BDA009", e, qry);
        } catch (BitException e) {
            throw error(e);
        } finally {
            BitEjb.closeConnection(con, ps);
        }
    }

    /**
     * Runs the query, with the id as its only parameter when there is one.
     */
    private ArrayList consultar(String qry, BigDecimal id) throws RemoteException {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = BitEjb.getConnection();
            ps = con.prepareStatement(qry);
            // A null id means the query has no placeholder, as in the list and latest queries.
            if (id != null) {
                ps.setBigDecimal(1, id);
            }
            ResultSet rs = ps.executeQuery();
            ArrayList registros = new ArrayList();
            while (rs.next()) {
                registros.add(new SignaturaAPIPropertiesVO(rs.getBigDecimal("SAP_ID"), rs.getString("SAP_TEXTO"),
                        rs.getString("SAP_USUCRE"), rs.getTimestamp("SAP_FECCRE")));
            }
            return registros;
        } catch (SQLException e) {
            throw error("BIT-BDA003", e, qry);
        } catch (BitException e) {
            throw error(e);
        } finally {
            BitEjb.closeConnection(con, ps);
        }
    }

    private BitException error(String codigo, SQLException e, String qry) {
        BitException bex = new BitException(codigo, e, qry);
        // The table name is added as a message parameter for the error text.
        bex.addMessageParam("SignaturaAPIProperties");
        return error(bex);
    }

    /**
     * Logs the error and marks the transaction for rollback.
     */
    private BitException error(BitException e) {
        log.error(e.getMessage(), e);
        // Marking rollback before returning lets the caller throw the exception while the
        // container undoes the work done in the transaction.
        ctx.setRollbackOnly();
        return e;
    }
}
