package es.bralera.signatura.resultado;

/**
 * Resultado de la reserva de un documento o de su consulta: el hash de la reserva y el
 * c&oacute;digo externo del documento.
 */
@SuppressWarnings("serial")
public class ResultadoReserva extends Resultado
{
    private boolean reservadoDocumento;
    private byte[] hash;
    private byte[] codigo;

    public void setReservadoDocumento(boolean reservadoDocumento)
    {
        this.reservadoDocumento = reservadoDocumento;
    }

    /**
     * hash and codigo keep the given arrays, not copies, and are null until set.
     */
    public void setHash(byte[] hash)
    {
        this.hash = hash;
    }

    public byte[] getHash()
    {
        return hash;
    }

    public void setCodigo(byte[] codigo)
    {
        this.codigo = codigo;
    }

    public byte[] getCodigo()
    {
        return codigo;
    }
}
