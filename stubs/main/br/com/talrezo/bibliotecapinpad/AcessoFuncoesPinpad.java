package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoCheckEvent;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoOpen;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoCheckEvent;

import java.util.function.Consumer;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). Pinpad commands with their answers as callbacks,
 * used by EventsFuncao.
 */
public interface AcessoFuncoesPinpad {

    void open(EntradaComandoOpen entrada, Consumer<CodigosRetorno> callback);

    void checkEvent(EntradaComandoCheckEvent entrada, Consumer<SaidaComandoCheckEvent> callback);

    void abort();

    void close(Runnable callback);
}
