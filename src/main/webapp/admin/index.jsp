<%@ include file="cabecera.jspf" %>
<h1>Consola de administraci&oacute;n</h1>
<ul>
<li><a href="${ctl}?accion=AplicacionLis">Aplicaciones</a>, con sus pol&iacute;ticas de custodia y jerarqu&iacute;as de firmas</li>
<li><a href="${ctl}?accion=TipoDocumentoLis">Tipos de documento</a></li>
<li><a href="${ctl}?accion=CertificadoRaizLis">Certificados ra&iacute;z</a>, con sus m&eacute;todos de validaci&oacute;n</li>
<li><a href="${ctl}?accion=UrlSelladoLis">URLs de sellado de tiempo</a></li>
<li><a href="${ctl}?accion=DocumentoLisFiltro">Documentos custodiados</a></li>
<li><a href="${ctl}?accion=ctrlAccesos">Estad&iacute;sticas de acceso</a></li>
</ul>
</body></html>
