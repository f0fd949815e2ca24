/*
 * Shows contacts in a list tab and passes a dialable number for the tapped contact to the hosting
 * activity, which must implement ContactChooserListener. onActivityCreated picks the contact
 * source: SIP SIMPLE contacts when that mode is enabled, otherwise XMPP contacts. In both modes it
 * adds the XMPP address-book favorites and hands both to ContactListAdapter. onListItemClick
 * resolves a number from the tapped contact. An ExtendedContact with more than one number first
 * goes through a chooser dialog built by showNumberChooserDialog, which reports the picked number
 * to the same activity callback.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BuddiesFragment extends ListFragment implements TabAdapter {

  /** The adapter. */
  private ContactListAdapter adapher;

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setEmptyText(getString(R.string.nophonenumbers));
    // The divider height is set after the divider, because setDivider replaces the height with the
    // drawable's intrinsic height, and a color drawable has none.
    getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
    getListView().setDividerHeight(1);
    getListView().setCacheColorHint(getResources().getColor(R.color.listview_background));
    List<AbstractContact> contacts;
    // Only the contact list depends on SIP SIMPLE mode.
    if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
      contacts = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts();
    } else {
      contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
    }
    // Favorites always come from the XMPP address book, even when the contacts themselves come
    // from SIP SIMPLE.
    Group favorites = ClientCommonApplication.getInstance().getXmppContactManager()
                                                 .getAddressbook().getFavorites();
    adapher = new ContactListAdapter(getActivity(), contacts, favorites);
    setListAdapter(adapher);

  }

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.ListFragment#onListItemClick(android.widget. ListView,
   * android.view.View, int, long)
   */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    Log.i("FragmentComplexList", "Item clicked: " + id);
    Object object = adapher.getItem(position);
    // A tap on a String item does nothing. Every other item is treated as an AbstractContact.
    if (!(object instanceof String)) {
      AbstractContact contact = (AbstractContact) object;
      String sipUri = null;
      if (contact instanceof ExtendedContact) {
        ExtendedContact extContact = (ExtendedContact) contact;
        ArrayList<Communication> numbers = extContact.getAllNumbers();
        // With one number it is dialed directly. With zero numbers sipUri stays null and the toast
        // below is shown.
        if (numbers.size() == 1) {
          sipUri = numbers.get(0).getNumberToBeDialed();
        } else if (numbers.size() > 1) {
          // Returning here skips the listener and the toast. The number arrives later from the
          // dialog's click handler.
          showNumberChooserDialog(numbers, extContact.getDisplayName());
          return;
        }
      } else {
        sipUri = contact.getSipUri();
      }

      // isEmpty covers both a null URI and an empty one.
      if (!TextUtils.isEmpty(sipUri)) {
        ((ContactChooserListener) getActivity()).onContactNumberChosen(sipUri);
      } else {
        BackgroundToast.show(getActivity(), getString(R.string.nophonenumber));
      }
    }
  }

  
  /**
   * Lists each number's dialable text in a themed dialog. The text of the tapped row is passed
   * back unchanged, so the shown value and the dialed value are the same string.
   */
  private void showNumberChooserDialog(ArrayList<Communication> numbers, String contactName) {
    ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
    for (Communication number : numbers) {
      items.add(new DialogListItem(number.getNumberToBeDialed()));
    }
    final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);

    ListView list = new ListView(getActivity());
    list.setDivider(getActivity().getResources().getDrawable(R.color.listitem_divider_color));
    list.setDividerHeight(1);
    list.setCacheColorHint(getActivity().getResources().getColor(R.color.listview_background));
    list.setAdapter(adapter);

    ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
    menuBuilder.setTitle(contactName).setContentView(list).setCancelable(true)
        .setCanceledOnTouchOutside(true);
    // The dialog is built before the click listener is attached so the listener can capture it and
    // dismiss it.
    final ThemedAlertDialog contextMenu = menuBuilder.build();

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id2) {
        String number = adapter.getItem(position).getText().toString();
        // The dialog is dismissed before the activity is notified, so it does not stay open over
        // whatever the activity does next.
        contextMenu.dismiss();
        ((ContactChooserListener) getActivity()).onContactNumberChosen(number);
      }
    });

    contextMenu.show();

  }
  
  /**
   * The tab callbacks do nothing. The list is built once, in onActivityCreated, and is not
   * reloaded on selection or refresh.
   */
  @Override
  public void onTabSelected() {
  }

  @Override
  public void onTabUnselected() {

  }

  @Override
  public void onClear() {
  }

  @Override
  public void onRefresh() {
  }

  @Override
  public void onChangeViewOrientation(final int orientation) {
  }

}
