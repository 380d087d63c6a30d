package es.bralera.signatura.impl;

/**
 * Marca las firmas "raw": firmas CMS sin atributos firmados, cuya firma se calcula
 * directamente sobre el documento.
 */
public interface RawSignature
{
}
