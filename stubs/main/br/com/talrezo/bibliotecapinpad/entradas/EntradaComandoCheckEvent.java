package br.com.talrezo.bibliotecapinpad.entradas;

import java.util.List;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). Input of the check-event command: the card events
 * to wait for.
 */
public class EntradaComandoCheckEvent {
    private final List<Eventos> eventos;

    public EntradaComandoCheckEvent(List<Eventos> eventos) {
        this.eventos = eventos;
    }

    public enum Eventos {
        VERIFICA_INSERCAO_ICC, VERIFICA_PASSAGEM_CARTAO_MAGNETICO, VERIFICA_REMOCAO_ICC
    }
}
