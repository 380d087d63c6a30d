/*
 * Serializable record of one properties entry (an id, a text, a creating user and a creation
 * date), passed by value from the remote bean to the cache.
 */
package es.bralera.signatura.web.ejb;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/*
 *  Clase Value Object con las propiedades de la API de signatura
 *
 */
public class SignaturaAPIPropertiesVO implements Serializable {

    private BigDecimal sapId;
    private String sapTexto;
    private String sapUsuCre;
    private Date sapFechaCre;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public SignaturaAPIPropertiesVO() {
    }

    /**
     * Stores the four given references as they are; the Date is kept, not copied, so later changes
     * to it show through the getter.
     */
    public SignaturaAPIPropertiesVO(BigDecimal sapId, String sapTexto, String sapUsuCre, Date sapFechaCre) {
        this.sapId = sapId;
        this.sapTexto = sapTexto;
        this.sapUsuCre = sapUsuCre;
        this.sapFechaCre = sapFechaCre;
    }

    public BigDecimal getSapId() {
        return sapId;
    }

    public void setSapId(BigDecimal sapId) {
        this.sapId = sapId;
    }

    public String getSapTexto() {
        return sapTexto;
    }

    public void setSapTexto(String sapTexto) {
        this.sapTexto = sapTexto;
    }

    public String getSapUsuCre() {
        return sapUsuCre;
    }

    public void setSapUsuCre(String sapUsuCre) {
        this.sapUsuCre = sapUsuCre;
    }

    public Date getSapFechaCre() {
        return sapFechaCre;
    }

    public void setSapFechaCre(Date sapFechaCre) {
        this.sapFechaCre = sapFechaCre;
    }
}
