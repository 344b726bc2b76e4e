/*
 * Bridges the pinpad library's UI callbacks to the application. Each notification, menu or
 * PIN-capture event goes to a PinpadListener if one is set, otherwise to the deprecated
 * PGWPinpad.PinpadUserInterface, and is only logged when neither is set. One lazily created
 * instance holds both listeners, so registrations made through getInstance apply to every later
 * callback.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.util.Log;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.pgweblib.PGWPinpad;
import br.com.talrezo.pgweblib.entidades.PinpadListener;

import java.util.List;

public class InterfaceUsuario implements InterfaceUsuarioPinpad{

    private PGWPinpad.PinpadUserInterface pinpadUserInterface;
    private PinpadListener pinpadListener;
    private static InterfaceUsuario instance;

    private InterfaceUsuario() {
    }

    public static InterfaceUsuario getInstance() {
        if (instance == null) {
            instance = new InterfaceUsuario();
        }
        Log.d("InterfaceUsuario", "<<<<<<<<<< getInstance >>>>>>>>>>");
        return instance;
    }

    /**
     * Picks the enum constant whose ordinal equals i; values outside the enum, such as -1, fall
     * back to DSP_LIVRE.
     */
    private TipoNotificacao tipoNotificacaoPPPeloInt(int i) {
        for (TipoNotificacao tipo : TipoNotificacao.values()) {
            if (tipo.ordinal() == i) {
                return tipo;
            }
        }
        return TipoNotificacao.DSP_LIVRE;
    }

    @Override
    public void ledsProcessamentoContactless(LedsContactless ledsContactless) {    }

    @Override
    public void mensagemNotificacao(String s, TipoNotificacao tipoNotificacao) {
        Log.d("InterfaceUsuario", "<<<<<<<<<< mensagemNotificacao >>>>>>>>>>");
        if (pinpadListener != null) {
            // A PinpadListener takes precedence and receives its own enum type, while the older
            // interface receives the raw ordinal.
            pinpadListener.mensagemNotificacao(s, traduzTipoNotificacao(tipoNotificacao));
        }
        else if (pinpadUserInterface != null) {
            pinpadUserInterface.mensagemNotificacao(s, tipoNotificacao.ordinal());
        }
        else {
            Log.d("InterfaceUsuario", "mensagemNotificacao com listener nulo");
        }
    }

    @Override
    public void menu(Menu menu) {
        int nResult;
        Log.d("InterfaceUsuario", "<<<<<<<<<< menu >>>>>>>>>>");
        String mMenuTit = menu.obtemTituloMenu();
        List<String> mMenuOps = menu.obtemOpcoesMenu();
        int nTOut = menu.obtemTimeout();
        if (pinpadListener != null) {
            nResult = pinpadListener.menu(mMenuTit, mMenuOps, nTOut);
        }
        else if (pinpadUserInterface != null) {
            nResult = pinpadUserInterface.menu(mMenuTit, mMenuOps, nTOut);
        }
        else {
            Log.d("InterfaceUsuario", "menu com listener nulo");
            return;
        }
        // The selection is reported to the menu's callback only when a listener answered; with
        // none set, the method returns early and the callback is never told.
        menu.obtemMenuCallback().informaOpcaoSelecionada(nResult);
    }

    @Override
    public void notificacaoCapturaPin(NotificacaoCapturaPin capturaPin) {
        Log.d("InterfaceUsuario", "<<<<<<<<<< notificacaoCapturaPin >>>>>>>>>>");
        String cMessage = capturaPin.obtemMensagemCapturaPin();
        int pinLen = capturaPin.obtemQuantidadeDigitosPin();
        if (pinpadListener != null) {
            pinpadListener.notificacaoCapturaPin(cMessage, pinLen);
        }
        else if (pinpadUserInterface != null) {
            pinpadUserInterface.notificacaoCapturaPin(cMessage, pinLen);
        }
        else {
            Log.d("InterfaceUsuario", "notificacaoCapturaPin com listener nulo");
        }
    }

    /**
     * Kept for the old interface; it returns the singleton so calls can be chained.
     */
    @Deprecated
    public InterfaceUsuario setPinpadUserInterface(PGWPinpad.PinpadUserInterface pui) {
        pinpadUserInterface = pui;
        return instance;
    }

    public void setPinpadUserInterface(PinpadListener listener) {
        this.pinpadListener = listener;
    }


    /**
     * Takes the notification type as an ordinal and converts it first, so routing follows the same
     * listener precedence as the enum version.
     */
    public void mensagemNotificacao(java.lang.String mensagem,
                                    int corImagem) {

        mensagemNotificacao(mensagem, tipoNotificacaoPPPeloInt(corImagem));
    }

    /**
     * The PIN start and end types map by name, and all others are looked up by ordinal, so both
     * enums must keep the same order for those codes.
     */
    private PinpadListener.TipoNotificacao traduzTipoNotificacao(TipoNotificacao tipoNotificacao) {
        switch (tipoNotificacao) {
            case DSP_INICIA_PIN:
                return PinpadListener.TipoNotificacao.DSP_INICIA_PIN;
            case DSP_ENCERRA_PIN:
                return PinpadListener.TipoNotificacao.DSP_ENCERRA_PIN;
            default:
                return PinpadListener.TipoNotificacao.getTipoNotificacaoPeloCodigo(tipoNotificacao.ordinal());
        }
    }
}
