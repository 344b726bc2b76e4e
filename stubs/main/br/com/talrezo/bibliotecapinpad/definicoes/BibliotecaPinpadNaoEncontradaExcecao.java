package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). Thrown when the terminal has no embedded pinpad.
 */
public class BibliotecaPinpadNaoEncontradaExcecao extends Exception {
}
