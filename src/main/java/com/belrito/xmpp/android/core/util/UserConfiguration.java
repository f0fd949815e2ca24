/*
 * Mutable holder for connection settings: host, port, service domain, credentials, resource,
 * timeout, and feature flags for SASL, SSL, SRV lookup, certificate handling, group chat and a
 * personal room. Setters store values without any checks. isComplete is the only validation, and
 * it covers just the host, port, service, user and password. getOwnJid derives the account address
 * from the user and the service. Unset fields keep Java defaults: null strings, zero numbers and
 * false flags.
 */
package com.belrito.xmpp.android.core.util;

import android.text.TextUtils;

public class UserConfiguration
{
    private String         host;
    /**
     * Defaults to 0. isComplete treats only -1 as missing, so a port that was never set still
     * counts as present.
     */
    private int            port;
    private String         service;
    private String         user;
    private String         password;
    private boolean        saslEnabled;
    private boolean        sslEnabled;
    private String         resource;
    /**
     * Defaults to 0 and is never range-checked here.
     */
    private int            timeout;
    /**
     * Starts as an empty string rather than null, so getLatestFreeText returns "" until it is set.
     * The setter also accepts null.
     */
    private String latestFreeText = "";
    private boolean myRoomEnabled;
    /**
     * Defaults to 0 and accepts any int, including negative values.
     */
    private int roomHistorySize;
    private boolean isGroupChatEnabled;
    private boolean useDomainForSSLValidation;
    private boolean selfSignedCertificateEnabled;
    private boolean srvEnabled;

    public boolean isSelfSignedCertificateEnabled()
    {
        return selfSignedCertificateEnabled;
    }

    public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled)
    {
        this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
    }

    public boolean isUseDomainForSSLValidation()
    {
        return useDomainForSSLValidation;
    }

    public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation)
    {
        this.useDomainForSSLValidation = useDomainForSSLValidation;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }

    public void setService(String service)
    {
        this.service = service;
    }

    public String getService()
    {
        return service;
    }

    public boolean isComplete()
    {
        // TextUtils.isEmpty is true for both null and zero-length strings, so either one fails the
        // check, while " " passes. For example, host "h", port 5222, service "s", user "u" and
        // password "" give false. Resource, timeout and the flags are not checked.
        return !TextUtils.isEmpty(host) && port != -1 && !TextUtils.isEmpty(service) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password);
    }

    public boolean isSaslEnabled()
    {
        return saslEnabled;
    }

    public void setSaslEnabled(boolean saslEnabled)
    {
        this.saslEnabled = saslEnabled;
    }

    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    public String getResource()
    {
        return resource;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }
    
    public void setLatestFreeText(String mLatestFreeText)
    {
        this.latestFreeText = mLatestFreeText;
    }
    
    public String getLatestFreeText()
    {
        return latestFreeText;
    }
    
    public String getOwnJid()
    {
        return user + "@" + service;
    }

    public boolean isMyRoomEnabled()
    {
        return myRoomEnabled;
    }

    public void setMyRoomEnabled(boolean myRoomEnabled)
    {
        this.myRoomEnabled = myRoomEnabled;
    }
    
    /**
     * SRV lookup defaults to false until this is called.
     */
    public void setSrvEnabled(boolean enabled)
    {
        this.srvEnabled = enabled;
    }
    
    public boolean isSrvEnabled()
    {
        return srvEnabled;
    }

    public int getRoomHistorySize()
    {
        return roomHistorySize;
    }

    /**
     * Stored as given; nothing here clamps or validates the size.
     */
    public void setRoomHistorySize(int roomHistorySize)
    {
        this.roomHistorySize = roomHistorySize;
    }

    public boolean isGroupChatEnabled()
    {
        return isGroupChatEnabled;
    }

    public void setGroupChatEnabled(boolean isGroupChatEnabled)
    {
        this.isGroupChatEnabled = isGroupChatEnabled;
    }
}
