/*
 * Holds mutable session state: a numeric connection state, a Smack ChatManager with its list of
 * active Chat objects, strings marking chats as new, the currently open chat, and a map of vCards
 * keyed by JID. setChatManager must run before addActiveChats, because it creates the active-chat
 * list. clearAppState sets the manager and the list back to null, so setChatManager is needed
 * again afterwards. The new-chat list and the vCard map are emptied in place rather than replaced.
 */
package com.belrito.xmpp.android.core.util;

import com.belrito.xmpp.android.core.XMPPVCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

public class AppState
{

    /**
     * The codes are distinct multiples of 1000. Only STATE_ONLINE counts as connected in
     * isConnected.
     */
    public static final int STATE_OFFLINE = 1000;
    public static final int STATE_CONNECTED = 2000;
    public static final int STATE_ONLINE = 3000;
    public static final int STATE_CONNECTING = 4000;
    public static final int STATE_ERROR_WHILE_CONNECTING = 5000;
    public static final int STATE_SEE_OTHER_HOST_ERROR = 6000;

    private int state = STATE_OFFLINE;

    private ChatManager chatManager;

    private ArrayList<Chat> activeChats;

    private ArrayList<String> newChats = new ArrayList<String>();

    private HashMap<String, XMPPVCard> contactCards = new HashMap<String, XMPPVCard>();

    private String currentChat;

    public void setState(int state)
    {
        this.state = state;
    }

    public int getState()
    {
        return state;
    }

    public void clearAppState()
    {
        chatManager = null;
        activeChats = null;
        newChats.clear();
        // contactCards can be null here if setContactVCards was given null.
        if (contactCards != null)
            contactCards.clear();
        currentChat = null;
    }

    public boolean isConnected()
    {
        // STATE_CONNECTED (2000) returns false, and only STATE_ONLINE (3000) returns true.
        return state == STATE_ONLINE;
    }

    public void setChatManager(ChatManager chatManager)
    {
        this.chatManager = chatManager;
        // Each call replaces the active-chat list with an empty one, so chats tracked under an
        // earlier manager are dropped.
        activeChats = new ArrayList<Chat>();
    }

    public ChatManager getChatManager()
    {
        return chatManager;
    }

    public void addActiveChats(Chat newChat)
    {
        // Duplicates are detected through Chat.equals. The call needs the list created by
        // setChatManager.
        if (!activeChats.contains(newChat))
        {
            activeChats.add(newChat);
        }
    }

    public ArrayList<Chat> getActiveChats()
    {
        return activeChats;
    }

    public void addNewChat(String newChat)
    {
        newChats.add(newChat);
    }

    /**
     * Removes every equal entry, not just the first, because addNewChat does not reject
     * duplicates. For example, ["a","b","a"] minus "a" leaves ["b"].
     */
    public void removeNewChat(String newChat)
    {
        for (Iterator<String> iterator = newChats.iterator(); iterator.hasNext();)
        {
            String string = iterator.next();
            if (string.equals(newChat))
            {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // newChats.remove would raise inside this loop.
                iterator.remove();
            }
        }
    }

    public boolean isNewChat(String newChat)
    {
        for (String string : newChats)
        {
            if (string.equals(newChat))
            {
                return true;
            }
        }
        return false;
    }

    public int getNewChatsSize()
    {
        return newChats.size();
    }

    public void setCurrentChat(String currentChat)
    {
        this.currentChat = currentChat;
    }

    public String getCurrentChat()
    {
        return currentChat;
    }
    
    public void setContactVCards(HashMap<String, XMPPVCard> vcards)
    {
        // Keeps the caller's map itself, so later changes by the caller show up here, and
        // clearAppState empties the caller's map too.
        contactCards = vcards;
    }

    public XMPPVCard getVCard(String bareJid)
    {
        if (contactCards != null)
            return contactCards.get(bareJid);
        else
            return null;
    }
    
    public void addContactVCard(String jid, XMPPVCard vcard)
    {
        // Recreates the map lazily after a null was set, so adding a card never fails on a missing
        // map.
        if (contactCards == null)
            contactCards = new HashMap<String, XMPPVCard>();
        contactCards.put(jid, vcard);
    }
}
