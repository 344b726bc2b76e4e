/*
 * Implements the serial device contract by passing reads and writes to the pinpad library's
 * direct-access object rather than to a port. serialOpen gets that object using the interface
 * stored by setInterfaceUsuarioPinpad, so the setter must run first for that interface to be
 * passed on. serialClose drops the reference, after which serialRx and serialTx return -10.
 * Results are 0 or a byte count on success and negative codes otherwise.
 */
package br.com.talrezo.pinembarcado;

import android.util.Log;

import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.serial.ISerialDevices;

public class SerialPPComp implements ISerialDevices {
    private static final String TAG = "SerialPPComp";

    private AcessoDiretoPinpad acessoDiretoPinpad;
    private InterfaceUsuarioPinpad interfaceUsuarioPinpad;

    public SerialPPComp() {
    }

    public InterfaceUsuarioPinpad getInterfaceUsuarioPinpad() {
        return interfaceUsuarioPinpad;
    }

    @Override
    public int serialClose() {
        acessoDiretoPinpad = null;
        return 0;
    }

    @Override
    public int serialListen() {
        // Always returns -9 without touching the pinpad.
        return -9;
    }

    @Override
    public int serialOpen() {
        int r = 0;
        try {
            acessoDiretoPinpad = GestaoBibliotecaPinpad.obtemInstanciaAcessoDiretoPinpad(interfaceUsuarioPinpad);
        } catch (BibliotecaPinpadNaoEncontradaExcecao excecao) {
            r = -82;
            Log.d(TAG, "Error", excecao);
        }
        return r;
    }

    @Override
    public int serialRx(long tempoEspera, int tamanhoEsperado, byte[] event) {

        int r;

        if (acessoDiretoPinpad != null) {

            // recebeResposta fills event within tempoEspera, and tamanhoEsperado is not passed on;
            // a zero length maps to -81, a negative one to -82, and otherwise the byte count is
            // returned.
            int tamanho = acessoDiretoPinpad.recebeResposta(event, tempoEspera);

            if (tamanho == 0) {
                r = -81;
            } else if (tamanho < 0) {
                Log.d(TAG, "SerialRX Err: " + tamanho);
                r = -82;
            } else {
                r = tamanho;
            }

        } else {
            Log.d(TAG, "SerialRX with null ref");
            r = -10;
        }

        return r;
    }

    @Override
    public int serialTx(byte[] data, int tamanho) {

        int r;

        if (acessoDiretoPinpad != null) {

            int ret = acessoDiretoPinpad.enviaComando(data, tamanho);


            Log.d(TAG, "SerialTX ret: " + ret);

            // Any nonzero result from enviaComando becomes -83; the library's own code appears
            // only in the log line above.
            if (ret != 0) {
                r = -83;
            } else {
                r = 0;
            }

        } else {
            Log.d(TAG, "SerialTX with null ref");
            r = -10;
        }

        return r;
    }

    public void setInterfaceUsuarioPinpad(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {
        this.interfaceUsuarioPinpad = interfaceUsuarioPinpad;
    }
}
