package org.jivesoftware.smack;

/**
 * Raised when the server answers a connect with a see-other-host stream error; the host it names
 * ("host" or "host:port") is where the client should connect instead.
 */
public class SeeOtherHostException extends XMPPException {

    private static final long serialVersionUID = 1L;

    private final String otherHost;

    public SeeOtherHostException(String otherHost) {
        super("see-other-host: " + otherHost);
        this.otherHost = otherHost;
    }

    public String getOtherHost() {
        return otherHost;
    }
}
