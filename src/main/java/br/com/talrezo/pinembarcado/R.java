package br.com.talrezo.pinembarcado;

public final class R {}
