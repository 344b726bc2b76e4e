package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). No terminal here has an embedded pinpad, so both
 * accessors report the library as not found: SerialPPComp then answers -82, and EventsFuncao
 * (which the app never starts) gets no access.
 */
public class GestaoBibliotecaPinpad {

    public static AcessoFuncoesPinpad obtemInstanciaAcessoFuncoesPinpad() throws BibliotecaPinpadNaoEncontradaExcecao {
        throw new BibliotecaPinpadNaoEncontradaExcecao();
    }

    public static AcessoDiretoPinpad obtemInstanciaAcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuario) throws BibliotecaPinpadNaoEncontradaExcecao {
        throw new BibliotecaPinpadNaoEncontradaExcecao();
    }
}
