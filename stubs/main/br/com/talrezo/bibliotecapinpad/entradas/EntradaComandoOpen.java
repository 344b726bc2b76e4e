package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). Input of the open command.
 */
public class EntradaComandoOpen {
    private final InterfaceUsuarioPinpad interfaceUsuario;

    public EntradaComandoOpen(InterfaceUsuarioPinpad interfaceUsuario) {
        this.interfaceUsuario = interfaceUsuario;
    }
}
