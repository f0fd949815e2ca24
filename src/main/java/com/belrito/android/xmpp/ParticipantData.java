/*
 * Value holder for one room participant as shown by ParticipantAdapter: URI, display name,
 * presence icon, an optional role, and two mutable flags for selection and the in-chat marker. The
 * role is null when the three-argument constructor is used, and both flags start false.
 */
package com.belrito.android.xmpp;

/**
 * class for a conference room participant data
 */
public class ParticipantData
{
    private String   contactname;
    /**
     * A drawable resource id that the adapter passes to setImageResource.
     */
    private int      presenceId;
    private String   contactUri;
    private String   role;
    private boolean  isSelected;
    private boolean  isInChat;

    public ParticipantData(String uri, int presenceId, String contactName)
    {
        contactUri  = uri;
        contactname = contactName;
        this.presenceId = presenceId;
    }

    /**
     * Delegates so that both constructors set the same three fields.
     */
    public ParticipantData(String uri, int presenceId, String contactName, String role)
    {
        this(uri, presenceId, contactName);
        this.role = role;
    }

    public String getContactUri()
    {
        return contactUri;
    }

    public int getPresenceId()
    {
        return presenceId;
    }

    public String getContactName()
    {
        return contactname;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean selected)
    {
        isSelected = selected;
    }

    public String getRole()
    {
        return role;
    }

    public boolean isInChat()
    {
        return isInChat;
    }

    public void setInChat(boolean isInChat)
    {
        this.isInChat = isInChat;
    }

}
