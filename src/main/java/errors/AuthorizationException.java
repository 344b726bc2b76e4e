/*
 * Checked exception whose getMessage always returns one fixed credential-error text.
 */
package errors;

public class AuthorizationException extends Exception{

    @Override
    public String getMessage(){
        return "Authorization Error: Client_id or Client_secret are wrong";
    }

}
