package br.com.talrezo.serial;

public final class R {
}
