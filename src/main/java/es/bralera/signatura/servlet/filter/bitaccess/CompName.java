/*
 * Orders Acceso entries by name ignoring case, so "Alta" and "alta" compare as 0; ASCENDENTE gives
 * alphabetical order, and any other mode reverses it.
 */
package es.bralera.signatura.servlet.filter.bitaccess;

import java.util.Comparator;

public class CompName 
  extends CompAccess
  implements Comparator {
  
  public CompName(int tipoOrden) {
    super(tipoOrden);
  }
  
  public int compare(Object o1, Object o2) {
    Acceso a1 = (Acceso)o1;
    Acceso a2 = (Acceso)o2;
    
    int comparacion  = a1.getName().compareToIgnoreCase(a2.getName()); 
    if (comparacion  == 0) {
      return 0;
    }else if (comparacion  > 0) {
        return (this.getTipoOrden() == CompAccess.ASCENDENTE?1:-1);
       } else {
          return (this.getTipoOrden() == CompAccess.ASCENDENTE?-1:1);
         }
  }
}
