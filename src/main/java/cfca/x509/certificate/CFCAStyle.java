package cfca.x509.certificate;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * The library's style for distinguished names.
 */
public class CFCAStyle extends BCStyle {

    /**
     * The shared instance X509Cert uses to render subject and issuer names as text.
     */
    public static final X500NameStyle INSTANCE = new CFCAStyle();
}
