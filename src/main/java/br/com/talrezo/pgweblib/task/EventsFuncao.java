/*
 * Runs in the background to wait for pinpad card events: it opens the pinpad, then asks it to
 * report either a chip insertion or a magnetic stripe swipe. Control passes through callbacks,
 * from open to checkEventAfterOpen to checkEvent and then to handleCardEvent. A chip insertion
 * reported with an OK result notifies the listener, sets cartaoInserido and reopens the pinpad to
 * wait for chip removal. setRestartEvent and setRemoveEvent change that shared flag, and abort
 * cancels the task and blocks until the pinpad close callback runs.
 */
package br.com.talrezo.pgweblib.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.AcessoFuncoesPinpad;
import br.com.talrezo.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoCheckEvent;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoOpen;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoCheckEvent;
import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.implementacao.InterfaceUsuario;

import java.util.ArrayList;
import java.util.List;

public class EventsFuncao extends AsyncTask<Void, Void, Void> {

    private PGWebLib.CardEventListener cardEventListener;
    private AcessoFuncoesPinpad acessoFuncoes;
    private boolean cartaoInserido;
    private InterfaceUsuario interfaceUsuario;
    /**
     * Set to -1 by abort and back to 0 by the close callback; volatile so the polling loop in
     * abort sees the write made from the callback.
     */
    private volatile int iRet;

    public EventsFuncao(PGWebLib.CardEventListener cardEventListener, InterfaceUsuario interfaceUsuario) {
        this.interfaceUsuario = interfaceUsuario;
        this.cardEventListener = cardEventListener;

        // If the library instance cannot be obtained, the exception is only printed and
        // acessoFuncoes stays null, so esperaEventoCartao returns at once and abort returns 0.
        try {
            acessoFuncoes = GestaoBibliotecaPinpad.obtemInstanciaAcessoFuncoesPinpad();
        } catch (BibliotecaPinpadNaoEncontradaExcecao excecao) {
            excecao.printStackTrace();
        }
    }

    public void captureEvents() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Marks the card as inserted without reopening the pinpad, so a later chip-insertion report is
     * ignored by handleCardEvent.
     */
    public void setRemoveEvent() {
        cartaoInserido = true;
    }

    public void setRestartEvent() {
        cartaoInserido = false;

        esperaEventoCartao(new EntradaComandoCheckEvent(eventInsert()));
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Clearing the flag before waiting lets the first chip insertion pass the check in
        // handleCardEvent.
        cartaoInserido = false;

        esperaEventoCartao(new EntradaComandoCheckEvent(eventInsert()));

        return null;
    }

    // Opens the pinpad and, once open, starts waiting for the given events
    private void esperaEventoCartao(EntradaComandoCheckEvent eventoEsperado) {
        if (acessoFuncoes == null) {
            return;
        }
        final EntradaComandoOpen entradaComandoOpen = new EntradaComandoOpen(interfaceUsuario);

        // The open result code reaches checkEventAfterOpen, which ignores it, so checkEvent is
        // issued whatever open returned.
        acessoFuncoes.open(entradaComandoOpen, codigosRetorno -> checkEventAfterOpen(eventoEsperado, codigosRetorno));

    }

    private List<EntradaComandoCheckEvent.Eventos> eventInsert() {

        List<EntradaComandoCheckEvent.Eventos> eventos = new ArrayList<EntradaComandoCheckEvent.Eventos>();

        eventos.add(EntradaComandoCheckEvent.Eventos.VERIFICA_INSERCAO_ICC);
        eventos.add(EntradaComandoCheckEvent.Eventos.VERIFICA_PASSAGEM_CARTAO_MAGNETICO);

        return eventos;
    }

    private List<EntradaComandoCheckEvent.Eventos> eventRemove() {

        List<EntradaComandoCheckEvent.Eventos> eventos = new ArrayList<EntradaComandoCheckEvent.Eventos>();

        eventos.add(EntradaComandoCheckEvent.Eventos.VERIFICA_REMOCAO_ICC);

        return eventos;
    }

    public int abort() {
        cancel(true);

        if (acessoFuncoes == null) {
            return 0;
        }

        // -1 marks the close as pending; the loop below sleeps in 50 ms steps until resetIRet
        // stores 0, so abort returns 0 once close has called back.
        iRet = -1;

        acessoFuncoes.abort();
        acessoFuncoes.close(this::resetIRet);
        // Waits until the close callback resets iRet
        while (iRet == -1) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return iRet;
    }

    private void resetIRet() {
        iRet = 0;
    }

    private void handleCardEvent(SaidaComandoCheckEvent saidaComandoCheckEvent) {

        if (saidaComandoCheckEvent.obtemResultadoOperacao() == CodigosRetorno.OK) {

            // Only a chip insertion seen while not already inserted acts here; swipe and removal
            // results fall through with no effect.
            if (saidaComandoCheckEvent.obtemEventoOcorrido() == SaidaComandoCheckEvent.EventoOcorrido.CARTAO_ICC_INSERIDO && !cartaoInserido) { // card inserted

                cardEventListener.onCardPresented();

                cartaoInserido = true;

                // After notifying, the pinpad is reopened and waits only for chip removal.
                esperaEventoCartao(new EntradaComandoCheckEvent(eventRemove()));
            }

        }
    }

    private void checkEventAfterOpen(EntradaComandoCheckEvent entradaComandoCheckEvent, CodigosRetorno codigosRetorno) {
        acessoFuncoes.checkEvent(entradaComandoCheckEvent, this::handleCardEvent);
    }
}
