/*
 * Subtype of UrlSelladoData that adds no fields or behaviour of its own, so only its type sets it
 * apart.
 */
package es.bralera.signatura.data;

/**
 * HTTPUnauthenticatedRFC3161UrlSelladoData.
 */
public class HTTPUnauthenticatedRFC3161UrlSelladoData extends UrlSelladoData {

    public HTTPUnauthenticatedRFC3161UrlSelladoData() {
        super();
    }
}
