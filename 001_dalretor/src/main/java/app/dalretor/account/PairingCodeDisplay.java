/*
 * Holds the latest pairing code and whether the user has revealed it. observe() hides the code
 * again only when the value actually changes, and it treats null as no code.
 */
package app.dalretor.account;

/** The pending pairing code as shown on screen: masked unless revealed, and masked again when the code changes. */
public final class PairingCodeDisplay {
    private String code = "";
    private boolean visible;

    public void observe(String next) {
        String value = next == null ? "" : next;
        if (!value.equals(code)) {
            code = value;
            visible = false;
        }
    }

    public String text() {
        // Masking keeps hyphens, so "AB-12" shows as "**-**".
        return visible ? code : code.replaceAll("[^-]", "*");
    }

    public boolean visible() {
        return visible;
    }

    public void toggle() {
        visible = !visible;
    }

    public void reset() {
        code = "";
        visible = false;
    }
}
