package br.com.talrezo.files;

/**
 * Classe de acesso aos recursos.
 *
 */
public final class R {
}
