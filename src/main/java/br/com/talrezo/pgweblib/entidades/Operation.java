/*
 * Public-field record with no logic; PGWebLib.getOperations returns arrays of it.
 */
package br.com.talrezo.pgweblib.entidades;

public final class Operation {

    public byte operType;
    public String texto;
    public byte paymentMode;
    public String valor;
    public boolean autorizadorPreferencial;
    public String autorizador;

}
