package es.bralera.signatura.servlet.filter.bitaccess;

import java.util.Comparator;

/**
 * Base for the Acceso comparators. Subclasses sort ascending only for ASCENDENTE and descending
 * for any other value.
 */
public abstract class CompAccess 
  implements Comparator {
  /** Tipo Ascendente **/
  public static int ASCENDENTE = 1;
  /** Tipo Descendente **/
  public static int DESCENDENTE = 2;
  
  private int tipoOrden;
  
  /**
   * Constructor del comparador.
   * @param tipoOrden tipo de orden
   */
  protected CompAccess(int tipoOrden) {
    this.tipoOrden = tipoOrden;
  }
  
  /**
   * @return tipo de orden del comparador
   */
  public int getTipoOrden() {
    return tipoOrden;
  }
  
  /**
   * Método comparador, debe de ser sobreescrito 
   * @param o1 Object
   * @param o2 Object
   * @return Entero
   */
  public abstract int compare(Object o1, Object o2);
}
