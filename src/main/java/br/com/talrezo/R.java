package br.com.talrezo;

/**
 * Classe de acesso aos recursos.
 *
 */
public final class R {
}
