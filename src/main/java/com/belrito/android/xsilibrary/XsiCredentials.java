package com.belrito.android.xsilibrary;

/**
 * Encapsulates Xsi end point credentials.
 * 
 */
public class XsiCredentials {

    /**
     * Information about login, password, XSI domain, XSI actions path, all XSI
     * certificates allowed.
     */
    private String username, password, domain, xsiActionsPath;
    /**
     * This flag is only stored and returned here. Acting on it is left to the code that reads it.
     */
    private boolean allowAllHttpsCertificates;

    /**
     * Class constructor. 
     *  
     */
    public XsiCredentials(String username, String password, String domain, String xsiActionsPath, boolean allowAllHttpsCertificates) {
        // All values are stored as given; null and empty strings are not checked.
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.xsiActionsPath = xsiActionsPath;
        this.allowAllHttpsCertificates = allowAllHttpsCertificates;
    }

    /**
     * Class constructor with an empty XSI actions path.
     *
     */
    public XsiCredentials(String username, String password, String domain, boolean allowAllHttpsCertificates) {
        // Passing "" means credentials built this way never return null from getXsiActionsPath.
        this(username, password, domain, "", allowAllHttpsCertificates);
    }

    /**
     * Is used to get username for XSI interaction.
     *
     * @return The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Is used to get password for XSI interaction.
     * 
     * @return The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Is used to get domain for XSI interaction.
     * 
     * @return The domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Is used to get actions path for XSI interaction.
     * 
     * @return The action path
     */
    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    /**
     * Is used to check is allow all https certificates
     *
     * @return True or false
     */
    public boolean areAllHttpsCertificatesAllowed() {
        return allowAllHttpsCertificates;
    }

}
