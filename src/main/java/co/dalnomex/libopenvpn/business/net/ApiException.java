/*
 * Checked exception that carries only an error message and adds nothing else.
 */
package co.dalnomex.libopenvpn.business.net;

public class ApiException extends Exception {
    public ApiException(String errorMessage) {
        super(errorMessage);
    }
}
