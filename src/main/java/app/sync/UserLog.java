/*
 * Holds one user activity log entry, fixed at construction, and converts it to JSON. toJson is the
 * only way its values are read.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLog {

    private int idUserLog;
    private Date date;
    private String activity;
    private int type;
    private int idUser;
    private boolean system;
    private int idPage;
    private int recordId;
    
    public UserLog(int idUserLog, Date date, String activity, int type, int idUser, boolean system, int idPage, int recordId) {
        this.idUserLog = idUserLog;
        this.date = date;
        this.activity = activity;
        this.type = type;
        this.idUser = idUser;
        this.system = system;
        this.idPage = idPage;
        this.recordId = recordId;
    }    
    
    public JSONObject toJson () {
        
        // A formatter is made per call. A null date drops the Date key, because put removes
        // entries whose value is null.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        JSONObject json = new JSONObject();
        
        try {

            json.put("IdUserLog", idUserLog );
            json.put("Date", date != null ? df.format(date) : null );
            json.put("Activity", activity );
            json.put("Type", type );
            json.put("IdUser", idUser );
            // system is written as a JSON boolean.
            json.put("System", system );
            json.put("IdPage", idPage );
            // recordId is written under the key Id, not RecordId, so consumers must read Id to get
            // it.
            json.put("Id", recordId );
            
        } catch (JSONException ex) {
            ex.printStackTrace();
        }    
        
        return json;
    }
    
}
