/*
 * Checked exception built from a JSON error body in one of two shapes: one with error_description
 * (a string, or an object with message and optional property) plus error and an optional code, or
 * one with nome and mensagem. getMessage includes the code only when it is nonzero.
 */
package errors;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerErrorException extends Exception{

    private String error;
    private  String description;
    private int errorCode = 0;

    public ServerErrorException(JSONObject json) throws JSONException {

        if (json.has("error_description")) {
            String description;
            // Detects a nested object by its class name; an object with message m and property p
            // yields the description m:p.
            if (json.get("error_description").getClass().getSimpleName().equals("JSONObject")) {
                JSONObject errorDescription = json.getJSONObject("error_description");
                if (errorDescription.has("message")) {
                    description = errorDescription.getString("message");
                } else
                    description = json.get("error_description").toString();
                if (errorDescription.has("property"))
                    description += ":" + errorDescription.get("property");
            } else {
                description =json.get("error_description").toString();
            }
            if (json.has("code")){
                // A non-numeric code makes parseInt throw NumberFormatException, and a code of 0
                // is printed the same as no code.
                this.errorCode = Integer.parseInt(json.get("code").toString());
            }
            this.error = json.get("error").toString();
            this.description = description;

        } else {
            this.error = json.get("nome").toString();
            this.description = json.get("mensagem").toString();
        }
    }

    @Override
    public String getMessage(){
        if(errorCode != 0)
            return ("Error "+errorCode+" - "+error+": "+ description);
        else
            return("Error: "+description);
    }
}
