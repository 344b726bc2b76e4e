package br.com.talrezo.modem;

public final class R {
}
