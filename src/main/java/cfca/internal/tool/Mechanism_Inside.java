package cfca.internal.tool;

import cfca.sm2rsa.common.Mechanism;

/**
 * The mechanism the envelope classes build for themselves.
 */
public class Mechanism_Inside extends Mechanism {

    /**
     * This adds no behaviour; each constructor passes straight to Mechanism's matching one.
     */
    public Mechanism_Inside(String mechanismType) {
        super(mechanismType);
    }

    public Mechanism_Inside(String mechanismType, Object param) {
        super(mechanismType, param);
    }
}
