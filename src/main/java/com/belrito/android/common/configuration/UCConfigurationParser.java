/*
 * Turns an XML configuration string into a UCConfiguration object and writes a few values derived
 * from it into shared preferences and the CallSettings singleton. loadConfigFromString builds a
 * DOM document and checks that config and name elements exist. It creates the configuration from
 * the protocols section (SIP, XDM, XMPP, XSI, voice mail), then layers the services and settings
 * sections onto that same object. Most lookups take the first matching descendant at any depth,
 * and most values are applied only when their element or attribute is present and non-empty, so
 * absent entries leave earlier values untouched. Several integer fields use Integer.parseInt
 * without a catch, so malformed numbers throw NumberFormatException out of the whole load.
 */
package com.belrito.android.common.configuration;

import android.text.TextUtils;

import com.belrito.android.common.utils.XMLUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;

import java.io.IOException;
import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UCConfigurationParser {
  private static final String TAG = Log.getTagClient(UCConfigurationParser.class);
  /**
   * Fallback port: the SIP register port and proxy port start from it, and it is used when
   * preferred-port text cannot be parsed as an integer.
   */
  private static final int DEFAULT_SIP_PORT = 5060;
  /**
   * Interval given to the GPS location update setting when gps-location-update is present but its
   * text is empty or cannot be parsed as a long.
   */
  private static final long DEFAULT_GPS_TIME = 120000;
  
  /**
   * Returns null in three cases: there is no config element, there is no name element, or there is
   * no protocols element. Otherwise the protocols section creates the configuration, then services
   * and settings are applied to that same object, each followed by a recomputation of the video
   * preferences. Every search runs over the whole document, so config, name and protocols are
   * found at any nesting depth. The first match in document order is used.
   */
  public static UCConfiguration loadConfigFromString(final String configData) throws IOException {
    UCConfiguration uc = null;
    Document doc = XMLUtils.createDocument(configData, false);
    // Only the existence of a config element is checked; its contents are not read through this
    // list.
    NodeList docList = doc.getElementsByTagName("config");
    if (docList == null || docList.getLength() == 0) {
      return uc;
    }

    String configName = "";
    // The name is the text of the first name element anywhere in the document, so a name element
    // placed earlier inside another section would be taken instead. An element with no text gives
    // an empty name rather than an early return.
    docList = doc.getElementsByTagName("name");
    if (docList != null && docList.getLength() != 0) {
      configName = docList.item(0).getTextContent();
    }
    else {
      return uc;
    }

    // element -> protocols
    docList = doc.getElementsByTagName("protocols");
    // The protocols section is the only place the configuration object is created. Without a
    // protocols element, uc stays null, the services and settings blocks below are skipped, and
    // null is returned.
    if (docList != null && docList.getLength() > 0) {
      
      Node protocolsNode = docList.item(0);
      
      if (protocolsNode instanceof Element) {
        Element el = (Element) protocolsNode;
        uc = parseProtocolsConfigElement(el);
        if (uc != null) {
          uc.setWhere(2);
          // The name is attached only after protocol parsing has produced an object, so it can
          // never be set on a configuration that is later discarded.
          uc.setName(configName);
        }
      }
    }
    
    // element -> services
    if (uc != null) {
      // Services are parsed into the object built from protocols. Their setters overwrite any
      // matching values already present.
      docList = doc.getElementsByTagName("services");
      if (docList != null && docList.getLength() > 0) {
        Node servicesNode = docList.item(0);
        if (servicesNode instanceof Element) {
          Element el = (Element) servicesNode;
          parseServicesConfigElement(el, uc);
        }
      }
      
      // Runs after services so the shared video preferences reflect the flags set from the
      // protocols and services sections.
      generateVideoProperties(uc);
    }

    // element -> settings
    if (uc != null) {
      // The settings section only touches dialog flags on uc. It is guarded by the same null check
      // because it needs an existing object.
      docList = doc.getElementsByTagName("settings");
      if (docList != null && docList.getLength() > 0) {
        Node servicesNode = docList.item(0);
        if (servicesNode instanceof Element) {
          Element el = (Element) servicesNode;
          parseSettingsConfigElement(el, uc);
        }
      }
      
      // Recomputed so the shared video preferences match uc as it stands after every section has
      // been applied.
      generateVideoProperties(uc);
    }
    
    return uc;
  }
  
  /**
   * Reads the enabled attribute of show-welcome-dialog, and the enabled and recurring attributes
   * of login-informational-dialog. Only the first element of each name is used. An element without
   * attributes, a missing attribute, or an empty value leaves the corresponding uc setting
   * untouched.
   */
  private static void parseSettingsConfigElement(Element el, UCConfiguration uc) {
    NodeList docList = el.getElementsByTagName("show-welcome-dialog");
    if (docList != null && docList.getLength() != 0) {
      Node node = docList.item(0);
      if (node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0) {
        // The node variable is reused to hold the attribute, so after this line it no longer
        // refers to the element.
        node = node.getAttributes().getNamedItem("enabled");
        if (node != null) {
          final String enabledString = node.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
            // "yes" or "1" sets the flag to false rather than leaving it unchanged.
            boolean enabled = Boolean.parseBoolean(enabledString);
            uc.setWelcomeDialogEnabled(enabled);
          }
        }
      }
    }
    
    docList = el.getElementsByTagName("login-informational-dialog");
    if (docList != null && docList.getLength() != 0) {
      Node node = docList.item(0);
      if (node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0) {
        Node attrNode = node.getAttributes().getNamedItem("enabled");
        
        if (attrNode != null) {
          final String enabledString = attrNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            boolean enabled = Boolean.parseBoolean(enabledString);
            uc.setConfirmationDialogEnabled(enabled);
          }
        }
        
        // recurring is read independently of enabled, so it is applied even when the dialog itself
        // is disabled.
        attrNode = node.getAttributes().getNamedItem("recurring");
        if (attrNode != null) {
          final String enabledString = attrNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            boolean recurring = Boolean.parseBoolean(enabledString);
            uc.setConfirmationDialogRecurring(recurring);
          }
        }
      }
    }
  }

  /**
   * This method will determine the video enablement / disablement basing on 
   * configuration, number of cameras, and device white list.
   * 
   * @param uc     the configuration pass and read for taking decisions
   */
  private static void generateVideoProperties(UCConfiguration uc) {
    // Writes only to UCSharedPreference and does not change uc. Video needs both the configuration
    // flag and SIP credentials; failing either clears both the displayed setting and the
    // video-call flag. With at least one camera, the setting is shown. The whitelist build flag
    // then decides whether video calling is forced on, left as the user saved it, or switched off.
    // For example: whitelist on, device not listed, and a user-saved choice present leaves the
    // user's value untouched.
    if (uc.isVideoConfigEnabled() && uc.hasSipCredentials()) {
      final int numberOfCameras = ClientCommonApplication.getInstance().getNumberOfCameras();
      // Zero cameras, or any non-positive count, takes the branch that hides the setting and turns
      // video calling off.
      if (numberOfCameras > 0) {
        UCSharedPreference.setVideoSetting(true);     // Display video call setting
        
        //Check whether Whitelist has been enabled
        if (UCBuildTimeProperties.IS_VIDEO_WHITE_LIST_ENABLED) {           
          // A whitelisted device always gets video calling turned on, overriding any saved user
          // choice.
          if (ClientCommonApplication.getInstance().isDeviceInVideoWhiteList()) {   
            UCSharedPreference.setVideocallEnabled(true);   // Device found in whitelist
          } else {
            // true if the videocall setting is checked by user
            if (!UCSharedPreference.isVideocallSettingSaved()) {
              // A device outside the whitelist is switched off only when the user has not saved a
              // choice. A saved choice survives every rerun of this method.
              UCSharedPreference.setVideocallEnabled(false); // turn off the setting
            }
          }
        } else {  
          // Without the whitelist build flag, video calling is turned on and the saved marker is
          // cleared. A later whitelist check would then treat the device as having no saved user
          // choice.
          UCSharedPreference.setVideocallEnabled(true);
          UCSharedPreference.setVideocallSettingSaved(false); 
        }
      }
      else {                                              // there is no camera
        UCSharedPreference.setVideoSetting(false);        // Not display video call setting
        UCSharedPreference.setVideocallEnabled(false);    // video call not possible
      }
    }
    else {
      // The configuration does not allow video or lacks SIP credentials, so both preferences are
      // cleared regardless of camera count.
      UCSharedPreference.setVideoSetting(false);
      UCSharedPreference.setVideocallEnabled(false);
    } 
  }

  /**
   * Always returns a fresh non-null object. A null result from loadConfigFromString therefore
   * comes only from its early returns or from a missing protocols element.
   */
  private static UCConfiguration parseProtocolsConfigElement(Element el) {
    UCConfiguration uc = new UCConfiguration();
    
    parseProtocolElements(el, uc);
    
    return uc;
  }
  
  /**
   * Applies the services section to uc. call-history, chat and rooms are handled independently.
   * The long calls block also reads several elements searched across the whole services element:
   * emergency settings, security classification, recording, help URL, contacts and supplementary
   * services. Because they sit inside that block, they are ignored entirely when services has no
   * calls element.
   */
  private static void parseServicesConfigElement(Element el, UCConfiguration uc) {
    NodeList docList = el.getElementsByTagName("call-history");
    if (docList != null && docList.getLength() != 0) {
      Node node = docList.item(0);
      if (node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0) {
        Node attrNode = node.getAttributes().getNamedItem("enabled");
        if (attrNode != null) {
          final String enabledString = attrNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            boolean enabled = Boolean.parseBoolean(enabledString);
            uc.setCallLogsEnabled(enabled);
          }
        }
        
        attrNode = node.getAttributes().getNamedItem("type");
        if (attrNode != null) {
          final String value = attrNode.getNodeValue();
          if (!TextUtils.isEmpty(value)) {
            uc.setCallLogsType(value);
          }
        }
        
        // The cast holds because getElementsByTagName returns only elements.
        Element callLogsElement = (Element) node;
        // add-to-buddies is searched only inside call-history, and only when call-history carries
        // at least one attribute.
        NodeList subDocList = callLogsElement.getElementsByTagName("add-to-buddies");
        if (subDocList != null && subDocList.getLength() != 0) {
          Node subNode = subDocList.item(0);
          if (subNode != null && subNode.getAttributes() != null && subNode.getAttributes().getLength() > 0) {
            subNode = subNode.getAttributes().getNamedItem("enabled");
            if (subNode != null) {
              final String enabledString = subNode.getNodeValue();
              if (!TextUtils.isEmpty(enabledString)) {
                boolean enabled = Boolean.parseBoolean(enabledString);
                uc.setAddCallogToBuddiesEnabled(enabled);
              }
            }
          }
        }
      }
    }    

    docList = el.getElementsByTagName("chat");
    if (docList != null && docList.getLength() != 0) {
      Node node = docList.item(0);
      Node subNode = null;
      // Every chat child setting (msrp, type, group-chat) sits inside this attribute check. A chat
      // element with no attributes at all therefore contributes nothing, even if its children are
      // present.
      if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
        subNode = node.getAttributes().getNamedItem("enabled");
        if (subNode != null) {
          final String enabledString = subNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            boolean enabled = Boolean.parseBoolean(enabledString);
            uc.setChatEnabled(enabled);
          }
        }
        
        // Fetches the same chat element again through the list; it is the same node as node.
        subNode = docList.item(0).getAttributes().getNamedItem("type");
        if (subNode != null) {
          final String value = subNode.getNodeValue();
          if (!TextUtils.isEmpty(value)) {
            uc.setChatType(value);
          }
        }
        
        Element chatNode = (Element) node;
        NodeList subDocList = chatNode.getElementsByTagName("msrp");
        if (subDocList != null && subDocList.getLength() > 0) {
          Element msrpEl = (Element) subDocList.item(0);
          // The timeout is found at any depth under msrp. Non-numeric text makes Integer.parseInt
          // throw, which aborts the whole load.
          NodeList msrpList = msrpEl.getElementsByTagName("inactive-session-close-timeout");
          if (msrpList != null && msrpList.getLength() > 0) {
            String value = msrpList.item(0).getTextContent();
            if (!TextUtils.isEmpty(value)) {
              uc.setMSRPTimeout(Integer.parseInt(value));
            }
          }
        }
        
        // This matches child elements named type, not the type attribute read above, so both the
        // chat type and the simple chat type can be set from one chat element.
        subDocList = chatNode.getElementsByTagName("type");
        if (subDocList != null && subDocList.getLength() > 0) {
          String simpleChatType = subDocList.item(0).getTextContent();
          if (!TextUtils.isEmpty(simpleChatType)) {
            uc.setSimpleChatType(simpleChatType);
          }
        }
        
        subDocList = chatNode.getElementsByTagName("group-chat");
        if (subDocList != null) {
          // item(0) returns null for an empty list, and the null check below covers that case, so
          // no separate length test is needed.
          Node groupChatNode = subDocList.item(0);
          if (groupChatNode != null && groupChatNode.getAttributes() != null && groupChatNode.getAttributes().getLength() > 0) {
            Node groupChatEnabledNode = groupChatNode.getAttributes().getNamedItem("enabled");
            if (groupChatEnabledNode != null) {
              final String groupChatEnabledString = groupChatEnabledNode.getNodeValue();
              if (!TextUtils.isEmpty(groupChatEnabledString)) {
                boolean enabled = Boolean.parseBoolean(groupChatEnabledString);
                uc.setGroupChatEnabled(enabled);
              }
            }
          }
        }
      }
    }
    
    docList = el.getElementsByTagName("rooms");
    if (docList != null && docList.getLength() != 0) {
      Node node = docList.item(0);
      
      // Only the enabled flag depends on the rooms element having attributes. The history size,
      // myroom, projectrooms and conference-bridge settings below are read either way.
      if (node.getAttributes() != null && node.getAttributes().getLength() > 0) {
        Node attrNode = node.getAttributes().getNamedItem("enabled");
        if (attrNode != null) {
          final String enabledString = attrNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            boolean enabled = Boolean.parseBoolean(enabledString);
            uc.setRoomsEnabled(enabled);
          }
        }
      }
      
      Element roomElement = (Element) node;
      // default-room-history-size
      NodeList roomHistoryNodeList = roomElement.getElementsByTagName(
          "default-room-history-size");
      if (roomHistoryNodeList != null && roomHistoryNodeList.getLength() > 0) {
        Node roomHistoryNode = roomHistoryNodeList.item(0);
        if (roomHistoryNode != null) {
          final String historyStr = roomHistoryNode.getTextContent();
          if (!TextUtils.isEmpty(historyStr)) {
            // Non-numeric history size text throws NumberFormatException out of the load, since
            // there is no catch here.
            uc.setRoomHistorySize(Integer.parseInt(historyStr));
          }
        }
      }
      
      // my room
      NodeList myRoomNodeList = roomElement.getElementsByTagName("myroom");
      if (myRoomNodeList != null && myRoomNodeList.getLength() > 0) {
        Node myRoomNode = myRoomNodeList.item(0);
        if (myRoomNode != null && myRoomNode.getAttributes() != null && myRoomNode.getAttributes().getLength() > 0) {
          Node attrNode = myRoomNode.getAttributes().getNamedItem("enabled");
          if (attrNode != null) {
            final String enabledString = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(enabledString)) {
              boolean enabled = Boolean.parseBoolean(enabledString);
              uc.setMyRoomEnabled(enabled);
            }
          }
        }
      }
      
      // project rooms
      NodeList projectRoomsNodeList = roomElement.getElementsByTagName("projectrooms");
      // enabled and create are independent attributes. create is applied even when project rooms
      // are disabled.
      if (projectRoomsNodeList != null && projectRoomsNodeList.getLength() > 0) {
        Node myRoomNode = projectRoomsNodeList.item(0);
        if (myRoomNode != null && myRoomNode.getAttributes() != null && myRoomNode.getAttributes().getLength() > 0) {
          Node attrNode = myRoomNode.getAttributes().getNamedItem("enabled");
          if (attrNode != null) {
            final String enabledString = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(enabledString)) {
              boolean enabled = Boolean.parseBoolean(enabledString);
              uc.setProjectRoomsEnabled(enabled);
            }
          }
          
          attrNode = myRoomNode.getAttributes().getNamedItem("create");
          if (attrNode != null) {
            final String createString = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(createString)) {
              boolean create = Boolean.parseBoolean(createString);
              uc.setCreateProjectRooms(create);
            }
          }
        }
      }
      
      // conference bridge
      roomElement = (Element) node;
      NodeList conferenceBridgeNodeList = roomElement.getElementsByTagName("conference-bridge");
      if (conferenceBridgeNodeList != null && conferenceBridgeNodeList.getLength() > 0) {
        Node conferenceBridgeNode = conferenceBridgeNodeList.item(0);
        if (conferenceBridgeNode != null && conferenceBridgeNode.getAttributes() != null && conferenceBridgeNode.getAttributes().getLength() > 0) {
          // Reads five attributes of the first conference-bridge element: autodetect, media, type,
          // title and default-bridge. Each is applied only when present and non-empty, so a
          // partial element changes only the settings it names.
          Node attrNode = conferenceBridgeNode.getAttributes().getNamedItem("autodetect");
          if (attrNode != null) {
            String val = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(val)) {
              uc.setAutodetectMyRoomConference(Boolean.parseBoolean(val));
            }
          }
          
          attrNode = conferenceBridgeNode.getAttributes().getNamedItem("media");
          if (attrNode != null) {
            String val = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(val)) {
              uc.setMyRoomMediaType(val);
            }
          }
          
          attrNode = conferenceBridgeNode.getAttributes().getNamedItem("type");
          if (attrNode != null) {
            String val = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(val)) {
              uc.setMyRoomType(val);
            }
          }
          
          attrNode = conferenceBridgeNode.getAttributes().getNamedItem("title");
          if (attrNode != null) {
            final String title = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(title)) {
              uc.setMyRoomConferenceTitle(title);
            }
          }
          
          attrNode = conferenceBridgeNode.getAttributes().getNamedItem("default-bridge");
          if (attrNode != null) {
            final String bridge = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(bridge)) {
              uc.setMyRoomDefaultBridge(bridge);
            }
          }
        }
      }
    }
    
    
    // Everything from here to the end of the method is nested under the presence of a calls
    // element. Lookups written against el instead of node search the whole services element, not
    // just calls.
    docList = el.getElementsByTagName("calls");
    if (docList != null && docList.getLength() != 0) {
      Node node = docList.item(0);
      // The cast holds because getElementsByTagName returns only elements.
      NodeList subDocList = ((Element) node).getElementsByTagName("extended-call-control");
      if (subDocList != null && subDocList.getLength() > 0) {
        Node subNode = subDocList.item(0);
        if (subNode != null && subNode.getAttributes() != null && subNode.getAttributes().getLength() > 0) {
          Node attrNode = subNode.getAttributes().getNamedItem("enabled");
          if (attrNode != null) {
            final String enableString = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setExtendedCallControlEnabled(enabled);
            }
          }
          
          attrNode = subNode.getAttributes().getNamedItem("call-control-window");
          if (attrNode != null) {
            final String enableString = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setExtendedCallControlWindowEnabled(enabled);
            }
          }
        }
      }
      
      // The video element's enabled attribute and its codec list are handled separately, so codecs
      // are applied even when the element has no attributes.
      subDocList = ((Element) node).getElementsByTagName("video");
      if (subDocList != null && subDocList.getLength() > 0) {
        Node subNode = subDocList.item(0);
        if (subNode != null) {
          if (subNode.getAttributes() != null && subNode.getAttributes().getLength() > 0) {
            Node attrNode = subNode.getAttributes().getNamedItem("enabled");
            if (attrNode != null) {
              final String enableString = attrNode.getNodeValue();
              if (!TextUtils.isEmpty(enableString)) {
                boolean enabled = Boolean.parseBoolean(enableString);
                uc.setVideoEnabled(enabled);
              }
            }
          }
          
          // extractCodecs returns null when there are no codec elements, and the existing codec
          // list is then kept. An empty list replaces it, which happens when every codec name is
          // filtered out.
          ArrayList<String> list = extractCodecs(uc, subNode);
          if (list != null) {
            uc.setVideoCodecsArray(list);
          }
        }
        
      }
      
      // Audio uses the same attribute and codec handling as video, including the same codec name
      // filter.
      subDocList = ((Element) node).getElementsByTagName("audio");
      if (subDocList != null && subDocList.getLength() > 0) {
        Node subNode = subDocList.item(0);
        if (subNode != null) {
          if (subNode.getAttributes() != null && subNode.getAttributes().getLength() > 0) {
            Node attrNode = subNode.getAttributes().getNamedItem("enabled");
            if (attrNode != null) {
              final String enableString = attrNode.getNodeValue();
              if (!TextUtils.isEmpty(enableString)) {
                boolean enabled = Boolean.parseBoolean(enableString);
                uc.setAudioEnabled(enabled);
              }
            }
          }
          
          ArrayList<String> list = extractCodecs(uc, subNode);
          
          if (list != null) {
            uc.setAudioCodecsArray(list);
          }
        }
      }
      
      // subNode is reused for the attribute, so after this line it no longer refers to the
      // call-pull element.
      subDocList = ((Element) node).getElementsByTagName("call-pull");
      if (subDocList != null && subDocList.getLength() > 0) {
        Node subNode = subDocList.item(0);
        if (subNode != null && subNode.getAttributes() != null && subNode.getAttributes().getLength() > 0) {
          subNode = subNode.getAttributes().getNamedItem("enabled");
          if (subNode != null) {
            final String enableString = subNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setCallPullEnabled(enabled);
            }
          }
        }
      }
      
      // Searched across the whole services element, not just within calls.
      docList = el.getElementsByTagName("calls-circuit-switched");
      if (docList != null && docList.getLength() != 0) {
        Node circuitSwitchedNode = docList.item(0);
        if (circuitSwitchedNode != null && circuitSwitchedNode.getAttributes() != null && circuitSwitchedNode.getAttributes().getLength() > 0) {
          Node attrNode = circuitSwitchedNode.getAttributes().getNamedItem("enabled");
          if (attrNode != null) {
            final String enabledString = attrNode.getNodeValue();
            if (!TextUtils.isEmpty(enabledString)) {
              boolean enabled = Boolean.parseBoolean(enabledString);
              uc.setCallsCircuitSwitchedEnabled(enabled);
            }
          }
        }
      }
      
      // emergency numbers
      ArrayList<String> list = new ArrayList<String>();
      NodeList configEmergencyNumberList = el.getElementsByTagName("emergency-number");
      
      if (configEmergencyNumberList != null && configEmergencyNumberList.getLength() > 0) {
        // All matches are taken here, unlike most lookups in this class. Empty texts are skipped.
        for (int i = 0; i < configEmergencyNumberList.getLength(); i++) {
          Node n = configEmergencyNumberList.item(i);
          final String str = n.getTextContent();
          if (!TextUtils.isEmpty(str)) {
            list.add(str);
          } 
        }
      }
      // emergency dialing
      NodeList emergencyDialingNodeList = el.getElementsByTagName("emergency-dialing");
      if (emergencyDialingNodeList != null && emergencyDialingNodeList.getLength() > 0) {
        // getChildNodes also counts whitespace text nodes, so any content inside emergency-dialing
        // passes this check, not only child elements.
        NodeList emergencyDialingChildNodeList = emergencyDialingNodeList.item(0).getChildNodes();
        if (emergencyDialingChildNodeList != null && emergencyDialingChildNodeList.getLength() > 0) {
          // Show warning dialog
          NodeList showWarningDialogTagNodeList = el.getElementsByTagName("non-phones");
          // The warning-dialog and dialing-behavior settings are read only when non-phones exists
          // and has some child content. The two values themselves are searched across the whole
          // services element, not inside non-phones.
          if (showWarningDialogTagNodeList != null && showWarningDialogTagNodeList.getLength() > 0) {
            NodeList temp = showWarningDialogTagNodeList.item(0).getChildNodes();
            if (temp != null && temp.getLength() > 0) {
              NodeList showWarningDialogNodeList = el.getElementsByTagName("show-warning-dialog");
              
              if (showWarningDialogNodeList != null && showWarningDialogNodeList.getLength() > 0) {
                final String showDialog = showWarningDialogNodeList.item(0).getTextContent();
                if (!TextUtils.isEmpty(showDialog)) {
                 uc.setShowWarningDialogState(showDialog);
                }
              }
              
              NodeList dialingBehaviorTagNodeList = el.getElementsByTagName("dialing-behavior");
              if (dialingBehaviorTagNodeList != null && dialingBehaviorTagNodeList.getLength() > 0) {
                final String dialingBehavior = dialingBehaviorTagNodeList.item(0).getTextContent();
                if (!TextUtils.isEmpty(dialingBehavior)) {
                  uc.setDialingBehavior(dialingBehavior);
                }
              }
            }
          }
          
          // Only element children of numbers contribute. Text and comment nodes between them are
          // skipped by the instanceof test.
          NodeList numbersTagNodeList = el.getElementsByTagName("numbers");
          if (numbersTagNodeList != null && numbersTagNodeList.getLength() > 0) {
            NodeList temp = numbersTagNodeList.item(0).getChildNodes();
            
            if (temp != null && temp.getLength() > 0) {
              for (int i = 0; i < temp.getLength(); i++) {
                if (temp.item(i) instanceof Element) {
                  Node n = temp.item(i);
                  final String str = n.getTextContent();
                  if (!TextUtils.isEmpty(str)) {
                    list.add(str);
                  } 
                }
              }
            }
          }
        }
      }
      
      // Duplicates are not removed. An element matched both by the emergency-number search and as
      // a child of numbers is added twice, for example the same number listed in both places gives
      // two entries.
      if (!list.isEmpty()) {
        uc.setEmergencyNumbersArray(list);
      }
      
      // transfer
      NodeList transferNodeList = ((Element) node).getElementsByTagName("transfer-call");
      if (transferNodeList != null && transferNodeList.getLength() > 0) {
        Node tagNode = transferNodeList.item(0);
        if (tagNode != null) {
          // getAttributes is non-null for an element, so the attribute lookup needs no guard.
          // enabled and type are read independently.
          Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
          if (enableNode != null) {
            final String enableString = enableNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setTransferEnabled(enabled);
            }
          }
          
          Node typeNode = tagNode.getAttributes().getNamedItem("type");
          if (typeNode != null) {
            final String typeString = typeNode.getNodeValue();
            if (!TextUtils.isEmpty(typeString)) {
              uc.setTransferType(typeString);
            }
          }
        }
      }
      
      // transfer to circuit switch
      NodeList transferToCircuitSwitchNodeList = ((Element) node).getElementsByTagName("transfer-to-circuit-switch");
      // Only the enabled attribute of the first transfer-to-circuit-switch element under calls is
      // read.
      if (transferToCircuitSwitchNodeList != null && transferToCircuitSwitchNodeList.getLength() > 0) {
        Node tagNode = transferToCircuitSwitchNodeList.item(0);
        if (tagNode != null) {
          Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
          if (enableNode != null) {
            final String enableString = enableNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setTransferToCircuitSwitchEnabled(enabled);
            }
          }
        }
      }
      
      // call park
      NodeList callParkNodeList = ((Element) node).getElementsByTagName("call-park");
      // Only the enabled attribute of the first call-park element under calls is read.
      if (callParkNodeList != null && callParkNodeList.getLength() > 0) {
        Node tagNode = callParkNodeList.item(0);
        if (tagNode != null) {
          Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
          if (enableNode != null) {
            final String enableString = enableNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setCallParkEnabled(enabled);
            }
          }
        }
      }
      
      // security classification
      NodeList securityClassificationList = el.getElementsByTagName("security-classification");
      // Searched across the whole services element. Because of the nesting, it still takes effect
      // only when services has a calls element.
      if (securityClassificationList != null && securityClassificationList.getLength() > 0) {
        Node tagNode = securityClassificationList.item(0);
        if (tagNode != null) {
          Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
          if (enableNode != null) {
            final String enableString = enableNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setSecurityClassificationEnabled(enabled);
            }
          }
        }
      }
      
      // call recording
      NodeList callsRecordingList = el.getElementsByTagName("record");
      // Matches only elements named exactly record, found anywhere in services.
      if (callsRecordingList != null && callsRecordingList.getLength() > 0) {
        Node tagNode = callsRecordingList.item(0);
        if (tagNode != null) {
          Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
          if (enableNode != null) {
            final String enableString = enableNode.getNodeValue();
            if (!TextUtils.isEmpty(enableString)) {
              boolean enabled = Boolean.parseBoolean(enableString);
              uc.setCallRecordingEnabled(enabled);
            }
          }
        }
      }
      
      subDocList = ((Element) node).getElementsByTagName("conference");
      if (subDocList != null && subDocList.getLength() > 0) {
        Node subNode = subDocList.item(0);
        if (subNode.getAttributes() != null && subNode.getAttributes().getLength() > 0) {
          Node attrNode = subNode.getAttributes().getNamedItem("enabled");
          if (attrNode != null) {
            final String enableString = attrNode.getNodeValue();
            // enabled starts as true, so an empty enabled attribute leaves the conference flag
            // unset but still reads the service URI. enabled="false" sets the flag false and skips
            // the URI. The whole block requires the conference element to carry an enabled
            // attribute.
            boolean enabled = true;
            if (!TextUtils.isEmpty(enableString)) {
                enabled = Boolean.parseBoolean(enableString);
                uc.setConferenceEnabled(enabled);
            }
            
            if (enabled) {
              Element element = (Element) subNode;
              NodeList conferenceUri = element.getElementsByTagName("service-uri");
              if (conferenceUri != null && conferenceUri.getLength() > 0) {
                final Node conferenceUriNode = conferenceUri.item(0);
                if (conferenceUriNode != null) {
                  final String serverUri = conferenceUriNode.getTextContent();
                  // The service URI is stored without an emptiness check, so an empty service-uri
                  // element sets an empty string.
                  uc.setConferenceServiceUri(serverUri);
                }
              }
            }
          }
        }
      }
      
      subDocList = el.getElementsByTagName("service-settings");
      
      // help-url goes straight to UCSharedPreference, not to uc. An empty help-url leaves the
      // stored value in place.
      if (subDocList != null && subDocList.getLength() > 0) {
        Node subNode = subDocList.item(0);
        Element subElement = (Element) subNode;
        
        NodeList helpUriNoteList = subElement.getElementsByTagName("help-url");
        if (helpUriNoteList != null && helpUriNoteList.getLength() > 0) {
          Node helpUriNode = helpUriNoteList.item(0);
          final String helpUri= helpUriNode.getTextContent();
          if (!TextUtils.isEmpty(helpUri)) {
            UCSharedPreference.setHelpUrl(helpUri);
          }     
        }
      }
    
      // element -> contacts
      docList = el.getElementsByTagName("contacts");
      if (docList != null && docList.getLength() != 0) {
        Node contactsNode = docList.item(0);
        
        Element convergedPhonebookElelment = null;
        convergedPhonebookElelment = (Element) contactsNode;
        
        // This xsi is searched under contacts. It is separate from the xsi used for supplementary
        // services further down.
        NodeList cpElelementList = convergedPhonebookElelment.getElementsByTagName("xsi");
        if (cpElelementList != null && cpElelementList.getLength() > 0) {
          Node xsiNode = cpElelementList.item(0);
          xsiNode = xsiNode.getAttributes().getNamedItem("enabled");
          if (xsiNode != null) {
            String xsiEnabled = xsiNode.getNodeValue();
            if (!TextUtils.isEmpty(xsiEnabled)) {
              // Only the exact lowercase "true" enables the cache. Any other non-empty value, such
              // as "TRUE", disables it, unlike the Boolean.parseBoolean checks elsewhere.
              if (xsiEnabled.equals("true")) {
                uc.setXsiCacheEnabled(true);
              } else {
                uc.setXsiCacheEnabled(false);
              }
            }
          }
        }
      }
      
      // services -> supplementary-services
      NodeList supplementaryServicesNodeList = el.getElementsByTagName("supplementary-services");
      if (supplementaryServicesNodeList != null && supplementaryServicesNodeList.getLength() > 0) {
        Node supplementaryServicesNode = supplementaryServicesNodeList.item(0);
        if (supplementaryServicesNode != null) {
          Element supplementaryServicesElement = (Element) supplementaryServicesNode;
          NodeList xsiNodeList = supplementaryServicesElement.getElementsByTagName("xsi");
           
          if (xsiNodeList != null && xsiNodeList.getLength() > 0) {
            // These three parsers run whenever supplementary-services has an xsi child, before and
            // regardless of the enabled attribute checked below.
            Node xsiNode = xsiNodeList.item(0);
            
            // broadworks-anywhere
            parseSupplementaryServicesBroadworksAnywhereTag(xsiNode, uc);
            
            // broadworks-mobility
            parseSupplementaryServicesBroadworksMobilityTag(xsiNode, uc);
            
            // default-call-type
            parseSupplementaryServicesDefaultCallTypeTag(xsiNode, uc);
          }
          
          // broadworks-anywhere, broadworks-mobility, default-call-type
          Node enabledNode = supplementaryServicesNode.getAttributes().getNamedItem("enabled");
          // Three outcomes: an enabled attribute of exactly "true" reads the remaining per-service
          // flags; any other value, including empty, hides all services; no enabled attribute
          // leaves everything as set above. The enabled value is compared case-sensitively.
          if (enabledNode != null) {
            final String supplementaryServicesEnabledString = enabledNode.getNodeValue();
            if (!TextUtils.isEmpty(supplementaryServicesEnabledString) && supplementaryServicesEnabledString.equals("true")) {
              if (xsiNodeList != null && xsiNodeList.getLength() > 0) {
                // Each flag comes from parseTagEnabledAttribute, so a missing tag or empty
                // attribute falls back to the given default. Duplication prevention defaults to
                // false; every shown flag defaults to true. With no xsi child, none of these are
                // set.
                Node xsiNode = xsiNodeList.item(0);
                
                // prevent-phone-number-duplication
                uc.setPreventDuplicationEnabled(parseTagEnabledAttribute(xsiNode, "prevent-phone-number-duplication", false));
                
                // remote-office
                uc.setRemoteOfficeShown(parseTagEnabledAttribute(xsiNode, "remote-office", true));
                
                // call-forwarding-always
                uc.setCallForwardingAlwaysShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-always", true));
                
                // call-forwarding-busy
                uc.setCallForwardingBusyShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-busy", true));
                
                // call-forwarding-not-reachable
                uc.setCallForwardingNotReachableShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-not-reachable", true));
                
                // call-forwarding-no-answer
                uc.setCallForwardingNoAnswerShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-no-answer", true));
                
                // calling-line-id-delivery-blocking
                uc.setCallingLineIdDeliveryBlockingShown(parseTagEnabledAttribute(xsiNode, "calling-line-id-delivery-blocking", true));
                
                // do-not-disturb
                uc.setDoNotDisturbShown(parseTagEnabledAttribute(xsiNode, "do-not-disturb", true));
                
                // simultaneous-ring-personal
                uc.setSimultaneousRingPersonalShown(parseTagEnabledAttribute(xsiNode, "simultaneous-ring-personal", true));
                
                // connected-line-identification-presentation
                uc.setConnectedLineIdentificationPresentationShown(parseTagEnabledAttribute(xsiNode, "connected-line-identification-presentation", true));
                
                // connected-line-identification-restriction
                uc.setConnectedLineIdentificationRestrictionShown(parseTagEnabledAttribute(xsiNode, "connected-line-identification-restriction", true));
              }
            } else {
              // This branch runs after the three xsi parsers above, so it overrides any anywhere,
              // mobility or default-call-type visibility they set from their own attributes.
              uc.setBroadworksAnywhereShown(false);
              uc.setBroadworksMobilityShown(false);
              uc.setDefaultCallTypeShown(false);
              uc.setRemoteOfficeShown(false);
              uc.setCallForwardingAlwaysShown(false);
              uc.setCallForwardingBusyShown(false);
              uc.setCallForwardingNotReachableShown(false);
              uc.setCallForwardingNoAnswerShown(false);
              uc.setCallingLineIdDeliveryBlockingShown(false);
              uc.setDoNotDisturbShown(false);
              uc.setSimultaneousRingPersonalShown(false);
              uc.setConnectedLineIdentificationPresentationShown(false);
              uc.setConnectedLineIdentificationRestrictionShown(false);
            }
          }
        }
      }
    }
  }
  
  /**
   * Finds the first descendant with the tag name and parses its enabled attribute. A missing tag,
   * a missing attribute, or an empty value returns defaultVal. Any other value is parsed, so with
   * defaultVal true, enabled="no" returns false. The node must be an element or the cast fails.
   */
  private static boolean parseTagEnabledAttribute(Node node, String tagName, boolean defaultVal) {
    boolean retVal = defaultVal;
    
    NodeList tagNodeList = ((Element) node).getElementsByTagName(tagName);
    if (tagNodeList != null && tagNodeList.getLength() > 0) {
      Node tagNode = tagNodeList.item(0);
      if (tagNode != null) {
        Node enabledNode = tagNode.getAttributes().getNamedItem("enabled");
        if (enabledNode != null) {
          final String TagEnabledString = enabledNode.getNodeValue();
          if (!TextUtils.isEmpty(TagEnabledString)) {
            retVal = Boolean.parseBoolean(TagEnabledString);
          }
        }
      }
    }
    
    return retVal;
  }
  
  /**
   * Returns the full text content of the first matching descendant, including text inside nested
   * elements, or null when there is no match. It is used for the default-value settings, where
   * Boolean.parseBoolean(null) yields false.
   */
  private static String parseTagDefaultValue(Node node, String tagName) {
    String retVal = null;
    
    NodeList tagNodeList = ((Element) node).getElementsByTagName(tagName);
    if (tagNodeList != null && tagNodeList.getLength() > 0) {
      Node tagNode = tagNodeList.item(0);
      if (tagNode != null) {
        retVal = tagNode.getTextContent();
      }
    }
    
    return retVal;
  }
  
  /**
   * The node passed in is the xsi element under supplementary-services, despite the parameter
   * name. Mobility visibility comes from the enabled attribute. Each sub-option's visibility comes
   * from its own child tag and defaults to shown when the tag or its attribute is absent.
   */
  private static void parseSupplementaryServicesBroadworksMobilityTag(Node supplementaryServicesNode, UCConfiguration uc) {
    NodeList broadworksMobilityNodeList = ((Element) supplementaryServicesNode).getElementsByTagName("broadworks-mobility");
    if (broadworksMobilityNodeList != null && broadworksMobilityNodeList.getLength() > 0) {
      Node broadworksMobilityNode = broadworksMobilityNodeList.item(0);
      if (broadworksMobilityNode != null) {
        // enabled
        Node enabledNode = broadworksMobilityNode.getAttributes().getNamedItem("enabled");
        if (enabledNode != null) {
          final String enabledString = enabledNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            // A missing or empty enabled attribute leaves mobility visibility as it was. The child
            // flags below are still set.
            uc.setBroadworksMobilityShown(Boolean.parseBoolean(enabledString));
          }
        }
        
        // call-control
        uc.setBroadworksMobilityCallControlShown(parseTagEnabledAttribute(broadworksMobilityNode, "call-control", true));
        
        // diversion-inhibitor
        uc.setBroadworksMobilityDiversionInhibitorShown(parseTagEnabledAttribute(broadworksMobilityNode, "diversion-inhibitor", true));
        
        // answer-confirmation
        uc.setBroadworksMobilityAnswerConfirmationShown(parseTagEnabledAttribute(broadworksMobilityNode, "answer-confirmation", true));
        
        // group-paging-calls
        uc.setBroadworksMobilityGroupPagingCallsShown(parseTagEnabledAttribute(broadworksMobilityNode, "group-paging-calls", true));
        
        // click-to-dial-calls
        uc.setBroadworksMobilityClickToDialCallsShown(parseTagEnabledAttribute(broadworksMobilityNode, "click-to-dial-calls", true));
        
        // phones-to-ring
        uc.setBroadworksMobilityPhonesToRingShown(parseTagEnabledAttribute(broadworksMobilityNode, "phones-to-ring", true));
      }
    }
  }
  
  /**
   * Reads broadworks-anywhere under the xsi element. Visibility and the mandatory flag come from
   * attributes. Each of description, call-control, diversion-inhibitor and answer-confirmation
   * gets a visibility flag from its enabled attribute. Call-control, diversion-inhibitor and
   * answer-confirmation also get a default value from their text.
   */
  private static void parseSupplementaryServicesBroadworksAnywhereTag(Node supplementaryServicesNode, UCConfiguration uc) {
    NodeList broadworksAnywhereNodeList = ((Element) supplementaryServicesNode).getElementsByTagName("broadworks-anywhere");
    if (broadworksAnywhereNodeList != null && broadworksAnywhereNodeList.getLength() > 0) {
      Node broadworksAnywhereNode = broadworksAnywhereNodeList.item(0);
      if (broadworksAnywhereNode != null) {
        // enabled
        Node enabledNode = broadworksAnywhereNode.getAttributes().getNamedItem("enabled");
        if (enabledNode != null) {
          final String enabledString = enabledNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            uc.setBroadworksAnywhereShown(Boolean.parseBoolean(enabledString));
          }
        }
        
        // type
        Node typeNode = broadworksAnywhereNode.getAttributes().getNamedItem("type");
        if (typeNode != null) {
          final String typeString = typeNode.getNodeValue();
          if (!TextUtils.isEmpty(typeString)) {
            // Only "mandatory" in any letter case makes the feature mandatory. Any other non-empty
            // type sets it to optional.
            uc.setBroadworksAnywhereMandatory(typeString.equalsIgnoreCase("mandatory") ? true : false);
          }
        }
        
        // description
        uc.setBroadworksAnywhereDescriptionShown(parseTagEnabledAttribute(broadworksAnywhereNode, "description", true));
        
        // call-control
        uc.setBroadworksAnywhereCallControlShown(parseTagEnabledAttribute(broadworksAnywhereNode, "call-control", true));
        // The default is the tag's text parsed as a boolean. A missing tag gives null and so
        // false. Text with surrounding whitespace, such as " true ", also gives false because
        // parseBoolean does not trim.
        uc.setBroadworksAnywhereCallControlDefault(Boolean.parseBoolean(parseTagDefaultValue(broadworksAnywhereNode, "call-control")));
        
        // diversion-inhibitor
        uc.setBroadworksAnywhereDiversionInhibitorShown(parseTagEnabledAttribute(broadworksAnywhereNode, "diversion-inhibitor", true));
        uc.setBroadworksAnywhereDiversionInhibitorDefault(Boolean.parseBoolean(parseTagDefaultValue(broadworksAnywhereNode, "diversion-inhibitor")));
        
        // answer-confirmation
        uc.setBroadworksAnywhereAnswerConfirmationShown(parseTagEnabledAttribute(broadworksAnywhereNode, "answer-confirmation", true));
        uc.setBroadworksAnywhereAnswerConfirmationDefault(Boolean.parseBoolean(parseTagDefaultValue(broadworksAnywhereNode, "answer-confirmation")));
      }
    }
  }
  
  /**
   * The enabled attribute controls whether the default call type is shown. The type attribute sets
   * the default outgoing call option on the shared CallSettings instance. The child tags control
   * which call types are offered, each defaulting to shown.
   */
  private static void parseSupplementaryServicesDefaultCallTypeTag(Node supplementaryServicesNode, UCConfiguration uc) {
    NodeList defaultCallTypeNodeList = ((Element) supplementaryServicesNode).getElementsByTagName("default-call-type");
    if (defaultCallTypeNodeList != null && defaultCallTypeNodeList.getLength() > 0) {
      Node defaultCallTypeNode = defaultCallTypeNodeList.item(0);
      if (defaultCallTypeNode != null) {
        // enabled
        Node enabledNode = defaultCallTypeNode.getAttributes().getNamedItem("enabled");
        if (enabledNode != null) {
          final String enabledString = enabledNode.getNodeValue();
          if (!TextUtils.isEmpty(enabledString)) {
            uc.setDefaultCallTypeShown(Boolean.parseBoolean(enabledString));
          }
        }
        
        // type(mobile-call, sip-call, call-back, call-through, always-ask)
        Node typeNode = defaultCallTypeNode.getAttributes().getNamedItem("type");
        if (typeNode != null) {
          final String typeString = typeNode.getNodeValue();
          if (!TextUtils.isEmpty(typeString)) {
            // Matching ignores case. An unrecognized non-empty type keeps the starting value, the
            // same one always-ask gives. For example "Mobile-Call" yields 2 and "unknown" yields
            // 4.
            int outgoingCallOptionDefault = 4;
            if (typeString.equalsIgnoreCase("mobile-call")) {
              outgoingCallOptionDefault = 2;
            } else if (typeString.equalsIgnoreCase("call-back")) {
              outgoingCallOptionDefault = 1;
            } else if (typeString.equalsIgnoreCase("sip-call")) {
              outgoingCallOptionDefault = 3;
            } else if (typeString.equalsIgnoreCase("call-through")) {
              outgoingCallOptionDefault = 0;
            } else if (typeString.equalsIgnoreCase("always-ask")) {
              outgoingCallOptionDefault = 4;
            }

            // Written to the global CallSettings singleton, not to uc, so it takes effect even if
            // the returned configuration is later discarded.
            CallSettings callSettings = CallSettings.getInstance();
            callSettings.setOutgoingCallOptionDefault(outgoingCallOptionDefault);
          }
        }
        
        // mobile-call
        uc.setMobileShown(parseTagEnabledAttribute(defaultCallTypeNode, "mobile-call", true));
        
        // sip-call
        uc.setVoipShown(parseTagEnabledAttribute(defaultCallTypeNode, "sip-call", true));
        
        // call-back
        uc.setCallBackShown(parseTagEnabledAttribute(defaultCallTypeNode, "call-back", true));
        
        // call-through
        uc.setCallThroughShown(parseTagEnabledAttribute(defaultCallTypeNode, "call-through", true));
        
        // always-ask
        uc.setAlwaysAskShown(parseTagEnabledAttribute(defaultCallTypeNode, "always-ask", true));
      }
    }
  }
  
  /**
   * Each protocol parser receives the whole match list but uses only its first element. A protocol
   * with no element is skipped entirely, so none of its defaults are applied. Because of the
   * descendant search, an xsi element anywhere under protocols counts.
   */
  private static void parseProtocolElements(Element el, UCConfiguration uc) {
    // element -> sip
    NodeList protocolsNodeList = el.getElementsByTagName("sip");
    if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
      parseSIPElements(protocolsNodeList, uc);
    }

    // element -> xdm
    protocolsNodeList = el.getElementsByTagName("xdm");
    if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
      parseXDMElements(protocolsNodeList, uc);
    }

    // element -> xmpp
    protocolsNodeList = el.getElementsByTagName("xmpp");
    if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
      parseXMPPElements(protocolsNodeList, uc);
    }

    // element -> xsi
    protocolsNodeList = el.getElementsByTagName("xsi");
    if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
      parseXsiElements(protocolsNodeList, uc);
    }

    // element -> voicemail
    protocolsNodeList = el.getElementsByTagName("voice-mail");
    if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
       parseVoicemailElements(protocolsNodeList, uc);
    }
  }

  /**
   * Stores the first center-number text as is, including an empty string.
   */
  private static void parseVoicemailElements(NodeList protocolsNodeList, UCConfiguration uc) {
    Node protocolsNode = protocolsNodeList.item(0);
    Element protocolsElement  = (Element) protocolsNode;
    
    NodeList nodeList;
    nodeList = protocolsElement.getElementsByTagName("center-number");
    if (nodeList != null && nodeList.getLength() > 0) {
      uc.setVoicemailCenterNumber(nodeList.item(0).getTextContent());
    }
  }
  
  /**
   * Stores the first root element's text under xsi without an emptiness check.
   */
  private static void parseXsiElements(NodeList protocolsNodeList, UCConfiguration uc) {
    Node protocolsNode = protocolsNodeList.item(0);
    Element protocolsElement = (Element) protocolsNode;
    
    NodeList nodeList;
    // root
    nodeList = protocolsElement.getElementsByTagName("root");
    if (nodeList != null && nodeList.getLength() > 0) {
      uc.setXsiRoot(nodeList.item(0).getTextContent());
    }
  }

  /**
   * Parses the first xmpp element. Several settings are given a default before their lookup, so
   * they are always set whenever an xmpp element exists. Others change only when present. The
   * resource id generated at the end overrides the resource element whenever it returns non-null.
   */
  private static void parseXMPPElements(NodeList protocolsNodeList, UCConfiguration uc) {
    Element xmppElement = (Element) protocolsNodeList.item(0);
    NodeList nodeList = null;

    // xmpp -> credentials
    nodeList = xmppElement.getElementsByTagName("credentials");
    
    if (nodeList != null && nodeList.getLength() > 0) {
      Element element = (Element) nodeList.item(0);
      // nodeList is reused for the credentials children. The username and password searches cover
      // any depth under the first credentials element.
      nodeList = element.getElementsByTagName("username");

      if (nodeList != null && nodeList.getLength() > 0) {
        uc.setXMPPUserName(nodeList.item(0).getTextContent());
      }
      
      nodeList = element.getElementsByTagName("password");

      if (nodeList != null && nodeList.getLength() > 0) {
          uc.setXMPPPassword(nodeList.item(0).getTextContent());
      }
    }

    // xmpp -> service-location
    nodeList = xmppElement.getElementsByTagName("service-location");
    if (nodeList != null && nodeList.getLength() > 0) {
      Node hostNode = nodeList.item(0);
      // The port is set to 5222 first and overwritten only by a non-empty port attribute. The XMPP
      // domain is taken from the service-location text.
      uc.setXmppRegisterPort(5222);
      uc.setXmppDomain(hostNode.getTextContent());

      String value = null;
      Node note = hostNode.getAttributes().getNamedItem("port");

      if (note != null) {
        value = note.getNodeValue();
      }

      if (!TextUtils.isEmpty(value)) {
        // Non-numeric port text throws NumberFormatException out of the whole load.
        int port = Integer.parseInt(value);
        uc.setXmppRegisterPort(port);
      }
    }
    else {
      uc.setXmppRegisterPort(5222);
    }

    // xmpp -> domain  
    nodeList = xmppElement.getElementsByTagName("domain");
    
    if (nodeList != null && nodeList.getLength() > 0) {
      // Runs after service-location, so a domain element replaces the domain taken from the
      // service-location text.
      uc.setXmppDomain(nodeList.item(0).getTextContent());
      Node note = nodeList.item(0).getAttributes().getNamedItem("srv-enabled");

      if (note != null) {
        String e = note.getNodeValue();
        if (!TextUtils.isEmpty(e)) {
          uc.setSrvAuthenticationEnabled(Boolean.parseBoolean(e));
        }
      }
      
      note = nodeList.item(0).getAttributes().getNamedItem("use-for-ssl-verification");

      if (note != null) {
        String e = note.getNodeValue();
        if (!TextUtils.isEmpty(e)) {
          uc.setUseDomainForSSLValidation(Boolean.parseBoolean(e));
        }
      }
    }

    // xmpp -> resource  
    nodeList = xmppElement.getElementsByTagName("resource");
    
    if (nodeList != null && nodeList.getLength() > 0) {
      uc.setResource(nodeList.item(0).getTextContent());
    }

    // xmpp -> security-classification 
    uc.setSecurityLevelEnabled(false);
    // Security level starts disabled for every load that has an xmpp element and is enabled only
    // by a parseable enabled attribute.
    nodeList = xmppElement.getElementsByTagName("security-classification");
    
    if (nodeList != null && nodeList.getLength() > 0) {
        Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");

        if (note != null) {
          String e = note.getNodeValue();
          if (!TextUtils.isEmpty(e)) {
            uc.setSecurityLevelEnabled((Boolean.parseBoolean(e)));
          }
        }
        
        // The classification text is stored whether or not the element is enabled, and even when
        // empty.
        String value = nodeList.item(0).getTextContent();
        uc.setXmppSecurityLevel(value);
    }
         
    // xmpp -> chat-recording     
    nodeList = xmppElement.getElementsByTagName("chat-recording"); 
    // Unlike its neighbours, chat recording gets no default here, so without the element the flag
    // keeps its prior value.
    if (nodeList != null && nodeList.getLength() > 0) {
      Node node = nodeList.item(0).getAttributes().getNamedItem("enabled");

      if (node != null) {
        String value = node.getNodeValue();
        if (!TextUtils.isEmpty(value)) {
          uc.setXmppChatRecordingEnabled((Boolean.parseBoolean(value)));
        }
      }
    }

    // xmpp -> ssl     
    uc.setSSLAuthenticationEnabled(true);
    // SSL starts enabled; only an enabled attribute that parses to false turns it off. The
    // self-signed attribute is read independently and has no default.
    nodeList = xmppElement.getElementsByTagName("ssl");

    if (nodeList != null && nodeList.getLength() > 0) {
      Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");

      if (note != null) {
        String e = note.getNodeValue();
        if (!TextUtils.isEmpty(e)) {
          uc.setSSLAuthenticationEnabled(Boolean.parseBoolean(e));
        }
      }
      
      note = nodeList.item(0).getAttributes().getNamedItem("allow-self-signed-certificates");

      if (note != null) {
        String e = note.getNodeValue();
        if (!TextUtils.isEmpty(e)) {
          uc.setSelfSignedCertificateEnabled(Boolean.parseBoolean(e));
        }
      }
    }

    // xmpp -> sasl  
    uc.setSASLAuthenticationEnabled(true);
    // SASL starts enabled and changes only through a non-empty enabled attribute.
    nodeList = xmppElement.getElementsByTagName("sasl");
    
    if (nodeList != null && nodeList.getLength() > 0) {
      Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");

      if (note != null) {
        String e = note.getNodeValue();
     
        if (!TextUtils.isEmpty(e)) {
          uc.setSASLAuthenticationEnabled(Boolean.parseBoolean(e));
        }
      }
    }

    // xmpp -> send-message-to-all-resources  
    uc.setUseMultipleResources(true);
    // Read from the element's text, not from an attribute. The default of true stands when the
    // text is empty.
    nodeList = xmppElement.getElementsByTagName("send-message-to-all-resources");
    
    if (nodeList != null && nodeList.getLength() > 0) {
        String state = nodeList.item(0).getTextContent();
     
        if (!TextUtils.isEmpty(state)) {
          uc.setUseMultipleResources(Boolean.parseBoolean(state));
        } 
    }

    // xmpp -> auto-subscribe
    uc.setAutoSubscribeEnabled(false);
    // Auto-subscribe starts disabled and is turned on only by an enabled attribute equal to "true"
    // in any case.
    nodeList = xmppElement.getElementsByTagName("auto-subscribe"); 
    
    if (nodeList != null && nodeList.getLength() > 0) {
        Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");

        if (note != null)
        {
            String e = note.getNodeValue();
            if (!TextUtils.isEmpty(e)) {
              uc.setAutoSubscribeEnabled(Boolean.parseBoolean(e));
            }
        }
    }
    
    // xmpp -> query-subscribe
    uc.setQuerySubscribeEnabled(false);
    // Query-subscribe follows the same pattern: disabled unless the first element's enabled
    // attribute parses true.
    nodeList = xmppElement.getElementsByTagName("query-subscribe"); 
    
    if (nodeList != null && nodeList.getLength() > 0) {
        Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");

        if (note != null)
        {
            String e = note.getNodeValue();
            if (!TextUtils.isEmpty(e)) {
              uc.setQuerySubscribeEnabled((Boolean.parseBoolean(e)));
            }
        }
    }
    
    // xmpp -> keep-alive-interval-sec 
    nodeList = xmppElement.getElementsByTagName("keep-alive-interval-sec");

    if (nodeList != null && nodeList.getLength() > 0) {
        String sValue = nodeList.item(0).getTextContent();
     
        if (!TextUtils.isEmpty(sValue)) {
          // There is no default here and no catch; non-numeric text aborts the load, and missing
          // text leaves the previous interval.
          uc.setKeepAliveInterval(Integer.parseInt(sValue));
        }
    }
    
    // xmpp -> keep-alive-timeout-sec
    nodeList = xmppElement.getElementsByTagName("keep-alive-timeout-sec");
    
    if (nodeList != null && nodeList.getLength() > 0) {
        String sValue = nodeList.item(0).getTextContent();
     
        if (!TextUtils.isEmpty(sValue)) {
          uc.setKeepAliveTimeout(Integer.parseInt(sValue));
        }
    }
    
    // When the generator returns non-null, its value replaces any resource element read above. The
    // resource element is used only when it returns null.
    String resourceId = CommonFunction.generateXmppResourceId(ClientCommonApplication.getInstance());
    
    if (resourceId != null) {
      uc.setResource(resourceId);
    }
  }

  /**
   * xdmc2Enabled starts true and turns false only when xdmc2 has a non-empty enabled attribute
   * that does not parse true. When it is false, none of the rls-uri, xcap-root, list, pres-rules
   * or avatar settings are read.
   */
  private static void parseXDMElements(NodeList protocolsNodeList, UCConfiguration uc) {
    Element xdmElement = (Element) protocolsNodeList.item(0);
    boolean xdmc2Enabled = true;
    NodeList nodeList;
    // xdm -> xdmc2
    nodeList = xdmElement.getElementsByTagName("xdmc2");
    if (nodeList != null && nodeList.getLength() > 0) {
      Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");

      if (note != null) {
        String e = note.getNodeValue();
        if (!TextUtils.isEmpty(e)) {
          xdmc2Enabled = Boolean.parseBoolean(e);
        }
        
        // This check reflects the attribute just parsed, or the true default when the attribute is
        // empty.
        if (xdmc2Enabled) {
          Element xdmChEement = (Element) nodeList.item(0);
          nodeList = xdmChEement.getElementsByTagName("cache-file");
          if (nodeList != null && nodeList.getLength() > 0) {
            String recordName = nodeList.item(0).getTextContent();
            // The cache-file value is only logged. It is not stored on uc.
            Log.v(TAG, "recordName:" + recordName);
          }
        }
      }
    }
    
    // A missing xdmc2 element keeps the true default, so the XDM paths are still read.
    if (xdmc2Enabled) {
      // xdm -> rls-uri    
      nodeList = xdmElement.getElementsByTagName("rls-uri");
      
  
      if (nodeList != null && nodeList.getLength() > 0) {
        uc.setRLSUri(nodeList.item(0).getTextContent());
      }
  
      // xdm -> xcap-root
      nodeList = xdmElement.getElementsByTagName("xcap-root");
      //Adding slash to the end of the xdm root.
      if (nodeList != null && nodeList.getLength() > 0) {
        String xdmRoot = nodeList.item(0).getTextContent();
        
        // A trailing slash is appended when absent, so "root" becomes "root/" and "root/" stays
        // unchanged. An empty root is stored empty.
        if (!TextUtils.isEmpty(xdmRoot) && !xdmRoot.endsWith("/")) {
          xdmRoot += "/";
        }
        
        uc.setXdmRoot(xdmRoot);
      }
  
      // xdm -> rls-list
      nodeList = xdmElement.getElementsByTagName("rls-list"); 
      
  
      // nodeList is reassigned to the children of rls-list. The following xdm search starts over
      // from xdmElement, so the reuse does not leak between sections.
      if (nodeList != null && nodeList.getLength() > 0) {
        Element element = (Element) nodeList.item(0);
        nodeList = element.getElementsByTagName("doc-root");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setRlsListDocRoot(nodeList.item(0).getTextContent());
        }
          
        nodeList = element.getElementsByTagName("doc-name");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setRlstListDocName(nodeList.item(0).getTextContent());
        }
      }
  
      // xdm -> resource-list   
      nodeList = xdmElement.getElementsByTagName("resource-list"); 
      
      // Each list name is taken from the first matching descendant of the first resource-list
      // element, and each is stored without an emptiness check.
      if (nodeList != null && nodeList.getLength() > 0) {
        Element element = (Element) nodeList.item(0);
        nodeList = element.getElementsByTagName("doc-root");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setResouceListDocRoot(nodeList.item(0).getTextContent());
        }
        
        nodeList = element.getElementsByTagName("doc-name");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setResouceListDocName(nodeList.item(0).getTextContent());
        }
        
        nodeList = element.getElementsByTagName("friend-list");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setResouceListRosterListName(nodeList.item(0).getTextContent());
        }
        
        nodeList = element.getElementsByTagName("revoke-list");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setResourceListRevokeListName(nodeList.item(0).getTextContent());
        }
        
        nodeList = element.getElementsByTagName("block-list");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setResouceListBlockListName(nodeList.item(0).getTextContent());
        }
      }
      
      // xdm -> pres-rules
      nodeList = xdmElement.getElementsByTagName("pres-rules"); 
      
      if (nodeList != null && nodeList.getLength() > 0) {
        Element element = (Element) nodeList.item(0);
        nodeList = element.getElementsByTagName("doc-root");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setPresRulesDocRoot(nodeList.item(0).getTextContent());
        }
        
        nodeList = element.getElementsByTagName("doc-name");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          uc.setPresRulesDocName(nodeList.item(0).getTextContent());
        }
      }
      
      // xdm -> avatar
      nodeList = xdmElement.getElementsByTagName("avatar"); 
      if (nodeList != null && nodeList.getLength() > 0) {
        Element element = (Element) nodeList.item(0);
        nodeList = element.getElementsByTagName("doc-root");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          String avatarRoot = nodeList.item(0).getTextContent(); 
          // Avatar doc-root gets the same trailing-slash treatment as xcap-root. Doc name and
          // content type are stored as is.
          if (!TextUtils.isEmpty(avatarRoot) && !avatarRoot.endsWith("/")) {
            avatarRoot += "/";
          }
          uc.setAvatarDocRoot(avatarRoot);
        }
        
        nodeList = element.getElementsByTagName("doc-name");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          String avatarDocName = nodeList.item(0).getTextContent();
          uc.setAvatarDocName(avatarDocName);
        }
        
        nodeList = element.getElementsByTagName("xdm-content-type");
  
        if (nodeList != null && nodeList.getLength() > 0) {
          String avatarContentType = nodeList.item(0).getTextContent();
          uc.setAvatarDocContentType(avatarContentType);
        }
      }
    }
  }
  
  /**
   * Parses the first sip element into uc. Domain, realm and register host come first, so the
   * registrar uri can override the host. Credentials use path lookups. Proxy, PANI, proxy
   * discovery, user agent, feature tags, alternative identities and transport follow, each guarded
   * by the presence of its element.
   */
  private static void parseSIPElements(NodeList protocolNodeList, UCConfiguration uc) {
      Node configNode = protocolNodeList.item(0);
      Element sipPropertiesEelement = (Element) configNode;

      NodeList nodeList = sipPropertiesEelement.getElementsByTagName("domain");
      if (nodeList != null && nodeList.getLength() > 0) {
        uc.setDomain(nodeList.item(0).getTextContent());
      }
      
      // Realm and register host copy the domain, which is null when no domain element exists
      // unless uc already held one. The register port is always the default because no attribute
      // here overrides it.
      uc.setRealm(uc.getDomain());
      uc.setRegisterHost(uc.getDomain());
      uc.setRegisterPort(DEFAULT_SIP_PORT);

      nodeList = sipPropertiesEelement.getElementsByTagName("registrar");

      if (nodeList != null && nodeList.getLength() > 0) {
        // Only the uri attribute is read. A registrar element without it leaves the host equal to
        // the domain.
        Node node = nodeList.item(0).getAttributes().getNamedItem("uri");
        if (node != null) {
          uc.setRegisterHost(node.getNodeValue());
        }
      }
      
      nodeList = sipPropertiesEelement.getElementsByTagName("preferred-port");
      if (nodeList != null && nodeList.getLength() > 0) {
        // Any failure to parse, including empty text, falls back to the default port. Without a
        // preferred-port element, the local port is not set at all.
        int localPort = DEFAULT_SIP_PORT;
        try {
         localPort = Integer.parseInt(nodeList.item(0).getTextContent());
        }
        catch (Exception e) {}
        
        uc.setLocalPort(localPort);
      }
      
      // Each path step follows the first match at any depth, so these read credentials/username,
      // credentials/password and credentials/phone-number. A missing step gives null, which is
      // passed on to uc.
      uc.setSipUserName(getXMLDocPathValue(sipPropertiesEelement, new String[] {"credentials", "username"}));
      uc.setSipPassword(getXMLDocPathValue(sipPropertiesEelement, new String[] {"credentials", "password"}));
      uc.setPhoneNumber(getXMLDocPathValue(sipPropertiesEelement, new String[] {"credentials", "phone-number"}));
      
      // The proxy port is set to the default before the proxy element is read, so it has a value
      // even without a proxy element.
      uc.setProxyPort(DEFAULT_SIP_PORT);
      
      nodeList = sipPropertiesEelement.getElementsByTagName("proxy");

      if (nodeList != null && nodeList.getLength() > 0) {
        Node proxyNode = nodeList.item(0);
        Node note = proxyNode.getAttributes().getNamedItem("address");

        if (note != null) {
          uc.setProxyHost(note.getNodeValue());
        }

        note = proxyNode.getAttributes().getNamedItem("port");

        if (note != null) {
          String value = note.getNodeValue();
        
          if (!TextUtils.isEmpty(value)) {
              // Non-numeric proxy port text is not caught and aborts the whole load.
              int port = Integer.parseInt(value);
              
              uc.setProxyPort(port);
          }
        }
      }
      
      NodeList paniNodeList = sipPropertiesEelement.getElementsByTagName("pani-header-location");

      if (paniNodeList != null && paniNodeList.getLength() > 0) {
        Node paniNode = paniNodeList.item(0);
        Node enabledNode = paniNode.getAttributes().getNamedItem("enabled");
        if (enabledNode != null) {
          String enabledString = enabledNode.getNodeValue();
          // An empty enabled attribute counts as disabled, and the PANI flag is set whenever the
          // attribute exists.
          boolean paniEnabled = false;
          
          if (!TextUtils.isEmpty(enabledString)) {
            paniEnabled = Boolean.parseBoolean(enabledString);
          }
          
          uc.setPaniEnabled(paniEnabled);
          if (paniEnabled) {
            Element paniEeelement = (Element) paniNodeList.item(0);
            nodeList = paniEeelement.getElementsByTagName("gps-location-update");

            if (nodeList != null && nodeList.getLength() > 0) {
              String str = nodeList.item(0).getTextContent();
              // An empty or unparseable interval falls back to the default, and a parse failure is
              // logged. The interval is set only when PANI is enabled and gps-location-update
              // exists.
              long gpsTime = DEFAULT_GPS_TIME;
              
              if (!TextUtils.isEmpty(str)) {
                try {
                  gpsTime = Long.parseLong(str);
                } catch (Exception e) {
                  Log.e(TAG, "", e);
                }
              }
              
              uc.setGpsLocationUpdateInterval(gpsTime);
            }
          }
        }
      }
      
      NodeList proxyDiscoveryNodeList = sipPropertiesEelement.getElementsByTagName("proxy-discovery");
      if (proxyDiscoveryNodeList != null && proxyDiscoveryNodeList.getLength() > 0) {
        Node dnsNode = proxyDiscoveryNodeList.item(0);
        Node enabledNode = dnsNode.getAttributes().getNamedItem("enabled");

        if (enabledNode != null) {
          String enabledString = enabledNode.getNodeValue();
          boolean dnsEnabled = false;
          if (!TextUtils.isEmpty(enabledString)) {
            dnsEnabled = Boolean.parseBoolean(enabledString);
          }
          
          // record-name is stored only when discovery is enabled. domain-override is read for
          // logging only and is not stored.
          if (dnsEnabled) {
            Element dnsElement = (Element) proxyDiscoveryNodeList.item(0);
            nodeList = dnsElement.getElementsByTagName("record-name");
    
            if (nodeList != null && nodeList.getLength() > 0) {
              String recordName = nodeList.item(0).getTextContent();
              Log.v(TAG, "recordName:" + recordName);
              uc.setRecordName(recordName);
            }
            
            nodeList = dnsElement.getElementsByTagName("domain-override");
            
            if (nodeList != null && nodeList.getLength() > 0) {
              String s = nodeList.item(0).getTextContent();
              Log.v(TAG, "domain-override" + s);
            }
          }
          // Set whenever the enabled attribute exists, so an empty or false value explicitly
          // disables DNS discovery.
          uc.setDnsEnabled(dnsEnabled);
        }
      }

      nodeList = sipPropertiesEelement.getElementsByTagName("user-agent");
      if (nodeList != null && nodeList.getLength() > 0) {
        uc.setSipUserAgent(nodeList.item(0).getTextContent());
      }
      
      String qValue = null;
      // The q-value is read here but used only inside the feature-tags block. Without a
      // feature-tags element with child nodes, it is ignored.
      nodeList = sipPropertiesEelement.getElementsByTagName("q-value");
      if (nodeList != null && nodeList.getLength() > 0) {
        qValue = nodeList.item(0).getTextContent();
      }
      
      nodeList = sipPropertiesEelement.getElementsByTagName("feature-tags");
      if (nodeList != null && nodeList.getLength() > 0) {
        // All child nodes are walked, including text and comment nodes, which the name check below
        // skips.
        NodeList featureTagsList = nodeList.item(0).getChildNodes();
        if (featureTagsList != null && featureTagsList.getLength() > 0) {
          StringBuilder sbTags = new StringBuilder();
          for (int i = 0; i < featureTagsList.getLength(); i++) {
            Node n = featureTagsList.item(i);
            String name = n.getNodeName();
            String value = n.getTextContent();
      
            // DOM gives non-element nodes names starting with '#', such as #text and #comment, so
            // only element children are used.
            if (name.length() > 0 && name.charAt(0) == '#') {
              continue;
            }
      
            if (value == null) {
              continue;
            }
            
            // voice and imageshare children set the ICSI and IARI references and are left out of
            // the joined tag string. Every other element's text is appended.
            if (name.equals("voice")) {
              uc.setIcsiRef(getParamValue(value, "+g.3gpp.icsi-ref", "\""));
            } else if (name.equals("imageshare")) {
              uc.setIariRef(getParamValue(value, "+g.3gpp.iari-ref", "\""));
            } else {
              if (sbTags.length() > 0) {
                sbTags.append(';');
              }
              sbTags.append(value);
            }
          }
          
          // The q-value is appended last with a "q=" prefix added if absent. For example, tags
          // "+a" and "+b" with q-value "0.5" give "+a;+b;q=0.5"; q-value alone gives "q=0.5".
          if (qValue != null) {
            if (sbTags.length() > 0) {
              sbTags.append(';');
            }
            if (!qValue.startsWith("q=")) {
              sbTags.append("q=");
            }
            sbTags.append(qValue);
          }
    
          if (sbTags.length() > 0) {
            uc.setTags(sbTags.toString());
          }
        }
      }
      
      nodeList = sipPropertiesEelement.getElementsByTagName("use-alternative-idendities");
      if (nodeList != null && nodeList.getLength() > 0) {
        Node configNodeItem = nodeList.item(0);
        Node note = configNodeItem.getAttributes().getNamedItem("enabled");

        if (note != null) {
          String e = note.getNodeValue();
          // Alternative identities default to true when the enabled attribute is empty; they are
          // set only when the attribute exists.
          boolean rcsTelUri = true;
          
          if (!TextUtils.isEmpty(e)) {
            rcsTelUri = Boolean.parseBoolean(e);
          }
          
          uc.setRcsTelUri(rcsTelUri);
        }
      }
      
      NodeList transportNodeList = sipPropertiesEelement.getElementsByTagName("transports");
      if (transportNodeList != null && transportNodeList.getLength() > 0) {
        Node configNodeItem = transportNodeList.item(0);
        Node note = configNodeItem.getAttributes().getNamedItem("type");

        if (note != null) {
          String connectString = note.getNodeValue();
          
          if (!TextUtils.isEmpty(connectString)) {
            // Only the exact lowercase values udp and tcp are recognized. Anything else, such as
            // "TLS" or "UDP", leaves the connect type unchanged.
            if (connectString.equals("udp")) {
              uc.setConnectType("udp");
            } else if (connectString.equals("tcp")) {
              uc.setConnectType("tcp");
            }
          }
        }
      }
  }
  
  /**
   * Retrieve a Node from an XML element, following the given tag path.
   * Only the first match at each level of the path is followed.
   */
  private static Node getXMLDocPathNode(Element el, String[] path) {
    Node returnNode = null;
    Element tempElement = el;
    // Each intermediate step searches descendants at any depth, not only direct children. A
    // missing intermediate returns null at once. A single-element path skips the loop and searches
    // el directly.
    if (path.length > 1) {
      for (int i=0;i<path.length-1;i++) {
        NodeList nodeList = tempElement.getElementsByTagName(path[i]);
        if ((nodeList != null) && (nodeList.getLength() > 0)) {
          tempElement = (Element) nodeList.item(0);
        }
        else {
          return returnNode;
        }
      }
    }
    
    // The last path name is searched under the element reached by the loop, and the first match is
    // returned.
    NodeList nodeList = tempElement.getElementsByTagName(path[path.length-1]);
    if ((nodeList != null) && (nodeList.getLength() > 0)) {
      returnNode = nodeList.item(0);
    }
    
    return returnNode;
  }  
  
  /**
   * Returns the full text content of the node at the path, or null when any step is missing.
   */
  private static String getXMLDocPathValue(Element el, String[] path) {
    Node returnNode = getXMLDocPathNode(el, path);
    
    if (returnNode != null) {
      return returnNode.getTextContent();
    }
    
    return null;
  }
  
  /**
   * The start offset is counted from the beginning of src, not from where param was found, so it
   * assumes the value begins with the parameter. For example, '+g.3gpp.icsi-ref="abc"' with a
   * quote separator gives st = 16 + 1 + 1 = 18. Because src ends with the quote, the result is
   * "abc".
   */
  private static String getParamValue(String src, String param, String splitchar) {
    if (src == null) {
      return null;
    }

    int pos = src.indexOf(param);
    int st = 0;

    if (pos >= 0) {
      // The extra 1 skips the character between the parameter name and the separator, such as '='
      // in the example above.
      st = param.length() + 1;

      if (splitchar != null) {
        st += splitchar.length();
      }
    }
    else if (splitchar != null) {
      st += splitchar.length();
    }

    // A trailing separator is removed; otherwise everything from st onward is returned.
    if (src.endsWith(splitchar)) {
      return src.substring(st, src.length() - splitchar.length());
    }
    else {
      return src.substring(st);
    }
  }

  /**
   * Collects the name attributes of every codec element at any depth under the node. Returns null
   * when the node has no children or no codec elements, which tells the caller to keep its current
   * list. Codec elements without a name or with an empty name are skipped.
   */
  private static ArrayList<String> extractCodecs(UCConfiguration uc, Node subNode) {
    if (subNode == null || !subNode.hasChildNodes()) {
      return null;
    }
    
    Element videoElement = (Element) subNode;
    NodeList configCodecsList = videoElement.getElementsByTagName("codec");
    
    if (configCodecsList == null || configCodecsList.getLength() == 0) {
      return null;
    }
    
    ArrayList<String> list = new ArrayList<String>();     
    for (int i = 0; i < configCodecsList.getLength(); i++) {
      Node node = configCodecsList.item(i);
      Node itemNode = node.getAttributes().getNamedItem("name");
      
      if (itemNode != null) {
        String str = itemNode.getNodeValue();
        if (!TextUtils.isEmpty(str)) {
          // Names containing "G72" or "AMR" are dropped. For example G729, AMR-WB and PCMU give
          // the list [PCMU]. If every name is dropped, the result is an empty list, not null.
          if (str.contains("G72") || str.contains("AMR")) {
            continue;
          }
          list.add(str);
        }
      }
    }
    
    return list;
  }
}
