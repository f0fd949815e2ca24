/*
 * Searches contacts by name, merges local device matches with enterprise directory results, and
 * passes the tapped contact's default number to the hosting activity. Typing, the keyboard search
 * action and the search button all call search(). search() fills the shared ContactsData with
 * local matches at once, then asks DirectoryContactsManager for directory matches. Directory
 * results arrive in onSearchCompleted or onSearchFailed, and their view changes are posted to the
 * UI thread. lastsearchstr stores the last query, and onSearchCompleted drops results for a query
 * that no longer matches the box. onCreateView must assign the views before any search runs,
 * because search and showList use them.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsManager;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class ContactsFragment is a class which contains contacts fragment view for the
 * application.
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
    DirectoryContactsSearchListener, TabAdapter {

  /** adapter for contacts. */
  private DirectoryListAdapter adapter = null;

  /** contacts view list. */
  private ListView contactListView;

  /** The directory data. */
  private ContactsData directoryData = new ContactsData();

  /** The last search string. */
  private String lastsearchstr = "";

  /** The local contacts manager. */
  private LocalContactsManager localContactsManager =
      LocalContactsManager.getInstance(ClientCommonApplication.getInstance());

  /** The directory contacts manager */
  private DirectoryContactsManager directoryContactsManager = DirectoryContactsManager.getInstance();

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    // The view is not attached to the container here, because the fragment manager attaches the
    // returned view.
    View v = inflater.inflate(R.layout.contact_fragment, container, false);
    contactListView = (ListView) v.findViewById(R.id.frdirectoryListView);
    contactListView.setOnItemClickListener(this);
    // Use custom divider and cache color hint colors for the list view
    contactListView.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
    contactListView.setDividerHeight(1);
    contactListView.setCacheColorHint(getResources().getColor(R.color.listview_background));
    // This runs after contactListView is assigned, because initSearchBox triggers a search that
    // calls showList.
    initSearchBox(v);
    return v;
  }

  /** The search box. */
  private EditText searchBox;

  /** The search button. */
  private ImageButton searchButton;

  /** The clear button. */
  private ImageButton clearButton;

  /** The progress bar widget. */
  private LinearLayout progressBarWidget;

  /**
   * Inits the search box.
   */
  private void initSearchBox(View v) {
    searchBox = (EditText) v.findViewById(R.id.search_name_field);
    searchButton = (ImageButton) v.findViewById(R.id.searchbutton);
    clearButton = (ImageButton) v.findViewById(R.id.clearbutton);
    progressBarWidget = (LinearLayout) v.findViewById(R.id.frsearchprogressbarwidget);

    // An initial search with the box's current text fills the list before the user types anything.
    search();

    TextWatcher mSendtoTextEditorWatcher = new TextWatcher() {

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }

      // Every text change runs a search, so each keystroke can start a directory lookup. The clear
      // button is visible only while the box holds text.
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(searchBox.getText())) {
          clearButton.setVisibility(View.GONE);
        } else {
          clearButton.setVisibility(View.VISIBLE);
        }
        search();
      }
    };

    searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchBox.addTextChangedListener(mSendtoTextEditorWatcher);
    searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // IME_NULL also accepts the Enter key, in addition to the keyboard's search action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
          searchBox.clearFocus();
          hideKeyboard();
          search();
          return true;
        }
        return false;
      }
    });

    searchButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        hideKeyboard();
        search();
      }
    });

    clearButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Setting empty text fires onTextChanged, which runs a search for the empty string.
        searchBox.setText("");
        clearButton.setVisibility(View.GONE);
      }
    });

  }

  /**
   * Show list.
   * 
   * @param searchStr the search str
   */
  private void showList(String searchStr) {
    ArrayList<ContactInfo> allContacts = directoryData.getAllContacts();

    // The alive check keeps a new adapter from being built against a detached or finishing
    // activity.
    if (isParentActivityAlive()) {
    // initialize and set the list adapter
      adapter = new DirectoryListAdapter(getActivity(), allContacts, searchStr);
      contactListView.setAdapter(adapter);

      if (allContacts != null && allContacts.size() == 0) {
      }
    }
  }

  /**
   * search button action performed.
   */
  private void search() {

    String searchStr;

    // Trimming makes " bob " and "bob" the same query for the repeat check.
    searchStr = searchBox.getText().toString().trim();

    // Example: last query "bob" and box "bob" only redraw the list, with no new lookup. An empty
    // query always takes the else path, so clearing the box always rebuilds the list.
    if (lastsearchstr.equals(searchStr) && !TextUtils.isEmpty(searchStr)) {
      showList(searchStr);
    } else {
      lastsearchstr = searchStr;
      // Old directory results are cleared first, so results from an earlier query never appear
      // beside the new local matches.
      directoryData.clearEnterpriseContacts();
      directoryData.setLocalContacts(localContactsManager.populateLocalContacts(searchStr));
      showList(searchStr);

      ClientCommonApplication application = ClientCommonApplication.getInstance();
      // The XSI cache setting is passed as the last argument of the directory search.
      boolean sipSimple = application.getUCConfiguration().isXsiCacheEnabled();
      // A true return shows the progress bar, which onSearchCompleted later hides. A false return
      // hides it at once.
      if (directoryContactsManager.handleDirectorySearch(searchStr, this,
          application.createXsiRequestManager(), false, sipSimple)) {
        showProgressBar();
      } else {
        hideProgressBar();
      }
    }
  }

  /**
   * Show progress bar.
   */
  private void showProgressBar() {
    if (isParentActivityAlive()) {
      // runOnUiThread runs the change at once on the UI thread and posts it from any other thread.
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          progressBarWidget.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  /**
   * Hide progress bar.
   */
  private void hideProgressBar() {
    if (isParentActivityAlive()) {
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          progressBarWidget.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Used before every activity access, because searches and callbacks can outlive the fragment's
   * attachment.
   */
  private boolean isParentActivityAlive() {
    return getActivity() != null && !getActivity().isFinishing();
  }
  /**
   * Hide keyboard.
   */
  private void hideKeyboard() {
    if (isParentActivityAlive()) {
      ContextUtils.hideSoftInput(getActivity(), searchBox);
    }
  }

  /* (non-Javadoc)
   * @see com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener#onSearchCompleted(java.util.ArrayList, java.lang.String)
   */
  @Override
  public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, final String searchString) {
    // The result may arrive on another thread, so the view change and the data change are both
    // posted to the UI thread.
    if (isParentActivityAlive()) {
      getActivity().runOnUiThread(new Runnable() {
        public void run() {

          progressBarWidget.setVisibility(View.GONE);
          // A stale result is dropped. Example: results for "bo" that arrive after the box reads
          // "bob" are ignored, and only the progress bar is hidden. The comparison ignores case.
          if (searchString.equalsIgnoreCase(searchBox.getText().toString().trim())) {
            // A null result leaves only the local matches, since search already cleared the
            // enterprise contacts.
            if (searchResult != null) {
              directoryData.setEnterpriseContacts(searchResult);
            }
            showList(searchString);
          }
        }
      });
    }
  }

  /* (non-Javadoc)
   * @see com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener#onSearchFailed(com.belrito.android.xsilibrary.exception.XsiException)
   */
  @Override
  public void onSearchFailed(XsiException e) {
    if (isParentActivityAlive()) {
      XsiErrorToastUtil.showToast(getActivity(), e);
    }
  }

  /* (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // The item comes from the clicked AdapterView rather than the adapter field.
    Object object = adapterView.getItemAtPosition(position);

    // The keyboard is hidden before the activity is notified or the toast is shown.
    hideKeyboard();

    // Items that are not ContactInfo are ignored.
    if (object instanceof ContactInfo) {
      ContactInfo info = (ContactInfo) object;
      // Only the contact's default number is used, and no chooser dialog is offered.
      String sipUri = info.getDefaultNumber();
      if (!TextUtils.isEmpty(sipUri)) {
        ((ContactChooserListener) getActivity()).onContactNumberChosen(sipUri);
      } else {
        BackgroundToast.show(getActivity(), getString(R.string.no_number));
      }
    }

  }

  /**
   * The tab callbacks do nothing. The list changes only through searches.
   */
  @Override
  public void onTabSelected() {}

  @Override
  public void onTabUnselected() {}

  @Override
  public void onClear() {}

  @Override
  public void onRefresh() {}

  @Override
  public void onChangeViewOrientation(final int orientation) {}

}
