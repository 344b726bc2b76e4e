/*
 * Holds the upload endpoint and API value read from the ExtracaoLog_Config preferences; the
 * getters return null until lePreferencias has run.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuracao extends ParametrosExtracao{
    private String endpoint;
    private String apiGuid;

    public String getApiGuid() {
        return apiGuid;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Each read falls back to the field's current value, so a missing key keeps the previous
     * value.
     */
    public void lePreferencias(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_LOG_NAME, 0);
        this.endpoint = sharedPreferences.getString(ENDPOINT, endpoint);
        this.apiGuid = sharedPreferences.getString(API_GUID, apiGuid);
    }
}
