package es.bralera.signatura.data;

import es.bralera.signatura.utils.BitCadena;

/**
 * Urls de sellado de tiempos. 
 */
public class UrlSelladoData extends DataAdapter
{
  /** Identificador de la URL. */
   private Integer id;
  
  /** URL de servicio. */
   private String nombre;

   /**
    * Display position. It takes part in equals, so the same URL at a different position is a
    * different value.
    */
   private int orden;

   /**
    * Active flag. equals ignores it, so toggling it does not change equality.
    */
   private boolean activa;

   /**
    * Type of the URL. A null type equals only another null type.
    */
   private String tipo;

   /**
    * Hace accesible el identificador de la URL.
    * 
    * @param newId
    *          el valor deseado para id.
    */
   public final void setId(final Integer newId)
   {
     id = newId;
   }

   /**
    * Devuelve el identificador de la URL.
    * 
    * @return Valor para id.
    */
   public final Integer getId()
   {
     return id;
   }

   /**
    * Hace accesible el nombre.
    * 
    * @param newNombre
    *          el valor deseado para nombre.
    */
   public final void setNombre(final String newNombre)
   {
     nombre = newNombre;
   }

   /**
    * Devuelve el nombre.
    * 
    * @return Valor para nombre.
    */
   public final String getNombre()
   {
     // An unset name reads as the empty string.
     return BitCadena.NVL(nombre, BitCadena.CADENA_VACIA);
   }

   /**
    * Hace accesible el orden de aparicion.
    * 
    * @param newOrden
    *          el valor deseado para el orden de aparición.
    */
   public final void setOrden(final int newOrden)
   {
     orden = newOrden;
   }

   /**
    * Devuelve el orden de aparición.
    * 
    * @return Valor para el orden de aparición.
    */
   public final int getOrden()
   {
     return orden;
   }

   /**
    * Establece si la URL está activa.
    * @param activa Indica si la URL está activa.
    */
   public void setActiva(boolean activa)
   {
     this.activa = activa;
   }

   /**
    * Indica si la URL está activa.
    * @return <code>true</code> si está activa, <code>false</code> en caso contrario.
    */
   public boolean isActiva()
   {
     return activa;
   }

   /**
    * Devuelve el nombre de la URL (debe ser distinto para
    * cada instancia de la clase) para
    * {@link es.bralera.signatura.jsf.converters.ListaValoresBean}.
    * 
    * @return Valor para CODIGO_LOV.
    */
   public final String getCodigoLOV()
   {
    // The name doubles as the list-of-values code, so it must be unique among the URLs offered in
    // one list.
    return getNombre(); //Cuidado, en máscaras con LOV esto obliga a 
                        //que en el nombre no haya espacios en blanco.
   }

   /**
    * Devuelve el nombre de la URL para
    * {@link es.bralera.signatura.jsf.converters.ListaValoresBean}.
    * 
    * @return Valor para VALOR_LOV.
    */
   public final String getValorLOV()
   {
     return getNombre();
   }
   
   /**
    * Devuelve el identificador de aplicaci&oacute;n que se env&iacute;a al servidor de sellado.
    * Solo lo tienen las URL de {@link AfirmaSocketRFC3161UrlSelladoData}, que lo redefine; en las
    * dem&aacute;s es <code>null</code> y no se env&iacute;a.
    * 
    * @return <code>null</code>.
    */
   public String getApplicationId()
   {
     return null;
   }

   public String getTipo()
   {
     return tipo;
   }
   
   public void setTipo(String tipo)
   {
     this.tipo = tipo;
   }

   public boolean equals(Object obj)
   {
     boolean esIgual = false;
     UrlSelladoData url = null;

     // Null and objects that are not UrlSelladoData are never equal to this one.
     if ((obj != null) && (obj instanceof UrlSelladoData)) 
     {
       url = (UrlSelladoData) obj; 
       // Name, order, id and type must all match; activa is ignored. id and tipo may be null and
       // match only null. getNombre never returns null.
       esIgual = ((getNombre().equals(url.getNombre())) && 
           (getOrden() == url.getOrden()) &&
           (getId() == null ? url.getId() == null : getId().equals(url.getId())) &&
           (getTipo() == null ? url.getTipo() == null : getTipo().equals(url.getTipo())));
     }

     return esIgual;

   }
   
   /** Vuelca el contenido del objeto en una <code>String</code>. */
   public final String toString()
   {
     try
     {
       // Any exception while dumping the fields gives a fixed message instead of propagating.
       return BitCadena.doToString(this);
     }
     catch (final Exception e)
     {
       return "(UrlSelladoData) Error en toString()";
     }
   }
   
}
