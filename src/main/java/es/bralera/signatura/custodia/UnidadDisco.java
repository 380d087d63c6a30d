package es.bralera.signatura.custodia;

import es.bralera.signatura.dao.ConfigDAO;
import es.bralera.signatura.data.DocumentoData;
import es.bralera.signatura.data.SelloData;
import es.bralera.signatura.error.CustodiaException;
import es.bralera.signatura.error.DiscoException;
import es.bralera.signatura.utils.BitCadena;
import es.bralera.signatura.utils.BitFecha;
import es.bralera.signatura.utils.BitLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class UnidadDisco {
	private static String rutaBase=null;
	
	//carga de la ruta base del repositorio desde la configuracion
	static {
		try{
			// A separator is appended so that logical paths are joined to the base with plain
			// concatenation. If the lookup throws, rutaBase stays null, and later paths start with
			// the text "null".
			rutaBase=ConfigDAO.getValue(ConfigDAO.RUTA_BASE_REPOSITORIO)+File.separator;
			BitLog.debug("Unidad Disco: Unidad Disco cargada en memoria. Ruta Base del repositorio:"+rutaBase);
		}catch(RemoteException rex){
			rex.printStackTrace();
			//Si no se pudo obtener la ruta base no se hace nada y no puede funcionar el repositorio
			
		}//fin del try 
	}//fin del metodo de carga del constructor de clase
	
	//Metodo que construye en el repositorio la estructura de directorios si es que no existe
	//en relacion a un concreto documento y es llamado desde el donde se almacena el fichero
	// y desde el donde se almacena el sello
	private static void mkdirs(String rutaDirectorio) throws DiscoException{
		File directorio=ficheroEnRepositorio(rutaDirectorio);
			//el directorio no existe hay que crearlo
			//si falla el proceso no se podra continuar al no tener donde almacenar
			//el fichero binario ni poder recuperarlo,
		    //y se deniega la operacion con el repostorio.
		if((!directorio.exists())&&(!directorio.mkdirs())){
			throw new DiscoException("No se puede crear el directorio "+rutaDirectorio);
		}//fin de si se ha podido crear el directorio
		
		
		return;
	}//fin del metodo mkdirs
	
	//Devuelve el fichero de la ruta indicada dentro del repositorio,
	//comprobando que la ruta resuelta no sale de la ruta base
	private static File ficheroEnRepositorio(String ruta) throws DiscoException{
		// The returned File is built from the uncanonicalised path, so callers act on the same
		// name that was checked, not on the resolved form.
		File fichero=new File(rutaBase+ruta);
		try{
			// String.valueOf keeps a null rutaBase from throwing here; it becomes the text "null",
			// and the check then fails for any real path.
			String base=new File(String.valueOf(rutaBase)).getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base=base+File.separator;
			}
			// Compares canonical paths, so ".." segments and symbolic links are resolved before
			// the check. The separator appended to base stops a sibling such as "repo2" from
			// passing as inside "repo". Every read, write and delete in this class goes through
			// this method.
			if(!fichero.getCanonicalPath().startsWith(base)){
				throw new DiscoException("La ruta queda fuera del repositorio: "+ruta);
			}
		}catch(IOException iox){
			throw new DiscoException(iox);
		}
		return fichero;
	}//fin del metodo ficheroEnRepositorio
	
	//clase de dar formato a la fecha de sellado a aaaammddhhmmss
	//para añadirle al nombre de fichero.
	private static String formateaTimestamp(Timestamp ts){
		String fechaSelladoTexto;
		
		fechaSelladoTexto=BitFecha.getFechaFormateadaEstandar(ts);
		String anyoSellado=BitFecha.getAno(fechaSelladoTexto);
		String mesSellado=BitFecha.getMes(fechaSelladoTexto);
		String diaSellado=BitFecha.getDia(fechaSelladoTexto);
		
		//pillo el resto del timestamp
		//GregorianCalendar para trabajar con el tiempo, tanto Date como Timestamp tienen los
		//getter de los campos caducos.
		GregorianCalendar gc=new GregorianCalendar();
		// Hour, minute and second come from the default time zone of the JVM, while the date part
		// comes from BitFecha.
		gc.setTimeInMillis(ts.getTime());
		//como se que sera la hora aqui paso el formato 24 horas,si fuera am/pm se pondria
		//HOUR para hora sin am/pm
		String horaSellado=String.format("%02d",gc.get(Calendar.HOUR_OF_DAY));
		String minSellado=String.format("%02d",gc.get(Calendar.MINUTE));
		String segSellado=String.format("%02d",gc.get(Calendar.SECOND));

		
		//ahora lo compongo en el formato de nombre
		//En aaaammdd que es como esta en el texto
		//y añado hhmmss como esta en el texto.
		fechaSelladoTexto=anyoSellado+mesSellado+diaSellado
				+horaSellado+minSellado+segSellado;
		
		return fechaSelladoTexto;
	}//fin del metodo que da formato a la fecha
	
	//Devuelve la ruta hasta el directorio en que deberia y debera estar
	//el documento en caso de que exista
	private static String getRutaDirectorio(DocumentoData doc){
		String rutaDirectorio="";
		String fechaCreacionTexto=BitFecha.getFechaFormateadaEstandar(doc.getFechaCreacion());
		String anyoCreacion=BitFecha.getAno(fechaCreacionTexto);
		String mesCreacion=BitFecha.getMes(fechaCreacionTexto);
	
		rutaDirectorio=rutaDirectorio+doc.getNombreAplicacion()+File.separator;
		rutaDirectorio=rutaDirectorio+doc.getNombreTipoDocumento()+File.separator;
		rutaDirectorio=rutaDirectorio+anyoCreacion+File.separator;
		rutaDirectorio=rutaDirectorio+mesCreacion;
		
		return rutaDirectorio;
	}//fin de metodo getRutaDirectorio
	
	
	
	
	/**
	 * This writes the seal's encoded bytes under Application/DocumentType/year/month of the
	 * document's creation date. It returns the same seal object, with its path fields updated.
	 */
	public static SelloData almacenarSello(DocumentoData doc,
			SelloData sel) throws CustodiaException{
		
		try{
			
			BitLog.debug("Unidad Disco: Inicio del procedimiento para almacenar el sello");
			
			//primero se crea el directorio,
			//la ruta del directorio no coincide con la ruta logica y física del documento 
			
			mkdirs(getRutaDirectorio(doc));
			
			//si el sello ya existia se almacena la ruta y el sello.
			//a la hora de restaurar preguntara si hay sello en encodedAnt
			//y usara la ruta de rutaFicheroAnt del sello
			if(!BitCadena.esCadenaVacia(sel.getRutaFichero())){
				//existe el fichero del sello por lo tanto se prepara la backup
				BitLog.debug("Unidad Disco: El sello ya existia. Preparamos la restauracion por si las moscas:"+sel.getRutaFichero());
				// The previous content and path are kept before the path is overwritten below.
				// restaurarSello later uses them to put the old file back. This has to happen
				// before setRutaFichero, or the old path is lost.
				sel.setEncodedAnt(leerDatosFichero(sel.getRutaFichero(),doc.getVersionJerarquiaFirmas()));
				sel.setRutaFicheroAnt(sel.getRutaFichero());
				//ya tenemos el sello en memoria
				BitLog.debug("Unidad Disco: Ya tenemos el sello en memoria por si tenemos que restaurarlo");
			}//if de si esta en BD el sello
			
			//doy ruta al fichero
			//uso el identificador del firmante y tipo de sello para hacer el nombre
			//del fichero del sello
			//formato documento
			//      documento (codigo externo)_Sello(aaaammddhhmmss,fecha sellado)_Firmante (id firmante)
			//      _Tipo(tipo sello)
			String nombreFichero=doc.getCodigoExterno()+"_sello("+formateaTimestamp(sel.getFechaSellado())+")";
			
			// An id of 0 marks a seal of the whole document. Any other id marks a seal of that
			// signer, and the type is added so that two seals with the same timestamp and signer
			// do not share a name.
			if (sel.getIdFirmante()!=0){
				//la firma es del firmante
				nombreFichero=nombreFichero+"_firmante("+sel.getIdFirmante()+
						")_tipo("+sel.getTipo()+")";
			}//if de si tiene firmante
			else{
				//el sello es del documento,
				//se nombra con el codigo externo del documento
				nombreFichero=nombreFichero+"_documento("+doc.getCodigoExterno()+")";
			}//fin de si firmante=0
			
			// The logical path has no ".vN" suffix. It is the value saved in the seal and, on
			// reads, deletes and restores, it is always joined again with the version of the
			// current document.
			String rutaLogica=getRutaDirectorio(doc)+File.separator+nombreFichero;
			String rutaFisica=rutaBase+rutaLogica+
				".v"+doc.getVersionJerarquiaFirmas();//necesario para la jerarquia de firmas
			
			BitLog.debug("Unidad Disco: Ruta del sello a almacenar:"+rutaFisica);
			
			//almaceno el nuevo sello y su ruta (sin la extension añadida por ser variable.
			sel.setRutaFichero(rutaLogica);
			File fichero=ficheroEnRepositorio(rutaLogica+".v"+doc.getVersionJerarquiaFirmas());
			// An existing file with the same name and version is overwritten. The stream is not
			// closed if write throws.
			FileOutputStream fos=new FileOutputStream(fichero);
			fos.write(sel.getEncoded());
			fos.close();
			
			BitLog.debug("Unidad Disco: sello almacenado");
			
		}catch(FileNotFoundException fox){
			throw new DiscoException(fox);
		}catch(IOException iox){
			throw new DiscoException(iox);
		}//fin del try-cath para almacenar el sello
		
		return sel;
		
	}//fin del metodo almacenarSello
	
	/**
	 * This writes the document's bytes to Application/DocumentType/year/month/externalCode.vN and
	 * updates the path fields of doc. Any earlier content is kept in bytesAnterior for
	 * restauration.
	 */
	public static DocumentoData almacenarDocumento(DocumentoData doc) throws CustodiaException{
		
		try{
			
			BitLog.debug("Unidad Disco: Inicio del procedimiento para almacenar el documento");
			
			//primero se crea el directorio,
			//la ruta del directorio no coincide con la ruta logica y física del documento 
			mkdirs(getRutaDirectorio(doc));
			
			//si el documento ya existia se almacena la ruta y los bytesAnterior.
			//a la hora de restaurar preguntara si hay nombre como nombreAnterior en doc
			//y si hay contenido en bytesAnterior
			if(!BitCadena.esCadenaVacia(doc.getRutaFichero())){
				//existe el fichero del documento por lo tanto se prepara la backup
				BitLog.debug("Unidad Disco: El documento ya existia. Preparamos la restauracion por si las moscas:"+doc.getRutaFichero());
				// The old bytes are read with the current version number. A previous file saved
				// only under another version reads as null, so there is nothing to restore.
				doc.setBytesAnterior(leerDatosFichero(doc.getRutaFichero(),doc.getVersionJerarquiaFirmas()));
				doc.setNombreAnterior(doc.getRutaFichero());
				//ya tenemos el este documento en memoria
				BitLog.debug("Unidad Disco: Ya tenemos el documento en memoria por si tenemos que restaurarlo");
			}//if de si esta en BD el documento
			
			//doy ruta al fichero
			//el nombre fisico sera el del codigo externo
			//formato almacen
			//Aplicacion/Tipo Documento/año/mes/codigo externo
			String rutaLogica=getRutaDirectorio(doc)+File.separator+
				doc.getCodigoExterno();
			String rutaFisica=rutaBase+rutaLogica+
				".v"+doc.getVersionJerarquiaFirmas();//necesario para la jerarquia de firmas
			
			
			
			//Primero se almacena en el objeto Documento la ruta a la que se va
			//a almacenar.
			doc.setRutaFichero(rutaLogica);
			
			BitLog.debug("Unidad Disco: Ruta del documento a almacenar:"+rutaFisica);
			
			File fichero=ficheroEnRepositorio(rutaLogica+".v"+doc.getVersionJerarquiaFirmas());
			FileOutputStream fos=new FileOutputStream(fichero);
			fos.write(doc.getBytes());//los bytes del doc no se tocan por encima en el objeto doc
			fos.close();
			
			BitLog.debug("Unidad Disco: Documento almacenado");
			
			return doc;
			
		}catch(FileNotFoundException fox){
			throw new DiscoException(fox);
		}catch(IOException iox){
			throw new DiscoException(iox);
		}//fin del try-cath para almacenar el documento

	}//fin del metodo almacenarDocumento
	
//_________________________________________________________________________________________________
	

	//Metodo que lee del disco el fichero de la ruta logica y version indicadas
	//devuelve los bytes del fichero o null si no existe
	public static byte[] leerDatosFichero(String rutaLogica,int version) throws CustodiaException{
		
		byte[] datosFichero = null;
		
		//leer de disco se hace con la ruta logica, cualquiera que ella sea
		
		try{
			
			BitLog.debug("Unidad Disco: Inicio del proceso de lectura del fichero:"+rutaBase+rutaLogica+
					".v"+version);
			
			File fichero=ficheroEnRepositorio(rutaLogica+
					".v"+version);

			//Si se ha almacenado en disco sera que existe el fichero
			if (fichero.exists()){
				//Hay que leer el fichero binario para devolver los datos
				//se hace un fileInputStream y se lee por ese mismo para devolver
				//los bytes
				FileInputStream fis=new FileInputStream(fichero);
				// available() is used as the file size, and a single read fills the buffer. The
				// stream is not closed if read throws.
				datosFichero=new byte[fis.available()];
				fis.read(datosFichero);
				fis.close();
				
				BitLog.debug("Unidad Disco: Fichero leido");
			
			} else{
				//No existe ningun fichero para esta ruta
				//No ha sido almacenado anteriormente.				
				BitLog.debug("Unidad Disco: El fichero no existe");
			}// fin del if de si se almaceno el fichero
		
		}catch(FileNotFoundException fox){			
			throw new DiscoException(fox);			
		}catch(IOException iox){			
			throw new DiscoException(iox);			
		}//fin del try-cath para recuperar el fichero
		
		return datosFichero;
	}//fin de leerDatosFichero
	
	
	//proceso de eliminacion del fichero del sello
	//se hace a partir de los datos de su objeto,
	//antes de borrar se lee el contenido actual del sello
	//devuelve true únicamente si ha podido borrar el fichero
	public static boolean eliminarSello(SelloData sel,DocumentoData doc) throws CustodiaException{
	
		boolean eliminado=false;
		
		BitLog.debug("Unidad Disco: Inicio del procedimiento de eliminación del sello:"+rutaBase+sel.getRutaFichero()+
				".v"+doc.getVersionJerarquiaFirmas());
		
		
		
		//se lee como está el actual sello almacenado, de la ruta ubicada en sello
		sel.setEncoded(leerDatosFichero(sel.getRutaFichero(),doc.getVersionJerarquiaFirmas()));
		//el borrado de un solo fichero, no de un directorio
		//al sello hay que borrarlo de la capa fisica añadiendo la extension
		//el nombre tecnico es sin esa extension
		File fichero=ficheroEnRepositorio(sel.getRutaFichero()+
				".v"+doc.getVersionJerarquiaFirmas());
		
		
		//Si se ha almacenado en disco sera que existe el fichero
		if (fichero.exists()){
			
			eliminado=fichero.delete();
			
			BitLog.debug("Unidad Disco: Sello eliminado");

		}else{
			//No existe el fichero del sello a borrar
			
			BitLog.debug("Unidad Disco: El sello no se elimina porque no existe");
			
		}//if de si existe el fichero
		
		//true el fichero existia y fue borrado, false en otro caso
		return eliminado;
		
	}//fin del metodo eliminar sello
	
	/**
	 * This follows the same steps as eliminarSello, but for the document. The current bytes are
	 * placed in doc before the file is removed.
	 */
	public static boolean eliminarDocumento(DocumentoData doc) throws CustodiaException{
		
		boolean eliminado=false;
		BitLog.debug("Unidad Disco: Inicio del procedimiento de eliminación del documento:"+rutaBase+doc.getRutaFichero()+
				".v"+doc.getVersionJerarquiaFirmas());

		
		//se lee como está el actual documento almacenado, de la ruta ubicada en doc
		doc.setBytes(leerDatosFichero(doc.getRutaFichero(),doc.getVersionJerarquiaFirmas()));
		
		//el borrado de un solo fichero, no de un directorio
		//al documento hay que borrarlo de la capa fisica añadiendo la extension
		//el nombre tecnico es sin esa extension
		File fichero=ficheroEnRepositorio(doc.getRutaFichero()+
				".v"+doc.getVersionJerarquiaFirmas());
		
		//Si se ha almacenado en disco sera que existe el fichero
		if (fichero.exists()){
			
			eliminado=fichero.delete();

			BitLog.debug("Unidad Disco: Documento eliminado");
			
		}else{
			//No existe el fichero del documento a borrar
			BitLog.debug("Unidad Disco: El documento no se elimina porque no existe");
			
		}//if de si existe el fichero
		
		return eliminado;
		
	}//fin eliminar documento
	

	//metodo para restaurar el sello en caso de producirse algun error
	//tras haberlo almacenado
	public static boolean restaurarSello(SelloData sel,DocumentoData doc) throws CustodiaException{

		boolean restaurado=false;
		
		try{
			
			
			BitLog.debug("Unidad Disco: Inicio del proceso para restaurar el sello");
			
			
			
			//se vuelve el sello a su estado anterior, al borrar el nuevo
			//se repone el anterior si existia
			File fichero=ficheroEnRepositorio(sel.getRutaFichero()+
					".v"+doc.getVersionJerarquiaFirmas());
			
			//Si se ha almacenado en disco sera que existe el fichero
			if (fichero.exists()){
				
				//se borra el fichero del nuevo sello
				restaurado=fichero.delete();
				
				BitLog.debug("Unidad Disco: Borramos el sello nuevo:"+rutaBase+sel.getRutaFichero()+
						".v"+doc.getVersionJerarquiaFirmas());
				
			}// if de si existe el sello
			
			// encodedAnt is null when the seal had no earlier path, or when the earlier file did
			// not exist for this version.
			if(sel.getEncodedAnt()==null){
				//no hay anterior no se hace nada
				//ya se ha borrado el fichero arriba (o no)
			}else{
				//ruta fisica para la que se restaura el sello
				BitLog.debug("Unidad Disco: Restauramos el anterior sello:"+rutaBase+sel.getRutaFicheroAnt()+
						".v"+doc.getVersionJerarquiaFirmas());
				
		
				//si habia uno anterior,se restaura,
				//se crea el fichero file para grabar el contenido
				File ficheroRestaurado=ficheroEnRepositorio(sel.getRutaFicheroAnt()+
						".v"+doc.getVersionJerarquiaFirmas());
				FileOutputStream fos=new FileOutputStream(ficheroRestaurado);
				fos.write(sel.getEncodedAnt());
				fos.close();
				
				BitLog.debug("Unidad Disco: Sello restaurado");
								
			}//fin del else borrado a null o anterior
			
			//true si se ha borrado el fichero del sello nuevo
		}catch(IOException ioex){
			throw new DiscoException(ioex);
		} //fin del try_cath para el restaurado del sello
		
		//salida del metodo
		return restaurado;
		
	}//fin del restaurado del sello
	
	/**
	 * Same order as restaurarSello: delete the new file, then rewrite nombreAnterior with
	 * bytesAnterior if there was an earlier version. Returns true only when the new file was
	 * deleted.
	 */
	public static boolean restaurarDocumento(DocumentoData doc) throws CustodiaException{

		boolean restaurado=false;

		try{
			
			
			BitLog.debug("Unidad Disco: Inicio del proceso para restaurar el documento");
			
			
			
			//se vuelve el documento a su estado anterior, al borrar el nuevo
			//se repone el anterior si existia
			File fichero=ficheroEnRepositorio(doc.getRutaFichero()+
					".v"+doc.getVersionJerarquiaFirmas());
			
			//Si se ha almacenado en disco sera que existe el fichero
			if (fichero.exists()){
				
				//se borra el fichero del nuevo documento
				restaurado=fichero.delete();
				
				BitLog.debug("Unidad Disco: Borramos el documento nuevo:"+rutaBase+doc.getRutaFichero()+
						".v"+doc.getVersionJerarquiaFirmas());
				
			}// if de si existe el documento
						
			if(doc.getBytesAnterior()==null){
				//no hay anterior no se hace nada
				//ya se ha borrado el fichero arriba (o no)
			}else{
	
				BitLog.debug("Unidad Disco: Restauramos el anterior documento:"+
						rutaBase+doc.getNombreAnterior()+
						".v"+doc.getVersionJerarquiaFirmas());
					
			
				//si habia uno anterior,se restaura,
				//se crea el fichero file para grabar el contenido
				File ficheroRestaurado=ficheroEnRepositorio(
						doc.getNombreAnterior()+
						".v"+doc.getVersionJerarquiaFirmas());
				FileOutputStream fos=new FileOutputStream(ficheroRestaurado);
				fos.write(doc.getBytesAnterior());
				fos.close();
				
				BitLog.debug("Unidad Disco: Documento restaurado");
				
			}//fin del else a null o anterior
			
			//true si se ha borrado el fichero del documento nuevo
		}catch(IOException ioex){
			throw new DiscoException(ioex);
		}//fin del try-cath par arestaurado del documento
		
		//salida del metodo
		return restaurado;
		
	}//fin de restaurar documento

}//fin de unidad de disco
