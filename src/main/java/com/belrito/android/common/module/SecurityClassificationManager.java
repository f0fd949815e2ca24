/*
 * Holds the security classification state that arrives as an XML document. The document is parsed
 * into an ordered list of allowed levels and an optional override level, and the current level is
 * derived from them. A single registered listener is then told whether classification is now
 * active or disabled. Level change requests go out on a new thread through getTPJniManager(), and
 * their outcome comes back through the failure and in-call modification methods, which only
 * forward to the listener.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.SecurityClassificationEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;

import java.io.StringReader;
import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SecurityClassificationManager {
	private static final String TAG = Log
			.getTagClient(SecurityClassificationManager.class);
	private SecurityClassificationData securityClassificationData;
	/**
	 * Recomputed only when new classification data is set; modify requests and the modification
	 * callbacks leave it unchanged.
	 */
	private String currentSecurityClassificationLevel = "";
	private SecurityClassificationEventListener classificationListener = null;
	/**
	 * Data-driven half of the enabled check: true only while the last parsed data held at least
	 * one allowed level.
	 */
	private boolean isSecurityClassificationEnabled = false;
	
	public void setSecurityClassificationEventListener(SecurityClassificationEventListener listener) {
		classificationListener = listener;
	}
	
	public void removeSecurityClassificationEventListener() {
		classificationListener = null;
	}
	
	public boolean isSecurityClassificationEnabled() {
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		// Both the configuration flag and the data flag must hold, and a null configuration means
		// disabled.
		return ucConfiguration != null && ucConfiguration.isSecurityClassificationEnabled() && isSecurityClassificationEnabled;
	}
	
	public void setSecurityClassificationData(String xmlString) {
		// A parse error or a document with no SecurityClassEvent element yields null data, which
		// resets the current level to "" and disables the feature.
		setSecurityClassificationData(parseSecurityClassificationServicesXmlResponse(xmlString));
		if(securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty()) {
			isSecurityClassificationEnabled = true;
		} else {
			isSecurityClassificationEnabled = false;
		}
		// The listener is told on every call, even when nothing changed: updated when levels
		// exist, otherwise disabled.
		if(classificationListener != null) {
			if(isSecurityClassificationEnabled) {
				classificationListener.onSecurityClassificationUpdated();
			} else {
				classificationListener.onSecurityClassificationDisabled();
			}
		}
	}
	
	public void onSecurityClassificationLevelModifyFailed() {
		if(classificationListener != null) {
			classificationListener.onSecurityClassificationLevelModifyFailed();
		}
	}
	
	public void inCallSecurityClassificationLevelModified(String newSecurityClassificationLevel) {
		if(classificationListener != null) {
			classificationListener.onSecurityClassificationLevelModified(newSecurityClassificationLevel);
		}
	}
	
	public String getAssignedSecurityClassificationLevel() {
		// The first level in document order counts as the assigned one. For example, levels [A, B,
		// C] give A here and C as the lowest.
		return securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty() ? securityClassificationData.getAllowedLevels().get(0) : "";
	}
	
	public ArrayList<String> getAllowedSecurityClassificationLevels() {
		// Returns null rather than an empty list when there is no data or no level.
		return securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty() ? securityClassificationData.getAllowedLevels() : null;
	}
	
	public String getLowestSecurityLevel() {
		return securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty() ? securityClassificationData.getAllowedLevels().get(securityClassificationData.getAllowedLevels().size() - 1) : "";
	}
	
	public String getCurrentSecurityClassificationLevel() {
		return currentSecurityClassificationLevel;
	}

	public void modifySecurityClassificationLevel(final String newSecurityClassificationLevel) {
		// Skips null or empty input and any case-insensitive match with the current level, so
		// "secret" against "SECRET" sends nothing. The native send runs on its own thread so the
		// caller does not wait for it.
		if (!TextUtils.isEmpty(newSecurityClassificationLevel) && !currentSecurityClassificationLevel.equalsIgnoreCase(newSecurityClassificationLevel)) {
			new Thread() {
				@Override
				public void run() {
					ClientCommonApplication.getInstance().getTPJniManager().sendSecurityClassificationLevel(newSecurityClassificationLevel);
				};
			}.start();
		}
	}
	
	private void setSecurityClassificationData(SecurityClassificationData securityClassificationData) {
		this.securityClassificationData = securityClassificationData;
		// The current level is recomputed right after the data is replaced, so it always follows
		// the latest document.
		currentSecurityClassificationLevel = getActualSecurityClassificationLevel();
	}
	
	private String getActualSecurityClassificationLevel() {
		// A non-empty override level wins over the first allowed level.
		return securityClassificationData != null && !TextUtils.isEmpty(securityClassificationData.getOverrideLevel()) ? securityClassificationData.getOverrideLevel() : getAssignedSecurityClassificationLevel();
	}
	
	private SecurityClassificationData parseSecurityClassificationServicesXmlResponse(
			String xmlString) {
		boolean bProperXml = false;
		SecurityClassificationData securityClassificationData = new SecurityClassificationData();

		try {
			String xmlString1 = new String(xmlString.getBytes(), "utf-8");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlString1));
			String currentTag = null;
			// Set before parsing so that any returned object has a non-null level list and a
			// non-empty-safe override.
			securityClassificationData.setAllowedLevels(new ArrayList<String>());
			securityClassificationData.setOverrideLevel("");
			int eventType = xpp.getEventType();
			// currentTag holds the most recently opened element and is cleared at every end tag,
			// so text after a closing tag is attributed to no element.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// Once a SecurityClassEvent start tag is seen the flag is never reset, so
					// level text anywhere later in the document is collected.
					if ("SecurityClassEvent".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// Each non-empty level element appends one entry in document order, and
						// duplicates are kept.
						if ("level".equals(currentTag)) {
							String classification = xpp.getText();
							if (!TextUtils.isEmpty(classification)) {
								securityClassificationData.getAllowedLevels().add(classification);
							}
						} else if ("overrideLevel".equals(currentTag)) {
							String overrideLevel = xpp.getText();
							if(!TextUtils.isEmpty(overrideLevel)) {
								// A later non-empty overrideLevel replaces an earlier one.
								securityClassificationData.setOverrideLevel(overrideLevel);
							}
						}
					}
				} else if(eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			
			// A well-formed document without SecurityClassEvent is treated like a parse failure.
			if (!bProperXml) {
				securityClassificationData = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse security classification", e);
			securityClassificationData = null;
		}
		Log.d(TAG, "parseSecurityClassificationServicesXmlResponse#finished");
		return securityClassificationData;
	}
}
