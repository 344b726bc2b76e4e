/*
 * Two public String fields with no logic; PGWebLib.getMerchantInfo returns this type.
 */
package br.com.talrezo.pgweblib.entidades;

public final class MerchantInfo {

    public String namePdc;
    public String cnpjCpf;

}
