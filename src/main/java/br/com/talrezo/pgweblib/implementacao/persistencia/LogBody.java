/*
 * Request body for LogService; Gson writes the key as "guid" and the entries as "logs".
 * PersistenciaLogs fills guid with the configured API value after ROT's rotation, and logs with
 * the entries parsed from a single file.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class LogBody {

    @SerializedName("guid")
    private String guid;

    @SerializedName("logs")
    private ArrayList<LogModel> logsModel;

    public LogBody(String guid, ArrayList<LogModel> logsModel){
        this.guid = guid;
        this.logsModel = logsModel;
    }

    public String getGuid() {
        return guid;
    }

    public ArrayList<LogModel> getLogsModel() {
        return logsModel;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setLogsModel(ArrayList<LogModel> logsModel) {
        this.logsModel = logsModel;
    }
}
