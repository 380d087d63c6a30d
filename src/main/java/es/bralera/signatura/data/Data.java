package es.bralera.signatura.data;

import java.io.Serializable;

/**
 * Value Object de la aplicaci&oacute;n: tipo de los elementos de los listados y de los beans
 * de las acciones. Es serializable porque viaja en las llamadas remotas a los EJB.
 */
public interface Data extends Serializable {
}
