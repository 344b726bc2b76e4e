package br.com.talrezo.pgweblib.entidades;

import java.util.List;

public interface PinpadListener {

    @Deprecated
    void onDisplay(String message);

    void onCommandFinished(int result);

    int menu(String title, List<String> options, int screenType);

    void mensagemNotificacao(String message, TipoNotificacao notificacao);

    void notificacaoCapturaPin(String texto, int tecla);

    /**
     * Codes 0 to 15 are contiguous, then the PIN start and end codes jump to 100 and 101.
     * DSP_INICIA_PIN has ordinal 16 but code 100, so convert with getCodigoNotificacao, never
     * ordinal().
     */
    enum TipoNotificacao {

        /**
         * Programa no modo livre.
         */
        DSP_LIVRE(0),
        /**
         * Display 2 linhas x 16 colunas.
         */
        DSP_2X16(1),
        /**
         * Notificar que está processando.
         */
        DSP_PROCESSANDO(2),
        /**
         * Notificar para inserir/passar o cartão.
         */
        DSP_INSIRA_PASSE_CARTAO(3),
        /**
         * Notificar para aproximar/inserir/passar cartão
         */
        DSP_APROXIME_INSIRA_PASSE_CARTAO(4),
        /**
         * Notificar para selecionar uma opção na tela.
         */
        DSP_SELECIONE(5),
        /**
         * Notificar que foi selecionado uma opção
         */
        DSP_SELECIONADO(6),
        /**
         * Notificar que a aplicação não é valida.
         */
        DSP_APP_INVALIDA(7),
        /**
         * Notificar que a senha digitada é invalida.
         */
        DSP_SENHA_INVALIDA(8),
        /**
         * Notificar que a senha digitada é invalida e essa é a ultima tentativa.
         */
        DSP_SENHA_ULTIMA_TENTATIVA(9),
        /**
         * Notificar que a senha digitada está bloqueada.
         */
        DSP_SENHA_BLOQUEADA(10),
        /**
         * Notificar que a senha digitada foi verificada.
         */
        DSP_SENHA_VERIFICADA(11),
        /**
         * Notificar que o cartão esta bloqueado.
         */
        DSP_CARTAO_BLOQUEADO(12),
        /**
         * Notificar para tirar cartão.
         */
        DSP_RETIRE_CARTAO(13),
        /**
         * Notificar que esta atualizando tabelas cartão.
         */
        DSP_ATUALIZANDO_TABELAS(14),
        /**
         * Notificar para reaproximar/apresentar o cartão.
         */
        DSP_REAPRESENTE_CARTAO(15),
        /**
         * Inicia procedimento de PIN.
         */
        DSP_INICIA_PIN(100),
        /**
         * Encerra procedimento de PIN.
         */
        DSP_ENCERRA_PIN(101);

        TipoNotificacao(int codigoNotificacao) {
            this.codigoNotificacao = codigoNotificacao;
        }

        private int codigoNotificacao;

        public int getCodigoNotificacao() {
            return codigoNotificacao;
        }

        /**
         * This is a linear scan over values(), and the first declared match wins. Any unknown
         * code, such as 50, falls back to DSP_LIVRE, so it cannot be told apart from a real code
         * 0.
         */
        public static TipoNotificacao getTipoNotificacaoPeloCodigo(int codigoNotificacao) {
            for (TipoNotificacao tipo : values())
                if (tipo.getCodigoNotificacao() == codigoNotificacao)
                    return tipo;
            return DSP_LIVRE;
        }

    }

}
