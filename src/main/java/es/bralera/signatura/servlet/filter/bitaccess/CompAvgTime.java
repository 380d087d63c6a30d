/*
 * Orders Acceso entries by average time per access; ASCENDENTE puts smaller averages first, any
 * other mode reverses, equal averages give 0, and never-accessed entries average 0.
 */
package es.bralera.signatura.servlet.filter.bitaccess;

import java.util.Comparator;

public class CompAvgTime 
  extends CompAccess
  implements Comparator {
  
  public CompAvgTime(int tipoOrden) {
    super(tipoOrden);
  }
  
  public int compare(Object o1, Object o2) {
    Acceso a1 = (Acceso)o1;
    Acceso a2 = (Acceso)o2;
    if (a1.getAvgTime() == a2.getAvgTime()) {
      return 0;
    }else if (a1.getAvgTime() > a2.getAvgTime()) {
      return (this.getTipoOrden() == CompAccess.ASCENDENTE?1:-1);
    } else {
      return (this.getTipoOrden() == CompAccess.ASCENDENTE?-1:1);
    }
  }
}
