package br.com.talrezo.bibliotecapinpad.definicoes;

import java.util.List;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). A menu on the pinpad and where its choice goes.
 */
public interface Menu {

    String obtemTituloMenu();

    List<String> obtemOpcoesMenu();

    int obtemTimeout();

    MenuCallback obtemMenuCallback();

    interface MenuCallback {
        void informaOpcaoSelecionada(int opcao);
    }
}
