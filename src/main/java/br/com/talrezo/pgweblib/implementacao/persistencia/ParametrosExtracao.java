/*
 * Preference file name and key names shared by the classes that read the upload configuration.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

abstract class ParametrosExtracao {
    final String PREFS_LOG_NAME = "ExtracaoLog_Config";
    final String ENDPOINT = "endpoint";
    final String API_GUID = "api_guid";
}
