/*
 * One log entry as sent to the server; Gson writes each field under its annotated name, such as
 * cli_type and log_type. LeituraLogs fills all five fields per entry: pdc from the preferences,
 * the client-type string, a GMT-03:00 timestamp in yyyy-MM-dd'T'HH:mm:ss.SSSZ form, the type comms
 * or ppsers, and the message text.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import com.google.gson.annotations.SerializedName;

public class LogModel {

    @SerializedName("pdc")
    private String pdc;

    @SerializedName("cli_type")
    private String cliType;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("log_type")
    private String logType;

    @SerializedName("message")
    private String message;

    public String getCliType() {
        return cliType;

    }

    public String getLogType() {
        return logType;
    }

    public String getMessage() {
        return message;
    }

    public String getPdc() {
        return pdc;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setCliType(String cliType) {
        this.cliType = cliType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPdc(String pdc) {
        this.pdc = pdc;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
