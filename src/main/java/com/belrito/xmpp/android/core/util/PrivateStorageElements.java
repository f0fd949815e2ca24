/*
 * String constants for element names, attribute names and fixed attribute values used in two XML
 * documents: contact storage and presence storage. Each document has its own namespace value and
 * its own schema-location value. The xmlns:xsi constants declare the schema-instance prefix that
 * the noNamespaceSchemaLocation attribute uses. Several names are shared between elements and
 * attributes.
 */
package com.belrito.xmpp.android.core.util;

/**
 * Fields are implicitly public static final, so implementing classes can refer to them without
 * qualification.
 */
public interface PrivateStorageElements
{
    String ATTRIBUTE_ID = "id";
    String ATTRIBUTE_TYPE = "type";
    String ATTRIBUTE_SOURCE = "source";
    String ATTRIBUTE_TIMESTAMP = "timestamp";
    String ATTRIBUTE_SEQUENCE = "sequence";
    String TAG_CONTACT_STORAGE = "contact_storage";

    String TAG_GROUPS = "groups";
    String TAG_FIRST_NAME = "first_name";
    String TAG_LAST_NAME = "last_name";
    /**
     * Has the same value as TAG_DISPLAY_NAME, so the string alone cannot tell the attribute from
     * the element.
     */
    String ATTRIBUTE_DISPLAY_NAME = "display_name";
    String TAG_DISPLAY_NAME = "display_name";
    String TAG_MEMBER = "member";
    String TAG_COMMUNICATION = "communication";
    String ATTRIBUTE_DEFAULT = "default";
    /**
     * Binding xmlns:xsi to the W3C XML Schema instance namespace makes the xsi prefix valid on the
     * schema-location attribute below.
     */
    String VALUE_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    String ATTRIBUTE_XMLNS_XSI = "xmlns:xsi";
    String VALUE_XSI_NONAMESPACESCHEMALOCATION = "contact_store.xsd";
    String ATTRIBUTE_XSI_NONAMESPACESCHEMALOCATION = "xsi:noNamespaceSchemaLocation";
    String ATTRIBUTE_XMLNS = "xmlns";
    /**
     * Namespace for the contact document; presence storage uses NAMESPACE_PRESENCE instead.
     */
    String NAMESPACE = "bsft-private-storage";
    String TAG_CONTACTS = "contacts";
    String TAG_CONTACT = "contact";
    String ATTRIBUTE_VERSION = "version";
    String TAG_GROUP = "group";

    String VALUE_SIP = "sip";
    String VALUE_JID = "jid";

    String TAG_DIAL = "dial";
    String TAG_STATUS = "status";
    String VALUE_MOBILE_PHONE = "mobile_phone";
    String VALUE_CONFERENCE_NUMBER = "conference_number";
    String VALUE_WORK_PHONE = "work_phone";
    String VALUE_HOME_PHONE = "home_phone";
    String VALUE_EXTENSION_NUMBER = "extension_number";

    String TAG_ADDRESSBOOK = "addressbook";
    String TAG_FAVOURITE = "favourite";
    String TAG_FAVOURITES = "favourites";
    String TAG_PRESENCE_STORAGE = "presence_storage";
    String TAG_PRESENCE = "presence";
    /**
     * Presence-storage counterpart of VALUE_XSI_NONAMESPACESCHEMALOCATION, set through the same
     * xsi attribute.
     */
    String VALUE_XSI_NONAMESPACESCHEMALOCATION_PRESENCE = "presence_storage.xsd";
    String ATTRIBUTE_Q = "q";
    String ATTRIBUTE_SCHEMA_VERSION = "schema-version";
    String ATTRIBUTE_PIN_ONE = "pin1";
    String ATTRIBUTE_PIN_TWO = "pin2";
    String TAG_EMAIL = "email";
    String TAG_WEB = "web";
    String TAG_COUNTRY = "country";
    String TAG_STREET = "street";
    String TAG_POSTAL_CODE = "postal_code";
    String TAG_CITY = "city";
    String NAMESPACE_PRESENCE = "bsft-presence-storage";
    String TAG_MY_ROOM_CALL_BRIDGE = "my-room-call-bridge";
    String TAG_CONF_ID = "confId";
    String TAG_MODERATOR_PIN = "moderatorPin";
    String TAG_SECURITY_PIN = "securityPin";
    /**
     * Differs from TAG_PRESENCE_STORAGE only by the missing underscore.
     */
    String TAG_PRESENCE_STORAGE_MAIN = "presencestorage";
    String TAG_AUTOPROVISIONED = "auto-provisioned";

}
