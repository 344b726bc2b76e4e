package br.com.talrezo.bibliotecapinpad.saidas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). Output of the check-event command.
 */
public interface SaidaComandoCheckEvent {

    CodigosRetorno obtemResultadoOperacao();

    EventoOcorrido obtemEventoOcorrido();

    enum EventoOcorrido {
        CARTAO_ICC_INSERIDO
    }
}
