/*
 * Gives a Portuguese description for each return code, looked up by its int value. A static map,
 * filled once when the class loads, holds one entry for every ReturnCode constant, and getMessage
 * reads from it; any other int yields null. TransactionHandler uses it to label the code from
 * starting a transaction, and PinpadListenerImpl uses it when the library has no result message.
 */
package app.pinpad.callbacks;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private, so only classes in app.pinpad.callbacks can reach the texts.
 */
class ReturnMessages {
    /**
     * Filled by an instance initializer on an anonymous HashMap subclass. Keys come from
     * ReturnCode.getCode(), and because all the codes differ no put overwrites another, which
     * leaves 45 entries.
     */
    private static final Map<Integer, String> messages = new HashMap<Integer, String>() {
        {
            // The texts are sentences shown to the user. They are passed on as stored, apart from
            // the whitespace clean-up in TransactionHandler.finishWithResult.
            put(ReturnCode.PWRET_OK.getCode(), "Operação bem sucedida.");
            // Entries follow ReturnCode order; this first run covers -2599 to -2575, whose texts
            // describe failures of the host, files, PIN-pad, SSL and GPRS.
            put(ReturnCode.PWRET_FROMHOSTPENDTRN.getCode(),
                    "Existe uma transação pendente, é necessário confirmar ou desfazer essa transação através de PW_iConfirmation.");
            put(ReturnCode.PWRET_FROMHOSTPOSAUTHERR.getCode(),
                    "Falha de autenticação do ponto de captura com a infraestrutura do Pay&amp;Go Web.");
            put(ReturnCode.PWRET_FROMHOSTUSRAUTHERR.getCode(), "Falha de autenticação do usuário.");
            put(ReturnCode.PWRET_FROMHOST.getCode(), "Erro retornado pela infraestrutura do Pay&amp;Go Web.");
            put(ReturnCode.PWRET_TLVERR.getCode(),
                    "Falha de comunicação com a infraestrutura do Pay&amp;Go Web (codificação da mensagem).");
            put(ReturnCode.PWRET_SRVINVPARAM.getCode(),
                    "Falha de comunicação com a infraestrutura do Pay&amp;Go Web (parâmetro inválido).");
            put(ReturnCode.PWRET_REQPARAM.getCode(),
                    "Falha de comunicação com a infraestrutura do Pay&amp;Go Web (falta parâmetro obrigatório).");
            put(ReturnCode.PWRET_HOSTCONNUNK.getCode(), "Erro interno da biblioteca (conexão ao host).");
            put(ReturnCode.PWRET_INTERNALERR.getCode(), "Erro interno da biblioteca.");
            put(ReturnCode.PWRET_BLOCKED.getCode(), "O ponto de captura foi bloqueado para uso.");
            put(ReturnCode.PWRET_FROMHOSTTRNNFOUND.getCode(),
                    "A transação referenciada (cancelamento, confirmação, etc.) não foi encontrada.");
            put(ReturnCode.PWRET_PARAMSFILEERR.getCode(),
                    "Inconsistência dos parâmetros de operação recebidos da infraestrutura do Pay&amp;Go Web.");
            put(ReturnCode.PWRET_NOCARDENTMODE.getCode(),
                    "O Ponto de Captura não tem a capacidade de efetuar a captura do cartão através dos tipos de entrada especificados pelo Pay&amp;Go Web.");
            put(ReturnCode.PWRET_INVALIDVIRTMERCH.getCode(),
                    "Falha de comunicação com a infraestrutura do Pay&amp;Go Web (código de afiliação inválido).");
            put(ReturnCode.PWRET_HOSTTIMEOUT.getCode(),
                    "Falha de comunicação com a infraestrutura do Pay&amp;Go Web (tempo de resposta esgotado).");
            put(ReturnCode.PWRET_CONFIGREQUIRED.getCode(),
                    "Erro de configuração. É necessário acionar a função de configuração.");
            put(ReturnCode.PWRET_HOSTCONNERR.getCode(), "Falha de conexão à infraestrutura do Pay&amp;Go Web.");
            put(ReturnCode.PWRET_HOSTCONNLOST.getCode(), "A conexão com a infraestrutura do Pay&amp;Go Web foi interrompida.");
            put(ReturnCode.PWRET_FILEERR.getCode(), "Falha no acesso aos arquivos da biblioteca de integração.");
            put(ReturnCode.PWRET_PINPADERR.getCode(), "Falha de comunicação com o PIN-pad (aplicação).");
            put(ReturnCode.PWRET_MAGSTRIPEERR.getCode(), "Formato de tarja magnética não reconhecido.");
            put(ReturnCode.PWRET_PPCRYPTERR.getCode(),
                    "Falha de comunicação com o PIN-pad (comunicação segura).");
            put(ReturnCode.PWRET_SSLCERTERR.getCode(), "Falha no certificado SSL.");
            put(ReturnCode.PWRET_SSLNCONN.getCode(), "Falha ao tentar estabelecer conexão SSL.");
            put(ReturnCode.PWRET_GPRSATTACHFAILED.getCode(), "Falha no registro GPRS.");
            // From here the run -2499 to -2482 covers local conditions such as invalid parameters,
            // a missing installation, cancel and timeout.
            put(ReturnCode.PWRET_INVPARAM.getCode(), "Parâmetro inválido passado à função.");
            put(ReturnCode.PWRET_NOTINST.getCode(),
                    "Ponto de Captura não instalado. É necessário acionar a função de Instalação.");
            put(ReturnCode.PWRET_MOREDATA.getCode(),
                    "Ainda existem dados que precisam ser capturados para a transação poder ser realizada.");
            put(ReturnCode.PWRET_NODATA.getCode(), "A informação solicitada não está disponível.");
            put(ReturnCode.PWRET_DISPLAY.getCode(), "A Automação deve apresentar uma mensagem para o operador.");
            put(ReturnCode.PWRET_INVCALL.getCode(), "Função chamada no momento incorreto.");
            // The text for PWRET_NOTHING says to carry on processing, so it reads as a non-error
            // even though its code is negative.
            put(ReturnCode.PWRET_NOTHING.getCode(), "Nada a fazer, continuar o processamento.");
            put(ReturnCode.PWRET_BUFOVFLW.getCode(), "O tamanho da área de memória informado é insuficiente.");
            // Example: getMessage(-2491) returns this cancel text, the same string
            // beginTransaction stores if newTransaction returns that code.
            put(ReturnCode.PWRET_CANCEL.getCode(), "Operação cancelada pelo operador.");
            put(ReturnCode.PWRET_TIMEOUT.getCode(), "Tempo limite excedido para ação do operador.");
            put(ReturnCode.PWRET_PPNOTFOUND.getCode(), "PIN-pad não encontrado na busca efetuada.");
            put(ReturnCode.PWRET_TRNNOTINIT.getCode(), "Não foi chamada a função PW_iNewTransac.");
            put(ReturnCode.PWRET_DLLNOTINIT.getCode(), "Não foi chamada a função PW_iInit.");
            put(ReturnCode.PWRET_FALLBACK.getCode(),
                    "Ocorreu um erro no cartão magnético, passar a aceitar o cartão digitado, caso já não esteja sendo aceito.");
            put(ReturnCode.PWRET_WRITERR.getCode(), "Falha de gravação no diretório de trabalho.");
            put(ReturnCode.PWRET_PPCOMERR.getCode(), "Falha na comunicação com o PIN-pad (protocolo).");
            put(ReturnCode.PWRET_NOMANDATORY.getCode(), "Algum dos parâmetros obrigatórios não foi adicionado.");
            put(ReturnCode.PWRET_INVALIDTRN.getCode(),
                    "A transação informada para confirmação não existe ou já foi confirmada anteriormente.");
            // -2423 has a text even though onCommandFinished skips this code, so only
            // beginTransaction can show it.
            put(ReturnCode.PWRET_PPABORT.getCode(), "Transação abortada.");
        }
    };

    /**
     * Takes an Integer so that callers' int codes auto-box. HashMap.get returns null for a code
     * with no entry, such as a positive value, and callers receive that null directly.
     */
    static String getMessage(Integer code) {
        return messages.get(code);
    }
}
