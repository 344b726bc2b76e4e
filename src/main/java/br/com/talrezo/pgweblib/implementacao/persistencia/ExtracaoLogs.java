/*
 * Entry point for log upload: it stores the pdc identifier in the InfoPdc preferences and starts
 * extraction. extraiLogs loads the endpoint configuration only if the ExtracaoLog_Config file
 * exists on disk, then passes it to a new PersistenciaLogs, which reads pdc back from InfoPdc.
 * escrevePreferencias must therefore run before extraiLogs, or extraction stops for lack of a pdc.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class ExtracaoLogs extends ParametrosExtracao{

    private Context context;
    /**
     * Cached after the first successful lookup; while the file is absent it stays null, and every
     * extraiLogs call checks the disk again.
     */
    private Configuracao configuracao = null;
    private String TAG = "PersistenciaLogs";

    public ExtracaoLogs(Context context) {
        this.context = context;
    }

    private boolean obtemConfiguracao() {
        File configFile = new File("/data/data/" + context.getPackageName() + "/shared_prefs/" + PREFS_LOG_NAME + ".xml");
        if (configFile.exists()) {
            configuracao = new Configuracao();
            configuracao.lePreferencias(context);
            return true;
        } else {
            Log.d(TAG, "É necessário adicionar o arquivo " + PREFS_LOG_NAME + ".xml em /data/data/" + context.getPackageName() + "/shared_prefs/");
            return false;
        }
    }

    /**
     * After this clear, PersistenciaLogs finds no pdc and its extraiLogs returns false until
     * escrevePreferencias runs again.
     */
    public void apagaPreferencias() {
        SharedPreferences preference = context.getSharedPreferences("InfoPdc", 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear();
        editor.apply();
    }

    public void escrevePreferencias(String pdc) {
        SharedPreferences preference = context.getSharedPreferences("InfoPdc", 0);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear();

        try {
            editor.putString("pdc", pdc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    public boolean extraiLogs(){
        if (configuracao == null) {
            if (!obtemConfiguracao()) {
                Log.d(TAG, "Não foi possível realizar a extração de logs (configuracao nulo)");
                return false;
            }
        }
        // A new instance per call, so the preferences it reads in its constructor are always
        // current.
        PersistenciaLogs persistenciaLogs = new PersistenciaLogs(context, configuracao);
        return persistenciaLogs.extraiLogs();
    }
}
