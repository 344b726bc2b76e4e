/*
 * A set of public fields with no logic or checks; TransactionListener.onMoreData receives arrays
 * of it. Unset fields keep Java defaults: 0, false or null.
 */
package br.com.talrezo.pgweblib.entidades;

public final class GetData {

    public int identificador;
    public byte tipoDeDado;
    /**
     * Byte fields hold -128 to 127, so 200 stored as a byte reads back as -56.
     */
    public byte tamanhoMinimo;
    public byte tamanhoMaximo;
    public boolean ocultarDadosDigitados;
    public byte validacaoDado;
    public String msgDadoMenor;
    public String msgDadoMaior;
    public boolean iniciaPelaEsquerda;
    public boolean omiteMsgAlerta;
    public String mascaraDeCaptura;
    public String msgValidacao;
    public String prompt;
    public String valorInicial;
    public byte alinhaPelaDireita;
    public byte notificarCancelamento;
    public int valorMaximo;
    public int valorMinimo;
    public byte tiposEntradaPermitidos;
    public byte itemInicial;
    public byte numOpcoesMenu;
    /**
     * Nothing here keeps the lengths of the two menu arrays equal to each other or to
     * numOpcoesMenu.
     */
    public String[] listaTextoMenu;
    public String[] listaValorMenu;
    public String msgPrevia;
    public String msgConfirmacao;
    public boolean teclasDeAtalho;
    public boolean aceitaNulo;
    public byte tipoEntradaCodigoBarras;
    @SuppressWarnings("WeakerAccess")
    public int tipoEntradaCartao;
    public byte numeroCapturas;
    @SuppressWarnings("WeakerAccess")
    public boolean capturarDataVencCartao;

}
