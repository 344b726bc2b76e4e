package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Stand-in for the embedded-pinpad library br.com.talrezo.bibliotecapinpad (a device library of
 * smart POS terminals, not to be had here). InterfaceUsuario maps the ordinals 0 to 15 to the
 * codes of PinpadListener.TipoNotificacao, so the order is theirs.
 */
public enum TipoNotificacao {
    DSP_LIVRE, DSP_2X16, DSP_PROCESSANDO, DSP_INSIRA_PASSE_CARTAO, DSP_APROXIME_INSIRA_PASSE_CARTAO,
    DSP_SELECIONE, DSP_SELECIONADO, DSP_APP_INVALIDA, DSP_SENHA_INVALIDA, DSP_SENHA_ULTIMA_TENTATIVA,
    DSP_SENHA_BLOQUEADA, DSP_SENHA_VERIFICADA, DSP_CARTAO_BLOQUEADO, DSP_RETIRE_CARTAO,
    DSP_ATUALIZANDO_TABELAS, DSP_REAPRESENTE_CARTAO, DSP_INICIA_PIN, DSP_ENCERRA_PIN
}
