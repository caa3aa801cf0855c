package cfca.sm2rsa.common;

/**
 * An algorithm name, such as "SM3withSM2" or "SM4/CBC/PKCS7Padding", with its parameter (a CBCParam
 * for the CBC modes).
 */
public class Mechanism {

    private final String mechanismType;

    private final Object param;

    public Mechanism(String mechanismType) {
        // No parameter, so getParam returns null; callers cast a non-null param to the type they
        // expect.
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }
}
