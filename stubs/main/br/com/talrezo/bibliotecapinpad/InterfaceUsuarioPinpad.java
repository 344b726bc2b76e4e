package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). What the pinpad shows and asks, handed to the
 * app (InterfaceUsuario).
 */
public interface InterfaceUsuarioPinpad {

    void ledsProcessamentoContactless(LedsContactless leds);

    void mensagemNotificacao(String mensagem, TipoNotificacao tipo);

    void menu(Menu menu);

    void notificacaoCapturaPin(NotificacaoCapturaPin capturaPin);
}
