package cfca.sm2rsa.common;

/**
 * The library's checked exception; an error code, when given, leads the message.
 */
public class PKIException extends Exception {

    public PKIException(String message) {
        super(message);
    }

    /**
     * The code and the message are joined by one space, so ("850401", "parse certificate failure")
     * gives the message "850401 parse certificate failure".
     */
    public PKIException(String errCode, String message) {
        super(errCode + " " + message);
    }

    public PKIException(String errCode, String message, Throwable cause) {
        super(errCode + " " + message, cause);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
