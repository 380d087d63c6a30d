package es.bralera.signatura.servlet.filter.bitaccess;

import java.io.Serializable;

/**
 * Accumulated timings for one named access, all in milliseconds.
 */
public class Acceso 
  implements Serializable {
  
  /** 
   * Nombre del acceso
   */
  private String name;
  
  /**
   * Número de accesos registrados al método.
   */
  private int count;
  
  /**
   * Tiempo máximo de acceso al método.
   */
  private long maxTime;
  
  /**
   * Tiempo mínimo de acceso al método.
   */
  private long minTime;
  
  /**
   * Tiempo total en todos los accesos al método.
   */
  private long totalTime;
  
  
  /**
   * Constructor.
   * 
   * Inicializa informacion sobre el acceso al método y pone los 
   * contadores a 0, indica el nombre del método 
   * @param name nombre del acceso
   */
  public Acceso(String name) {
    // Every counter starts at zero, which setTime reads as no access recorded yet.
    this.name = name;
    count = 0;
    maxTime = 0L;
    minTime = 0L;
    totalTime = 0L;
  }
  
  
  /**
   * Registra un acceso.
   * 
   * Calcula los valores acumulados del tiempo máximo de acceso, mínimo, total y 
   * acceso.
   * 
   * @param tiempo milisegundos tardados en ejecutar el método.
   */
  public synchronized void setTime(long tiempo) {
    // A minTime of 0 means nothing is recorded yet, so the first time always becomes the minimum.
    // Example: times 5, 3, 9 give min 3, max 9, total 17, count 3.
    minTime = (minTime == 0) ? tiempo : (tiempo < minTime ? tiempo : minTime);
    maxTime = tiempo > maxTime ? tiempo : maxTime;
    totalTime = totalTime + tiempo;
    count++;
  }
  
  
  /**
   * Obtiene el nombre del método.
   * @return nombre del método
   */
  public String getName() { 
    return name; 
  }
  
  /**
   * Obtiene el número de accesos al método
   * @return cuanto se ha accedido al método
   */
  public int getCount() { 
    return count; 
  }
  
  /**
   * Obtiene el tiempo total de los accesos al método.
   * @return milisegundos de acceso total
   */
  public long getTotalTime() { 
    return totalTime; 
  }
  
  /**
   * Obtiene la media de acceso al método.
   * @return milisegundos de acceso medio
   */
  public double getAvgTime() { 
    // With no accesses this returns 0 instead of dividing 0 by 0; the example above gives 17/3,
    // about 5.67.
    return count == 0 ? 0D : (double)totalTime/(double)count;   
  }
  
  /**
   * Obtiene el tiempo mínimo de acceso al método.
   * @return milisegundos de acceso mínimo 
   */
  public long getMinTime() {
    return minTime;
  }
  /**
   * Obtiene el tiempo máximo de acceso al método.
   * @return milisegundos de acceso máximo 
   */
  public long getMaxTime() { 
    return maxTime; 
  }
}
