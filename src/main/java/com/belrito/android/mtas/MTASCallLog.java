/*
 * Call-log entry with no setters: the constructor stores id, timestamp, number and type, and
 * resolves a display name once from whichever contact manager the application has active. getTime
 * renders the timestamp as a localized "today" or date-and-time label. toCallLogInfo copies the
 * fields into a CallLogInfo.
 */
package com.belrito.android.mtas;

import android.text.format.DateUtils;

import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.text.DateFormat;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MTASCallLog {

    private long id;
    private long date;
    private String name;
	private String number;
    private int type;

    public MTASCallLog(long id, long date, String number, int type) {
        super();
        this.id = id;
		this.date = date;
        this.number = number;
        this.type = type;

		// Resolve the display name from contacts, falling back to the number
		AbstractContact contact;
		// The SIP SIMPLE flag picks the lookup: with it set, the SIP SIMPLE manager is queried by
		// number; otherwise the XMPP manager matches the number as a SIP URI.
		if(ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			contact = ClientCommonApplication
					.getInstance().getSipSimpleManager().getSipSimpleContact(number);
		}
		else {
			contact = ClientCommonApplication
					.getInstance().getXmppContactManager().findContactBySipUri(number);
		}

        if (contact != null)
            name = contact.getDisplayName();
        else
            name = number;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

	public String getNumber() {
		return number;
	}

    public String getName() {
        return name;
    }

	public int getType() {
		return type;
	}

    public String getTime() {
        StringBuilder sb = new StringBuilder();

        // A date of zero or less yields an empty string; otherwise the value is read as
        // milliseconds since the epoch, as Date expects.
        if (date > 0) {
            Date d = new Date(date);

            if (DateUtils.isToday(d.getTime())) {
                String str = null;
                try {
                    str = ClientCommonApplication.getInstance().getString(R.string.calllog_title_today, DateFormat.getTimeInstance().format(d));
                } catch (Exception e) {
                    str = ClientCommonApplication.getInstance().getString(R.string.calllog_title_today);
                }
                sb.append(str);
            } else {
                String str = null;
                try {
                    str = ClientCommonApplication.getInstance().getString(R.string.calllog_title_not_today,
				DateFormat.getDateInstance().format(d), DateFormat.getTimeInstance().format(d));
                } catch (Exception e) {
                    str = ClientCommonApplication.getInstance().getString(R.string.calllog_title_not_today);
                }
				sb.append(str);
            }
        }

        return sb.toString();
    }

	public CallLogInfo toCallLogInfo() {
		CallLogInfo cli = new CallLogInfo();
		cli.setNumber(number);
		cli.setName(name);
		cli.setTime(new Date(date));
		// CallLogInfo takes the id as text; for example, 42 becomes "42".
		cli.setId("" + id);
		cli.setType(type);

		return cli;
	}

}
