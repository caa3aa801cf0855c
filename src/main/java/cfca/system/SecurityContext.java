/*
 * Holds two process-wide static flags, useZValue and base64State, each starting as true; static
 * getters and setters read and replace them, and every caller shares the same values.
 */
package cfca.system;

public final class SecurityContext {

    private static boolean useZValue = true;

    private static boolean base64State = true;

    public static void setUseZValue(boolean useZValueFlag) {
        useZValue = useZValueFlag;
    }

    public static boolean getUseZValue() {
        return useZValue;
    }

    public static boolean getBase64State() {
        return base64State;
    }

    public static void setBase64State(boolean base64State) {
        SecurityContext.base64State = base64State;
    }

}
