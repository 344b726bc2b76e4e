package br.com.talrezo.bibliotecapinpad;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). Raw pinpad frames, used by SerialPPComp.
 */
public interface AcessoDiretoPinpad {

    int enviaComando(byte[] comando, int tamanho);

    int recebeResposta(byte[] resposta, long tempoEspera);
}
