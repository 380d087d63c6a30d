/*
 * Orders Acceso entries by number of recorded accesses; ASCENDENTE puts the less-used first, any
 * other mode reverses it, and equal counts compare as 0.
 */
package es.bralera.signatura.servlet.filter.bitaccess;

import java.util.Comparator;

public class CompNumAccess 
  extends CompAccess
  implements Comparator {
  
  public CompNumAccess(int tipoOrden) {
    super(tipoOrden);
  }
  
  public int compare(Object o1, Object o2) {
    Acceso a1 = (Acceso)o1;
    Acceso a2 = (Acceso)o2;
    if (a1.getCount() == a2.getCount()) {
      return 0;
    }else if (a1.getCount() > a2.getCount()) {
      return (this.getTipoOrden() == CompAccess.ASCENDENTE?1:-1);
    } else {
      return (this.getTipoOrden() == CompAccess.ASCENDENTE?-1:1);
    }
  }
}
