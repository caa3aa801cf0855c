package cfca.sm2rsa.common;

/**
 * The library's checked exception; an error code, when given, leads the message.
 */
public class PKIException extends Exception {

    private String errCode;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String errCode, String message) {
        super(errCode + " " + message);
        this.errCode = errCode;
    }

    public PKIException(String errCode, String message, Throwable cause) {
        super(errCode + " " + message, cause);
        this.errCode = errCode;
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrCode() {
        return errCode;
    }
}
