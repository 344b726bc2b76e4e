package app.dalraro;

/**
 * The SEFAZ web service an address in NfceUrls serves (the name is the one the tables use).
 */
public enum Logger {
    AUTORIZACAO,
    RET_AUTORIZACAO,
    INUTILIZACAO,
    CONSULTA,
    STATUS_SERVICO,
    RECEPCAO_EVENTO
}
