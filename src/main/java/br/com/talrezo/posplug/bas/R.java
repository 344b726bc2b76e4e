package br.com.talrezo.posplug.bas;

public final class R {}
