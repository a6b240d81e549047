/*
 * Runs a document explorer with four panels: browsing storage locations and folders, a grid of
 * recently opened documents, a create-new and templates grid, and a paged preview of one document.
 * Startup runs from onCreate through initConfig and checkStoragePermission into initViews, which
 * builds the views, listeners and the refreshTask runnable. Folder browsing shares state between
 * the breadcrumb buttons, item clicks and refreshTask: currentFolder, folderStack and
 * visibleFiles. refreshTask is posted on the handler and lists the top-level locations or
 * enumerates the current folder, sorting by sortOrder and filtering by the search text. Documents
 * reach the editor through openSession, openPath or openFileState, each starting AppNUIActivity
 * with request code 1. The recent grid is rebuilt from SOFileDatabase, and stale entries are
 * pruned as it loads.
 */
package com.artifex.sonui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.app.resource.Res;
import com.artifex.solib.ConfigOptions;
import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.BaseActivity;
import com.artifex.sonui.editor.PrintHelperPdf;
import com.artifex.sonui.editor.SODocSession;
import com.artifex.sonui.editor.SOEditText;
import com.artifex.sonui.editor.SOEditTextOnEditorActionListener;
import com.artifex.sonui.editor.SOFileDatabase;
import com.artifex.sonui.editor.SOFileState;
import com.artifex.sonui.editor.SOTextView;
import com.artifex.sonui.editor.SlideShowActivity;
import com.artifex.sonui.editor.ToolbarButton;
import com.artifex.sonui.editor.Utilities;
import com.artifex.sonui.tracking.ActivityTracker;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on BaseActivity for setPermissionResultHandler and getCurrentActivity, which the
 * permission flow and the preview error dialog use.
 */
public class ExplorerActivity extends BaseActivity {

	/**
	 * renameFile calls this once the rename transfer reports back, whatever the result, passing
	 * the same AppFile whose name may have been updated.
	 */
	public interface RenameCallback {
		void onRenamed(AppFile file);
	}

	/**
	 * Shows either the top-level locations or the current folder's entries, both supplied through
	 * fileAdapter.
	 */
	private ExplorerListView fileListView;
	/**
	 * Filled by initSampleItems with six blank documents at indexes 0 to 5, so the array size must
	 * match the highest index used there.
	 */
	public static final GridItem[] createNewItems = new GridItem[6];
	/**
	 * Twelve template entries, indexes 0 to 11, also filled by initSampleItems before the
	 * templates grid adapter is built from this array.
	 */
	public static final GridItem[] templateItems = new GridItem[12];

	/**
	 * reloadRecent replaces the adapter on this grid wholesale rather than updating it in place.
	 */
	private SOFileGrid recentGrid;
	private GridItemAdapter recentAdapter;

	/**
	 * Holds only 1 (storage), 2 (recent) or 3 (create new); showSection(4) never stores 4 here, so
	 * leaving the preview returns to the panel that was showing before it.
	 */
	private int currentSection;
	/**
	 * Horizontal RecyclerView whose adapter is replaced by a new PreviewAdapter on each
	 * showPreview; many methods cast getAdapter() to PreviewAdapter, so it must not hold any other
	 * adapter type.
	 */
	private RecyclerView previewPager;
	private SOTextView noDocsText;

	private SOTextView noRecentText;

	private SOEditText searchInput;

	private SortOrderMenu sortMenu;
	private	ConfigOptions		configOptions;

	/**
	 * Updated by the preview's PageListener while the preview session has not been handed to the
	 * editor.
	 */
	SOTextView pageCounter;

	/**
	 * Rebuilt by buildToolbarList; sizeToolbarButtons gives every button in it the width of the
	 * widest one.
	 */
	private ArrayList<ToolbarButton> toolbarButtons;

	private ToolbarButton copyButton;
	private ToolbarButton deleteButton;
	private ToolbarButton printButton;
	private ToolbarButton renameButton;
	private ToolbarButton shareButton;
	private ToolbarButton presentButton;

	// compares two files according to the current sort order
	private int compareFiles(AppFile file1, AppFile file2) {
		int comp = 0;
		long v1;
		long v2;
		switch (sortOrder) {
		default:
		case 1:	// name, ascending
			comp = file1.getName().compareToIgnoreCase(file2.getName());
			break;
		case 2:	// name, descending
			comp = file2.getName().compareToIgnoreCase(file1.getName());
			break;
		case 3:	// modified time, ascending
			v1 = file1.getModifiedTime();
			v2 = file2.getModifiedTime();
			if (v1 > v2)
				comp = 1;
			else if (v1 < v2)
				comp = -1;
			break;
		case 4:	// modified time, descending
			v1 = file1.getModifiedTime();
			v2 = file2.getModifiedTime();
			if (v1 > v2)
				comp = -1;
			else if (v1 < v2)
				comp = 1;
			break;
		case 7:	// size, ascending
			v1 = file1.getSize();
			v2 = file2.getSize();
			if (v1 > v2)
				comp = 1;
			else if (v1 < v2)
				comp = -1;
			break;
		case 8:	// size, descending
			v1 = file1.getSize();
			v2 = file2.getSize();
			if (v1 > v2)
				comp = -1;
			else if (v1 < v2)
				comp = 1;
			break;
		case 5:	// type, ascending
			{
				// Directories get the key "000", which compares below any extension beginning with
				// a letter, so in ascending type order folders come before documents.
				String s1 = file1.isDirectory() ? "000" : FileUtils.getExtension(file1.getName());
				String s2 = file2.isDirectory() ? "000" : FileUtils.getExtension(file2.getName());
				comp = s1.compareToIgnoreCase(s2);
			}
			break;
		case 6:	// type, descending
			{
				String s1 = file1.isDirectory() ? "000" : FileUtils.getExtension(file1.getName());
				String s2 = file2.isDirectory() ? "000" : FileUtils.getExtension(file2.getName());
				comp = s2.compareToIgnoreCase(s1);
			}
			break;
		}
		return comp;
	}

	/**
	 * Turns a user search pattern into a regex for String.matches, which must match the whole
	 * name. Only '*' acts as a wildcard; every other character is matched literally.
	 */
	public static String wildcardToRegex(String wildcard){
		// we need to always match start to end!
		boolean hasWildcard = wildcard.contains("*");
		StringBuilder s = new StringBuilder();
		for (int i = 0, is = wildcard.length(); i < is; i++) {
			char c = wildcard.charAt(i);
			switch(c) {
				case '*':
					s.append(".*");
					break;
				case '\\':
					s.append("\\\\");
					break;
				default:
					// These characters would otherwise have regex meaning, so each gets a
					// backslash; '?' is in the set, so it matches a literal question mark rather
					// than any one character.
					if ("?.+[{}()^$|/".indexOf(c) >= 0 ) {
						s.append('\\');
					}
					s.append(c);
					break;
			}
		}
		String regex = s.toString();
		// Without a '*' the pattern becomes a substring match: "rep" becomes ".*rep.*" and matches
		// "report.docx". With a '*' the pattern must cover the whole name: "a*.pdf" becomes
		// "a.*\.pdf", which matches "a1.pdf" but not "ba1.pdf".
		if (!hasWildcard){
			regex = ".*" + regex + ".*";
		}
		return regex;
	}

	/**
	 * Same codes as compareFiles; starts at 1, name ascending, and the sort menu listener sets it.
	 */
	private int sortOrder = 1;

	/**
	 * Folders from a top-level location down to currentFolder, one breadcrumb button per entry;
	 * item clicks push onto it, breadcrumb clicks trim it, and refreshTask clears it at the root.
	 */
	List<AppFile> folderStack = new ArrayList<AppFile>();

	/**
	 * Index 0 is always the storage root button (its tag is null); the back key and the storage
	 * icon click the second-to-last button to go up one level.
	 */
	private ArrayList<Button> breadcrumbButtons = new ArrayList<Button>();

	/**
	 * Set as soon as initViews starts; until then refreshOnResume skips showing sections and
	 * refreshing the list.
	 */
	private boolean initialized = false;

	/**
	 * Static, so all instances of this activity share it; null means the top-level location list
	 * is shown instead of a folder. initViews resets it to null.
	 */
	private static AppFile currentFolder;
	/**
	 * True while an enumerateDir call is waiting for its callback; any refreshTask run in the
	 * meantime returns at once and is not queued again.
	 */
	private boolean enumerating = false;
	/**
	 * Set once the preview toolbar buttons have been found, so applyScreenLayout can hide or show
	 * their text only after that.
	 */
	private boolean toolbarReady = false;

	private int toolbarWidth = 0;
	/**
	 * The accessible entries of the current folder, already sorted; refreshFileList applies the
	 * search filter on top of this list without changing it.
	 */
	ArrayList<AppFile> visibleFiles = new ArrayList<AppFile>();

	/**
	 * The folder of the last successful enumeration, used to keep the scroll position when the
	 * same folder is listed again.
	 */
	private AppFile lastFolder = null;

	/**
	 * When true, buildLocations lists the app's private files directory as a location if it holds
	 * at least one supported document.
	 */
	protected boolean showPrivateFiles = true;
	/**
	 * Set while a list click is being handled, so taps that arrive before the asynchronous result
	 * are ignored.
	 */
	private boolean busy = false;
	private FileListAdapter fileAdapter;

	private AppFile previewFile = null;
	/**
	 * Becomes true once the preview's session is handed to the editor; refreshOnResume then
	 * re-shows the previous panel and clears it, and the page counter stops updating.
	 */
	private boolean previewSessionOpened = false;

	/**
	 * Every use of sessionCloser and sessionHook in this class is guarded by a null check.
	 */
	private SessionCloser sessionCloser;
	private SessionHook sessionHook;
	/**
	 * Created lazily by addSearchWatcher; onPause detaches it and refreshOnResume attaches it
	 * again.
	 */
	private TextWatcher searchWatcher = null;


	// called from onResume()
	protected void refreshOnResume() {

		addSearchWatcher();

		if (sessionCloser != null)
			sessionCloser.pause();

		buildToolbarList();

		// currentSection is 0 until initViews shows section 1, so this reload only happens once
		// the recent grid exists.
		if (currentSection == 2) {
			reloadRecent();
		}

		// Coming back from an editor opened from the preview, the preview panel is replaced by the
		// previous section; otherwise only the storage list is refreshed.
		if (initialized) {
			if (previewSessionOpened) {
				showSection(currentSection,true);
				previewSessionOpened = false;
			} else {
				if (currentSection == 1) {
					refreshAsync();
				}
			}
		}
	}


	/**
	 * Switches the create panel between its create-new sub-panel (1) and its templates sub-panel
	 * (2).
	 */
	public void onClickCreateHeader(View v) {
		showCreatePanel(1);
	}

	public void onClickTemplatesHeader(View v) {
		showCreatePanel(2);
	}

	public void onClickStorage(View v) {
		closeMenuPanel();
		showSection(1);
		refreshAsync();
	}

	public void onClickRecent(View v) {
		closeMenuPanel();
		reloadRecent();
		showSection(2);
	}

	public void onClickCreateNew(View v) {
		closeMenuPanel();
		showSection(3);
	}

	/**
	 * Extracts the named asset to a file and opens it in the editor at page 1.
	 */
	public void onClickUserGuide(View v) {
		openSampleDocument(getString(Res.getIntstring("USER_GUIDE")));
	}

	public void onClickGettingStarted(View v) {
		openSampleDocument(getString(R.string.FIRST_SAMPLE_DOCUMENT));
	}

	public void onClickRestorePurchase(View v) {
	}

	public void onClickSubscribeMonth(View v) {
	}

	public void onClickSubscribeYear(View v) {
	}

	public void onClickBuyPro(View v) {
	}

	/**
	 * Hands the preview's open session to SlideShowActivity through a static setter and starts it
	 * with request code 1.
	 */
	public void onPreviewSlideshow(View v) {
		Activity me = ExplorerActivity.this;
		Utilities.hideKeyboard(me);
		SlideShowActivity.setSession(((PreviewAdapter)previewPager.getAdapter()).getSession());
		Intent intent = new Intent(me, SlideShowActivity.class);
		intent.putExtra("SESSION", true);
		startActivityForResult(intent, 1);
	}

	/**
	 * Returns silently when neither normal nor secure printing is enabled, and throws if no
	 * data-leak handlers are registered. The preview file's database state is passed to Utilities
	 * before printing starts, and any exception is reported in an error dialog.
	 */
	public void onPreviewPrint(View v) {
		if (!configOptions.isPrintingEnabled() && !configOptions.isSecurePrintingEnabled())
			return;

		final DataLeakHandlers dataLeakHandlers = (DataLeakHandlers) Utilities.getDataLeakHandlers();
		if (dataLeakHandlers == null )
			throw new UnsupportedOperationException();
		try{
			SOFileState s = SOFileDatabase.getDatabase().getValue(previewFile.getPath());
			Utilities.setFileStateForPrint(SOFileState.toString(s));
			dataLeakHandlers.initDataLeakHandlers(this);
			dataLeakHandlers.printHandler(((PreviewAdapter)previewPager.getAdapter()).getPrintable());
		}catch (Exception e){
			Utilities.showMessage(this, getString(Res.getIntstring("sodk_editor_error")), e.getMessage());
			return;
		}

	}

	public void onPreviewRename(View v) {
		showRenameDialog(previewFile, true);
	}

	public void onPreviewCopy(View v) {
		copyToChosenPath(previewFile);
	}

	/**
	 * Passes false, so the file is shared directly, without the copyFromRemote step that the
	 * list's share control goes through.
	 */
	public void onPreviewShare(View v) {
		if (!configOptions.isShareEnabled())
			return;
		shareFile(previewFile, false);
	}

	/**
	 * Asks for confirmation first. On yes it closes and aborts the preview session so the document
	 * is no longer held open, then deletes the file and, whatever the result, refreshes the list
	 * and leaves the preview.
	 */
	public void onPreviewDelete(View v) {
		String docName = previewFile.getName();
		String message = String.format(getString(Res.getIntstring("sodk_editor_do_you_really_want_to_delete")), docName);
		int title = Res.getIntstring("sodk_editor_delete");
		final Activity me = ExplorerActivity.this;
		Utilities.yesNoMessage(this, getString(title), message, getString(title), getString(Res.getIntstring("sodk_editor_cancel")), new Runnable() {
			@Override
			public void run() {
				// close preview session if open
				((PreviewAdapter) previewPager.getAdapter()).closeSession();
				SODocSession previewSession = ((PreviewAdapter)(previewPager.getAdapter())).getSession();
				if(previewSession != null)
					previewSession.abort();
				previewFile.deleteFile(me, new AppFile.AppFileListener() {
					@Override
					public void onResult(AppFile.TransferResult result) {
						refreshAsync();
						showSection(currentSection);
					}
				});
			}
		}, null);
	}


	/**
	 * Empty search text matches everything. Otherwise the lowercased name must match the
	 * lowercased pattern: "Report.DOCX" against "*.docx" becomes "report.docx" against ".*\.docx",
	 * which matches.
	 */
	private boolean matchesSearch(AppFile f)
	{
		String searchText = searchText();
		if (searchText.isEmpty())
			return true;
		else
			return (f.getName().toLowerCase().matches(wildcardToRegex(searchText().toLowerCase())));
	}

	/**
	 * Also called with a null view by the preview's error listener; it closes the session, resets
	 * the pages and returns to currentSection.
	 */
	public void onClickPreviewGoBack(View v) {
		// close preview session
		PreviewAdapter ad = (PreviewAdapter)previewPager.getAdapter();
		ad.closeSession();
		ad.resetPages();
		showSection(currentSection);
	}

	private void showSection(int section) {
		showSection(section, true);
	}

	// shows one of the storage (1), recent (2), create new (3) or preview (4) panels
	private void showSection(int section, boolean refresh) {
		Utilities.hideKeyboard(this);
		// The sort menu is hidden here for every section and shown again only for storage.
		sortMenu.setVisibility(View.INVISIBLE);

		int gettingStartedID = Res.getIntid("gettingStarted");
		int createNewID = Res.getIntid("create_new");
		int recentID = Res.getIntid("recent");
		int storageID = Res.getIntid("storage");
		int buyProPanelID = Res.getIntid("buy_pro_panel");
		int createNewPanelID = Res.getIntid("create_new_panel");
		int recentPanelID = Res.getIntid("recent_panel");
		int previewPanelID = Res.getIntid("preview_panel");
		int storagePanelID = Res.getIntid("storage_panel");

		if (section == 1) {
			// Every time storage is shown, the sort menu's selection goes back to its first entry.
			sortMenu.select(0);
			sortMenu.setVisibility(View.VISIBLE);
			findViewById(storageID).setSelected(true);
			findViewById(recentID).setSelected(false);
			findViewById(createNewID).setSelected(false);
			findViewById(storagePanelID).setVisibility(View.VISIBLE);
			findViewById(previewPanelID).setVisibility(View.GONE);
			findViewById(recentPanelID).setVisibility(View.GONE);
			findViewById(createNewPanelID).setVisibility(View.GONE);
			findViewById(buyProPanelID).setVisibility(View.GONE);
			findViewById(gettingStartedID).setVisibility(View.VISIBLE);
			currentSection = section;
			// With refresh true, the list is re-enumerated; recent (2) always reloads its grid.
			if (refresh)
				refreshAsync();
		} else if (section == 2) {
			findViewById(storageID).setSelected(false);
			findViewById(recentID).setSelected(true);
			findViewById(createNewID).setSelected(false);
			findViewById(storagePanelID).setVisibility(View.GONE);
			findViewById(previewPanelID).setVisibility(View.GONE);
			findViewById(recentPanelID).setVisibility(View.VISIBLE);
			findViewById(createNewPanelID).setVisibility(View.GONE);
			findViewById(buyProPanelID).setVisibility(View.GONE);
			findViewById(gettingStartedID).setVisibility(View.VISIBLE);
			currentSection = section;
			reloadRecent();
		} else if (section == 3) {
			findViewById(storageID).setSelected(false);
			findViewById(recentID).setSelected(false);
			findViewById(createNewID).setSelected(true);
			findViewById(storagePanelID).setVisibility(View.GONE);
			findViewById(previewPanelID).setVisibility(View.GONE);
			findViewById(recentPanelID).setVisibility(View.GONE);
			findViewById(createNewPanelID).setVisibility(View.VISIBLE);
			findViewById(buyProPanelID).setVisibility(View.GONE);
			findViewById(gettingStartedID).setVisibility(View.VISIBLE);
			currentSection = section;
		} else if (section == 4) {
			findViewById(storagePanelID).setVisibility(View.GONE);
			findViewById(previewPanelID).setVisibility(View.VISIBLE);
			findViewById(recentPanelID).setVisibility(View.GONE);
			findViewById(createNewPanelID).setVisibility(View.GONE);
			findViewById(buyProPanelID).setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the preview panel's icon, names, size and last-viewed time from the AppFile, then
	 * installs a new PreviewAdapter on the pager and opens the document in it. The present and
	 * print buttons and the pager size are set only if the adapter reports ready right after open.
	 */
	private void showPreview(final AppFile f) {
		Utilities.hideKeyboard(this);

		// set when the preview session is handed to the editor
		previewSessionOpened = false;

		showSection(4);
		previewFile = f;

		// get the color
		int color = f.getTintColor(getBaseContext());
		int iconResource = f.getIconRes();

		// setup the image
		ImageView iv = (ImageView)findViewById(Res.getIntid("preview_icon"));
		iv.setImageResource(iconResource);

		// setup the icons
		iv = (ImageView)findViewById(Res.getIntid("preview_file_size_icon"));
		iv.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(Res.getIntid("preview_last_viewed_icon"));
		iv.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

		// setup the name and path
		SOTextView tv = (SOTextView)findViewById(Res.getIntid("preview_long_name"));
		String path = f.getDisplayPath();
		File docs = FileUtils.getDocumentsDirectory(this);
		String documentsDirectory = docs.getAbsolutePath();
		// Paths inside the documents directory are shown with its label in place of the prefix, so
		// "<documents dir>/a.docx" is shown as "<My Documents label>/a.docx"; the private files
		// directory is handled the same way below.
		if (path.startsWith(documentsDirectory)) {
			path = path.substring(documentsDirectory.length());
			path = getString(Res.getIntstring("sodk_editor_my_documents")) + path;
		}
		File filesDir = getFilesDir();
		String filesDirectory = filesDir.getAbsolutePath();
		if (path.startsWith(filesDirectory)) {
			path = path.substring(filesDirectory.length());
			path = getString(Res.getIntstring("sodk_editor_my_documents2")) + path;
		}
		tv.setText(path);
		int textColor = Res.getIntcolor("sodk_explorer_preview_text_color");
		tv.setTextColor(ContextCompat.getColor(getBaseContext(), textColor));

		tv = (SOTextView)findViewById(Res.getIntid("preview_short_name"));
		tv.setText(f.getName());
		tv.setTextColor(ContextCompat.getColor(getBaseContext(), textColor));

		// setup the size
		long bytes = f.getSize();
		// Sizes use 1000 bytes per KB, so 2500 bytes is shown as "2.5 KB"; String.format uses the
		// default locale, so the decimal separator can differ.
		float fkb = (float)bytes / (float)1000.0;
		String kb = String.format("%.1f KB", fkb);
		tv = (SOTextView)findViewById(Res.getIntid("preview_file_size_string"));
		tv.setText(kb);

		// setup the last viewed
		long last = f.getModifiedTime();
		// The database's last-access time, when there is an entry for this path, takes the place
		// of the file's modification time.
		SOFileState s = SOFileDatabase.getDatabase().getValue(f.getPath());
		if (s != null)
			last = s.getLastAccess();

		// format as day/month/year hours:minutes
		SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy HH:mm");
		String dateString = sdf.format(new Date(last));
		tv = (SOTextView)findViewById(Res.getIntid("preview_last_viewed_string"));
		tv.setText(dateString);

		// Enabled again for each new preview, because onLoadError disables it after a failed load.
		printButton.setEnabled(true);
		// Opening the document from the preview closes the adapter's session, flags the hand-off
		// and passes the session to the editor at the chosen page.
		previewPager.setAdapter(new PreviewAdapter(previewPager, new PreviewAdapter.SessionOpenListener() {
			@Override
			public void onSessionOpened(SODocSession session, int page) {
				((PreviewAdapter)previewPager.getAdapter()).closeSession();
				previewSessionOpened = true;
				openSession(session, page, previewFile);
			}
		}, new PreviewAdapter.PageListener() {
			@Override
			public void onPageChanged(int thisPage, int renderPage, int pageCount) {
				if (!previewSessionOpened) {
					// On the last render pass the counter jumps to the final page: thisPage 3,
					// renderPage 10 and pageCount 10 show page 10 of 10.
					if (renderPage == pageCount)
						thisPage = renderPage;
					String pageXofY = String.format(getString(Res.getIntstring("sodk_editor_page_d_of_d")), thisPage, pageCount);
					pageCounter.setText(pageXofY);
				}
			}
		},new PreviewAdapter.ErrorListener() {
			@Override
			public void onBackRequested() {
				onClickPreviewGoBack(null);
			}
			@Override
			public void onLoadError(int error, int position) {
				// A load failure disables printing and shows the error; once the message is
				// dismissed, the panel returns to the previous section.
				printButton.setEnabled(false);
				Activity activity = BaseActivity.getCurrentActivity();
				String title = activity.getString(Res.getIntstring("sodk_editor_unable_to_load_document_title"));
				String message = Utilities.getOpenErrorDescription(activity, error);
				Utilities.showMessageAndWait(BaseActivity.getCurrentActivity(), title, message, new Runnable() {
					@Override
					public void run() {
						onClickPreviewGoBack(null);
					}
				});
			}
		}));

		// Each scroll asks whichever PreviewAdapter is currently installed to prefetch pages.
		previewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				PreviewAdapter pa = (PreviewAdapter)previewPager.getAdapter();
				pa.prefetchPages();
			}
		});
		PreviewAdapter pa = (PreviewAdapter)previewPager.getAdapter();
		pa.open(this, f.getPath());

		// If the adapter is not ready straight after open, the present and print buttons and the
		// pager size are left as they were.
		if (!pa.isReady()) {
			return;
		}

		// if we have a PPT file, show the present button
		String ext = FileUtils.getExtension(f.getPath());
		// The present button appears only for ppt and pptx files; the extension test ignores case.
		if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx"))
			presentButton.setVisibility(View.VISIBLE);
		else
			presentButton.setVisibility(View.GONE);

		// Hide the print button if printing isn't allowed.
		SODocSession session = ((PreviewAdapter)previewPager.getAdapter()).getSession();
		// Print appears only if the document itself allows printing and the configuration enables
		// normal or secure printing.
		if (session.getDoc().canPrint() && (configOptions.isPrintingEnabled() || configOptions.isSecurePrintingEnabled())) {
			printButton.setVisibility(View.VISIBLE);
		} else {
			printButton.setVisibility(View.GONE);
		}

		updatePreviewSize();
	}

	private void openSampleDocument(String resource) {
		String path = FileUtils.extractAsset(getBaseContext(), resource);
		if (path != null) {
			openPath(path, 1);
		} else {
			Utilities.showMessage(this, "", getString(Res.getIntstring("sodk_editor_error_opening")) + resource);
		}
	}

	/**
	 * The session goes through AppNUIActivity's static setter, not the intent. FOREIGN_DATA
	 * carries the AppFile's string form, the same form renameFile stores and loadRecentItems
	 * parses back with fromForeignData.
	 */
	private void openSession(SODocSession session, int page, AppFile foreignFile) {

		Activity me = ExplorerActivity.this;

		Utilities.hideKeyboard(me);
		Intent intent = new Intent(me, AppNUIActivity.class);
		intent.putExtra("SESSION", true);
		AppNUIActivity.setSession(session);
		intent.putExtra("STARTED_FROM_EXPLORER", true);
		intent.putExtra("START_PAGE", page);
		intent.putExtra("FOREIGN_DATA", foreignFile.toString());
		if (sessionCloser != null)
			sessionCloser.pause();
		startActivityForResult(intent, 1);
	}

	/**
	 * Template assets are extracted to a file path and opened like any other document; if
	 * extraction returns null, an error naming the asset is shown.
	 */
	private void openTemplate(GridItem gi) {
		String path = FileUtils.extractAsset(getBaseContext(), gi.fileName);
		if (path != null) {
			openPath(path, 1);
		} else {
			Utilities.showMessage(this, "", getString(Res.getIntstring("sodk_editor_error_opening")) + gi.fileName);
		}
	}

	/**
	 * Opens only if the state is a template or its user path still exists; otherwise it does
	 * nothing. The whole state is passed serialized in the STATE extra.
	 */
	private void openFileState(SOFileState fs, int startingPage) {
		if (fs.isTemplate() || FileUtils.fileExists(fs.getUserPath())) {
			Utilities.hideKeyboard(this);
			Intent intent = new Intent(this, AppNUIActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("STARTED_FROM_EXPLORER", true);
			intent.putExtra("START_PAGE", startingPage);
			intent.putExtra("STATE", SOFileState.toString(fs));
			if (sessionCloser != null)
				sessionCloser.pause();
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Opens a local path in the editor through a file Uri with ACTION_VIEW; sessionCloser is
	 * paused before the editor starts.
	 */
	private void openPath(String path, int startingPage) {
		Utilities.hideKeyboard(this);
		File f = new File(path);
		Uri uri = Uri.fromFile(f);

		// launch full document activity
		Intent intent = new Intent(this, AppNUIActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("STARTED_FROM_EXPLORER", true);
		intent.putExtra("START_PAGE", startingPage);

		if (sessionCloser != null)
			sessionCloser.pause();

		startActivityForResult(intent, 1);
	}

	/**
	 * 1 selects the create-new sub-panel and 2 the templates sub-panel; any other value leaves
	 * both as they are.
	 */
	private void showCreatePanel(int which) {
		int newID = Res.getIntid("create_new_sub_panel");
		int newHeaderID = Res.getIntid("create_new_header");
		int tempID = Res.getIntid("templates_sub_panel");
		int tempHeaderID = Res.getIntid("templates_header");

		if (which == 1) {
			findViewById(newHeaderID).setSelected(true);
			findViewById(newID).setVisibility(View.VISIBLE);
			findViewById(tempHeaderID).setSelected(false);
			findViewById(tempID).setVisibility(View.GONE);
		} else if (which == 2) {
			findViewById(newHeaderID).setSelected(false);
			findViewById(newID).setVisibility(View.GONE);
			findViewById(tempHeaderID).setSelected(true);
			findViewById(tempID).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A cloud copy first downloads the source into a local copy, then points the destination's
	 * local copy at it and uploads it. Both are duplicates, so the caller's AppFile objects
	 * are not changed.
	 */
	private void copyFile(AppFile from, AppFile to) {
		if (from.isCloud() || to.isCloud()) {
			// a remote file
			final AppFile finalFrom = from.duplicate(), finalTo = to.duplicate();
			final Activity me = ExplorerActivity.this;
			finalFrom.copyFromRemote(me, new AppFile.AppFileListener() {
				@Override
				public void onResult(AppFile.TransferResult result) {
					// The upload reads the local file that copyFromRemote left in
					// finalFrom.localFilePath.
					finalTo.localFilePath = finalFrom.localFilePath;
					finalTo.copyToRemote(me, new AppFile.AppFileListener() {
						@Override
						public void onResult(AppFile.TransferResult result) {
							refreshAsync();
						}
					});
				}
			});
		} else {
			// Local-to-local copies run on the calling thread, and the list refreshes as soon as
			// the copy returns.
			File fromFile = from.getFile();
			File toFile = to.getFile();
			FileUtils.copyLocalFile(fromFile, toFile, true);
			refreshAsync();
		}
	}

	// make sure the file is local and then use the platform's share mechanism
	private void shareFile(AppFile file, boolean local) {
		// With local false the file is assumed to be on the device already and goes straight to
		// the share chooser.
		if (!local) {
			shareExternally(file);
		} else {
			final Activity me = ExplorerActivity.this;
			file.copyFromRemote(me, new AppFile.AppFileListener() {
				@Override
				public void onResult(AppFile.TransferResult result) {
					if (result == AppFile.TransferResult.Success) {
						shareExternally(file);
					} else {
						// A cancelled download shows nothing; any other failure shows the share
						// error.
						if (result != AppFile.TransferResult.Cancel) {
							Utilities.showMessage(me,
									me.getString(Res.getIntstring("sodk_editor_share_error_title")),
									me.getString(Res.getIntstring("sodk_editor_share_error_body")));
						}
					}
				}
			});
		}
	}



	/**
	 * Renames the file and, when that succeeds, moves its recent-files record to the new path. The
	 * old database entry is deleted and the thumbnail is copied to a new unique path, so the renamed
	 * state does not share a thumbnail file with the old one. The callback runs whatever the
	 * transfer result was.
	 */
	private void renameFile(final AppFile file, final String newName, final RenameCallback rcb) {

		final SOFileDatabase db = SOFileDatabase.getDatabase();
		final String oldPath = file.path;
		// The old state is looked up before the rename, because the database is keyed by path and
		// the path changes.
		final SOFileState oldState = db.getValue(oldPath);

		file.rename(newName, this, new AppFile.AppFileListener() {
			@Override
			public void onResult(AppFile.TransferResult result) {

				// update recents
				if (oldState != null && result == AppFile.TransferResult.Success) {
					String oldThumb = oldState.getThumbnail();
					// The old key is removed before the state is saved under the new path, so only
					// one entry for the file remains.
					db.deleteEntry(oldPath);

					// file.path is read after this assignment to build the new database key and
					// the user and opened paths.
					file.name = newName; // update name
					oldState.setUserPath(file.path);
					oldState.setOpenedPath(file.path);
					String newThumb = SOFileDatabase.uniqueThumbFilePath();
					FileUtils.copyFile(oldThumb, newThumb);
					oldState.setThumbnail(newThumb);

					// Storing the renamed file's string form lets the recent grid rebuild the
					// renamed AppFile through fromForeignData.
					String s = file.toString();
					oldState.setForeignData(s);
					db.setValue(file.path, oldState);
				}

				rcb.onRenamed(file);
			}
		});
	}

	/**
	 * Shows only the name without its extension for editing and puts the extension back on
	 * confirm: "report.final.docx" is edited as "report.final", and entering "summary" renames it
	 * to "summary.docx". An invalid name shows a message and then reopens this dialog with the
	 * same arguments.
	 */
	private void showRenameDialog(final AppFile file, final boolean switchPanel) {

		// get the name without the extension
		String filename = file.getName();
		String extension = FileUtils.getExtension(filename);
		String nameOnly = filename;
		if (extension != null && !extension.isEmpty())
			nameOnly = filename.substring(0, filename.length() - extension.length() - 1);

		final SOEditText input = new SOEditText(this); // Set an EditText view to get user input
		input.setText(nameOnly);
		input.setSelection(nameOnly.length());
		input.setSingleLine();
		String message = String.format(getString(Res.getIntstring("sodk_editor_enter_a_new_name")), nameOnly);

		AlertDialog.Builder builder = new AlertDialog.Builder(this, Res.getIntstyle("sodk_dialog_style"));
		int renameResID = Res.getIntstring("sodk_editor_rename");

		final Activity me = ExplorerActivity.this;

		builder.setTitle(getString(renameResID))
				.setMessage(message)
				.setView(input)
				.setPositiveButton(renameResID, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String value = input.getText().toString();
						if (Utilities.isValidFilename(value)) {
							if (extension != null && !extension.isEmpty()) {
								value = value + "." + extension;
							}
							Utilities.hideKeyboard(me,input);
							renameFile(file,  value, new RenameCallback() {
								@Override
								public void onRenamed(AppFile file) {
									refreshAsync();
									if (switchPanel && (file != null)) {
										showPreview(file);
									}
								}
							});
						} else {
							Utilities.showMessageAndWait(me, "", getString(Res.getIntstring("sodk_editor_invalid_file_name")), new Runnable() {
								@Override
								public void run() {
									showRenameDialog(file, switchPanel);
								}
							});
						}
					}
				})
				.setNegativeButton(getString(Res.getIntstring("sodk_editor_cancel")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User canceled
						Utilities.hideKeyboard(me, input);
					}
				})
				.show();
	}

	// puts each word of the button's label on its own line
	private void wrapButtonText(ToolbarButton button) {
		String text = button.getText().toString();
		String newText = new String();
		boolean lastWasSpace = false;

		for(int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);

			if (Character.isWhitespace(c))
			{
				if (!lastWasSpace)
					newText = newText + "\n";
				lastWasSpace = true;
			}
			else
			{
				newText = newText + c;
				lastWasSpace = false;
			}
		}

		button.setText(newText);
	}

	/**
	 * Runs once storage permission is granted and builds the whole UI. The order matters: the
	 * database is initialised before the recent grid loads, the sample arrays are filled before
	 * their adapters are built, and handler and refreshTask are created before the final
	 * refreshAsync.
	 */
	private void initViews() {
		initialized = true;
		setContentView(Res.getIntlayout("sodk_explorer"));

		// by default, make sure the local storage exists
		File f = FileUtils.getDocumentsDirectory(this);
		if (!f.exists())
			f.mkdir();

		pageCounter = (SOTextView)findViewById(Res.getIntid("preview_page_counter"));

		copyButton = (ToolbarButton) findViewById(Res.getIntid("preview_copy_button"));
		deleteButton = (ToolbarButton)findViewById(Res.getIntid("preview_delete_button"));
		printButton = (ToolbarButton)findViewById(Res.getIntid("preview_print_button"));
		renameButton = (ToolbarButton)findViewById(Res.getIntid("preview_rename_button"));
		shareButton = (ToolbarButton)findViewById(Res.getIntid("preview_share_button"));
		presentButton = (ToolbarButton)findViewById(Res.getIntid("preview_present_button"));
		// Set only after every preview button has been looked up, because applyScreenLayout calls
		// hideText/showText on all of them when this is true.
		toolbarReady = true;
		wrapButtonText(copyButton);
		wrapButtonText(deleteButton);
		wrapButtonText(printButton);
		wrapButtonText(renameButton);
		wrapButtonText(shareButton);
		wrapButtonText(presentButton);

		if (sessionCloser != null) {
			sessionCloser.pause();
		}

		// Rebuilt here now that the buttons exist; refreshOnResume rebuilds it again on every
		// resume.
		buildToolbarList();

		FileUtils.cleanupTempFiles(this);

		// Must come before loadRecentItems, which calls SOFileDatabase.getDatabase().
		SOFileDatabase.init(this);

		// init directory/input stack
		currentFolder = null;

		initSampleItems();

		sortMenu = (SortOrderMenu)findViewById(Res.getIntid("sort_menu"));
		// The sort order only takes effect when the folder is enumerated again, so the listener
		// posts a refresh.
		sortMenu.setSortOrderListener(new SortOrderMenu.SortOrderListener() {
			@Override
			public void onSortOrderSelected(int order) {
				sortOrder = order;
				refreshAsync();
			}
		});


		// show the storage section and the create-new header
		showSection(1);
		showCreatePanel(1);

		int templateTextColor = ContextCompat.getColor(this, Res.getIntcolor("sodk_filegrid_template_text"));
		final SOFileGrid createNewGrid = (SOFileGrid)findViewById(Res.getIntid("create_new_grid"));
		final GridItemAdapter createNewAdapter = new GridItemAdapter(getBaseContext(), createNewItems, templateTextColor);
		createNewGrid.setAdapter(createNewAdapter);
		createNewGrid.setListener(new SOFileGrid.Listener() {
			@Override
			public void onItemClicked(int position) {
				GridItem gi = (GridItem)createNewAdapter.getItem(position);
				openTemplate(gi);
			}
		});

		final SOFileGrid templatesGrid = (SOFileGrid)findViewById(Res.getIntid("templates_grid"));
		final GridItemAdapter templatesAdapter = new GridItemAdapter(getBaseContext(), templateItems, templateTextColor);
		templatesGrid.setAdapter(templatesAdapter);
		templatesGrid.setListener(new SOFileGrid.Listener() {
			@Override
			public void onItemClicked(int position) {
				GridItem gi = (GridItem)templatesAdapter.getItem(position);
				openTemplate(gi);
			}
		});

		GridItem[] itemsArray = loadRecentItems();

		recentGrid = (SOFileGrid)findViewById(Res.getIntid("recent_grid"));
		int recentTextColor = ContextCompat.getColor(this, Res.getIntcolor("sodk_filegrid_default_text"));
		recentAdapter = new GridItemAdapter(getBaseContext(), itemsArray, recentTextColor);
		recentGrid.setAdapter(recentAdapter);
		final Activity explorer = ExplorerActivity.this;

		// Recent entries are copied down first and previewed only if that succeeds; a cancelled
		// copy shows no message.
		recentGrid.setListener(new SOFileGrid.Listener() {
			@Override
			public void onItemClicked(int position) {
				final GridItem gi = (GridItem)recentAdapter.getItem(position);
				final AppFile file = gi.appFile;
				file.copyFromRemote(explorer, new AppFile.AppFileListener() {
					@Override
					public void onResult(AppFile.TransferResult result) {
						if (result == AppFile.TransferResult.Success) {
							showPreview(file);
						} else {
							if (result != AppFile.TransferResult.Cancel) {
								Utilities.showMessage(explorer,
										getString(Res.getIntstring("sodk_editor_error")),
										getString(Res.getIntstring("sodk_editor_error_copying_from_remote")));
							}
						}
					}
				});
			}
		});

		// tapping the storage icon goes back one breadcrumb level
		findViewById(Res.getIntid("storage_icon")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackBreadcrumb();
			}
		});

		// preview pager
		MyLinearLayoutManager lm = new MyLinearLayoutManager(this);
		lm.setOrientation(LinearLayoutManager.HORIZONTAL);
		previewPager = (RecyclerView) findViewById(Res.getIntid("preview_pager"));
		previewPager.setLayoutManager(lm);
		previewPager.setItemAnimator(new DefaultItemAnimator());

		fileListView = (ExplorerListView) findViewById(Res.getIntid("fileListView"));
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onFileItemClicked(fileListView, view, position, id);
			}
		});

		fileAdapter = new FileListAdapter(getLayoutInflater(), true);
		fileListView.setAdapter(fileAdapter);

		// not found text for file list
		noDocsText = (SOTextView)findViewById(Res.getIntid("explorer_no_documents_found"));
		noRecentText = (SOTextView)findViewById(Res.getIntid("no_recent_documents_found"));

		// initialize browser state and file enum
		handler = new Handler();

		// At the root, lists the locations synchronously. In a folder, starts an asynchronous
		// enumerateDir whose callback keeps directories and accessible files, sorts them with
		// compareFiles and shows them through the search filter.
		refreshTask = new Runnable() {
			@Override
			public void run() {

				if (enumerating) {
					// cancel this run until current enumerate completes
					return;
				}

				AppFile.prepareEnumeration(explorer);

				int id = Res.getIntid("enumerate_progress");
				findViewById(id).setVisibility(View.GONE);
				noDocsText.setVisibility(View.GONE);

				if (currentFolder == null) {
					// enumerate in root of virtual storage system
					// which means enumerate the next level of storage systems

					visibleFiles.clear();

					buildLocations();

					fileAdapter.clear();

					// The location list is shown without the search filter.
					for (int i = 0; i < locations.size(); i++) {
						fileAdapter.add(new FileItem(locations.get(i)));
					}

					// clear the last enumerated folder
					AppFile.lastEnumerated = null;

					// reset if we reach the top
					folderStack.clear();
					rebuildBreadcrumbs();

				} else {
					// A folder whose service has gone away sends the browser back to the root and
					// posts another refresh.
					if (!currentFolder.serviceAvailable()) {
						// the service is no longer available
						currentFolder = null;
						refreshAsync();
						return;
					}

					enumerating = true;

					// The scroll position is captured before the adapter is cleared, so listing
					// the same folder again can restore it.
					final int listposition = fileListView.getFirstVisiblePosition();

					findViewById(id).setVisibility(View.VISIBLE);
					noDocsText.setVisibility(View.GONE);

					fileAdapter.clear();
					currentFolder.enumerateDir(new AppFile.EnumerateListener() {
						@Override
						public void onEnumerated(ArrayList<AppFile> fileList) {
							int id = Res.getIntid("enumerate_progress");
							if (fileList != null) {
								visibleFiles = new ArrayList<AppFile>();
								for (AppFile f : fileList) {
									// Directories are always kept; files are kept only if they are
									// accessible to this activity.
									if (!f.isDirectory() && !f.isAccessible(explorer))
										continue;
									visibleFiles.add(f);
								}
								Collections.sort(visibleFiles, new Comparator<AppFile>() {
									@Override
									public int compare(AppFile o1, AppFile o2) {
										return compareFiles(o1, o2);
									}
								});

								refreshFileList();
								findViewById(id).setVisibility(View.GONE);
								// A different folder, or one with no previous listing, starts at
								// the top; re-listing the same folder keeps the earlier position.
								if (lastFolder == null || currentFolder == null ||
										!lastFolder.isSameAs(currentFolder))
									fileListView.setSelection(0);
								else
									fileListView.setSelection(listposition);
								lastFolder = currentFolder;
							} else {
								// invalid path - go back to root
								currentFolder = null;

								// clear the breadcrumb trail
								folderStack = new ArrayList<AppFile>();

								findViewById(id).setVisibility(View.GONE);
								fileListView.setSelection(0);

							}
							enumerating = false;
						}
					});
				}

				// Runs as soon as enumerateDir returns, using folderStack as it stands at that
				// moment, not after the enumeration callback.
				rebuildBreadcrumbs();
			}
		};

		applyScreenLayout();

		// Any touch event on these menu icons, not only a tap, opens the menu panel and is
		// consumed.
		findViewById(Res.getIntid("menu")).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				openMenuPanel();
				return true;
			}
		});
		findViewById(Res.getIntid("menu2")).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				openMenuPanel();
				return true;
			}
		});
		findViewById(Res.getIntid("menu3")).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				openMenuPanel();
				return true;
			}
		});

		searchInput = (SOEditText)findViewById(Res.getIntid("explorer_search_text_input"));
		addSearchWatcher(); // creates the watcher if not yet created, then adds
		// Only the Done action is consumed, to hide the keyboard; other editor actions get default
		// handling.
		searchInput.setOnEditorActionListener(new SOEditTextOnEditorActionListener() {
			@Override
			public boolean onEditorAction(SOEditText v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					Utilities.hideKeyboard(explorer);
					return true;
				}

				return false;
			}
		});

		ImageView clearText = (ImageView)findViewById(Res.getIntid("search_text_clear"));
		// Clearing the text rebuilds the list directly: the root gets the locations again, and a
		// folder gets its unfiltered entries.
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");

				if (currentFolder == null) {
					visibleFiles.clear();
					fileAdapter.clear();

					if (locations != null) {
						for (int i = 0; i < locations.size(); i++)
							fileAdapter.add(new FileItem(locations.get(i)));
					}

					noDocsText.setVisibility(View.GONE);
				} else {
					refreshFileList();
				}
			}
		});

		ImageView searchIcon = (ImageView)findViewById(Res.getIntid("search_icon"));
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = ExplorerActivity.this;
				Context context = activity.getBaseContext();
				searchInput.requestFocus();
				Utilities.showKeyboard(context);
			}
		});

		// This time handler exists, so the first listing is actually posted.
		refreshAsync();
		reloadRecent();

		// show the UI only once the session hook, if any, is ready
		if (sessionHook == null || sessionHook.isReady(this)) {
			View mainLayout = findViewById(Res.getIntid("main_explorer_layout"));
			if (mainLayout != null) {
				mainLayout.setVisibility(View.VISIBLE);
			}

			// open a document queued for auto-open
			SOFileState state = SOFileState.getAutoOpen(this);
			// The auto-open entry is cleared before opening, so it opens only once.
			if (state != null) {
				SOFileState.clearAutoOpen(this);
				openFileState(state, 0);
			}
		}

		ActivityTracker.track(this,true);

	}

	// builds the list of top-level storage locations
	private void buildLocations() {
		locations = new ArrayList<AppFile>();
		locations.add(new LocalAppFile(FileUtils.getDocumentsDirectory(this).getAbsolutePath(),
				getString(Res.getIntstring("sodk_editor_my_documents"))));

		if (showPrivateFiles) {
			File filesDir = getFilesDir();
			if (filesDir.exists()) {
				File[] files = filesDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						String name = file.getName();
						// Names starting with "." are hidden entries and never count as documents
						// here.
						if (name.startsWith("."))
							return false;
						return Utilities.isDocTypeSupported(ExplorerActivity.this, name);
					}
				});
				if (files != null && files.length > 0) {
					locations.add(new LocalAppFile(filesDir.getAbsolutePath(),
							getString(Res.getIntstring("sodk_editor_my_documents2"))));
				}
			}
		}

		if (FileUtils.hasExternalStorage(this)) {
			locations.add(new LocalAppFile(Utilities.getDownloadDirectory(this).getAbsolutePath(),
					getString(Res.getIntstring("sodk_editor_download"))));
			locations.add(new LocalAppFile(Utilities.getRootDirectory(this).getAbsolutePath(),
					getString(Res.getIntstring("sodk_editor_all"))));
			String sdCardPath = Utilities.getSDCardPath(this);
			if (sdCardPath != null) {
				locations.add(new LocalAppFile(sdCardPath, "SD Card"));
			}
		}

		AppFile googleDrive = CloudServices.getGoogleDriveRoot("root", "Google Drive", true, true);
		if (googleDrive != null) {
			locations.add(googleDrive);
		}
		AppFile box = CloudServices.getBoxRoot("0", "Box", true, true);
		if (box != null) {
			locations.add(box);
		}
		AppFile dropbox = CloudServices.getDropboxRoot("/", "Dropbox", true, true);
		if (dropbox != null) {
			locations.add(dropbox);
		}
	}

	/**
	 * Shows the entries of visibleFiles that match the search and reveals the no-documents text
	 * when none match; visibleFiles itself is not changed.
	 */
	private void refreshFileList()
	{
		fileAdapter.clear();
		if (!visibleFiles.isEmpty()) {
			Iterator<AppFile> itr = visibleFiles.iterator();
			while (itr.hasNext()) {
				AppFile newF = itr.next();
				if (matchesSearch(newF))
					fileAdapter.add(new FileItem(newF));
			}
		}
		noDocsText.setVisibility((fileAdapter.getCount()==0)?View.VISIBLE : View.GONE);
	}

	/**
	 * Gives the right panel a negative right margin equal to the menu width, so the menu slides in
	 * without squeezing the right panel: a 300 px menu gives a margin of -300. The cover view is
	 * shown so a tap outside closes the menu through onClickMenuCover.
	 */
	private void openMenuPanel() {
		View menuPanel = findViewById(Res.getIntid("menu_panel"));
		View rightPanel = findViewById(Res.getIntid("right_panel"));
		View cover = findViewById(Res.getIntid("menu_cover"));
		cover.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams)rightPanel.getLayoutParams();
		rp.rightMargin = -menuPanel.getLayoutParams().width;
		rightPanel.setLayoutParams(rp);
		menuPanel.setTranslationX(0.0f);
		menuPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the cover and the margin; on phones the menu is also hidden, while on larger screens
	 * it stays visible as a side panel.
	 */
	private void closeMenuPanel() {
		View menuPanel = findViewById(Res.getIntid("menu_panel"));
		View rightPanel = findViewById(Res.getIntid("right_panel"));
		View cover = findViewById(Res.getIntid("menu_cover"));
		cover.setVisibility(View.GONE);
		LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams)rightPanel.getLayoutParams();
		rp.rightMargin = 0;
		rightPanel.setLayoutParams(rp);
		if (Utilities.isPhoneDevice(this))
			menuPanel.setVisibility(View.GONE);
	}

	/**
	 * Waits for one layout pass, then applies either the phone or the larger-screen arrangement
	 * and sizes the left and right panels. The listener removes itself on its first call, so each
	 * call to this method arranges the views only once.
	 */
	private void applyScreenLayout() {
		final ExplorerActivity explorer = ExplorerActivity.this;
		final View all = findViewById(Res.getIntid("main_explorer_layout"));
		if (all == null) {
			// no main layout, nothing to arrange
			return;
		}

		// Wait for a layout pass so that the main_explorer_layout can be
		// measured, then arrange the views depending on if it's a small or a large screen

		all.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				all.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				boolean isPhone = Utilities.isPhoneDevice(explorer);

				int deviceFilesHeader = Res.getIntid("device_files_header");
				int menuC = Res.getIntid("menu3");
				int menuP = Res.getIntid("menu2");
				int menuH = Res.getIntid("menu");
				int menuS = Res.getIntid("menu_and_search");
				int buyPro = Res.getIntid("buy_pro_container");
				int topMarginRes = Res.getIntdimen("sodk_recent_files_top_margin");
				int recentRes = Res.getIntid("recent_file_container");
				int menuPanelRes = Res.getIntid("menu_panel");
				int newRes = Res.getIntid("create_new_container");

				Resources r = getBaseContext().getResources();
				if (isPhone) {
					// Each branch sets a menu width here, but both are replaced by lw further
					// down.
					int pixel = (int) r.getDimension(Res.getIntdimen("sodk_menu_panel_width"));
					findViewById(menuPanelRes).getLayoutParams().width = pixel;
					findViewById(menuPanelRes).setVisibility(View.GONE);
					findViewById(menuH).setVisibility(View.VISIBLE);
					findViewById(menuP).setVisibility(View.VISIBLE);
					findViewById(menuC).setVisibility(View.VISIBLE);

					findViewById(deviceFilesHeader).setVisibility(View.GONE);
					findViewById(Res.getIntid("device_files_container")).setBackgroundResource(Res.getIntdrawable("sodk_explorer_my_documents_phone"));
					pixel = (int)r.getDimension(Res.getIntdimen("sodk_my_doc_padding_phone"));
					findViewById(Res.getIntid("storage_panel")).setPadding(pixel,0,pixel,0);
					pixel = (int)r.getDimension(Res.getIntdimen("sodk_sort_menu_y_trans_phone"));
					findViewById(Res.getIntid("sort_menu")).setTranslationY(pixel);
					findViewById(Res.getIntid("recent_files_header")).setVisibility(View.GONE);

					findViewById(Res.getIntid("recent_file_grid")).setBackgroundResource(Res.getIntdrawable("sodk_explorer_recent_file_grid_wrapper_phone"));

					LinearLayout.LayoutParams recentParams = (LinearLayout.LayoutParams) findViewById(recentRes).getLayoutParams();
					int topMargin = (int) (r.getDimension(topMarginRes));
					int sideMargin = (int) (r.getDimension(Res.getIntdimen("sodk_recent_files_margin_phone")));
					recentParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
					findViewById(recentRes).setLayoutParams(recentParams);

					LinearLayout.LayoutParams buyProParams = (LinearLayout.LayoutParams) findViewById(buyPro).getLayoutParams();
					buyProParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
					findViewById(buyPro).setLayoutParams(buyProParams);


					LinearLayout.LayoutParams createNewParams = (LinearLayout.LayoutParams) findViewById(newRes).getLayoutParams();
					int topMarginCreateNew = (int) (r.getDimension(Res.getIntdimen("sodk_create_new_top_margin")));
					int sideMarginCreateNew = (int) (r.getDimension(Res.getIntdimen("sodk_create_new_margin_phone")));
					createNewParams.setMargins(sideMarginCreateNew, topMarginCreateNew, sideMarginCreateNew, sideMarginCreateNew);
					findViewById(newRes).setLayoutParams(createNewParams);

					findViewById(Res.getIntid("create_new_sub_panel")).setBackgroundResource(Res.getIntdrawable("sodk_explorer_file_grid_wrapper_phone"));
					findViewById(newRes).setBackgroundResource(Res.getIntdrawable("sodk_explorer_create_panel_bg_phone"));
					findViewById(Res.getIntid("create_new_header")).setBackgroundResource(Res.getIntdrawable("sodk_create_new_header_bg_phone"));
					findViewById(Res.getIntid("templates_header")).setBackgroundResource(Res.getIntdrawable("sodk_templates_header_bg_phone"));

					LinearLayout.LayoutParams menuSParams = (LinearLayout.LayoutParams) findViewById(menuS).getLayoutParams();
					menuSParams.gravity = Gravity.NO_GRAVITY;
					findViewById(menuS).setLayoutParams(menuSParams);

					// toolbarReady is checked because the buttons are looked up only in initViews.
					if (toolbarReady) {
						copyButton.hideText();
						deleteButton.hideText();
						printButton.hideText();
						renameButton.hideText();
						shareButton.hideText();
						presentButton.hideText();
					}

					SOTextView tv;
					tv = (SOTextView)findViewById(Res.getIntid("preview_short_name"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,10.0f);
					tv = (SOTextView)findViewById(Res.getIntid("preview_long_name"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,10.0f);

					pageCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP,10.0f);

					int padding = Utilities.convertDpToPixel(1);
					findViewById(Res.getIntid("box2")).setPadding(padding, padding, padding, padding);
				} else {
					int pixel = (int) r.getDimension(Res.getIntdimen("sodk_menu_panel_width_phone"));
					findViewById(menuPanelRes).getLayoutParams().width = pixel;
					findViewById(menuPanelRes).setVisibility(View.VISIBLE);
					findViewById(menuH).setVisibility(View.GONE);
					findViewById(menuP).setVisibility(View.GONE);
					findViewById(menuC).setVisibility(View.GONE);

					findViewById(deviceFilesHeader).setVisibility(View.VISIBLE);
					findViewById(Res.getIntid("device_files_container")).setBackgroundResource(Res.getIntdrawable("sodk_explorer_my_documents"));
					pixel = (int)(r.getDimension(Res.getIntdimen("sodk_my_doc_padding")));
					findViewById(Res.getIntid("storage_panel")).setPadding(pixel,0,pixel,0);
					pixel = (int)(r.getDimension(Res.getIntdimen("sodk_sort_menu_y_trans")));
					findViewById(Res.getIntid("sort_menu")).setTranslationY(pixel);
					findViewById(Res.getIntid("recent_files_header")).setVisibility(View.VISIBLE);

					findViewById(Res.getIntid("recent_file_grid")).setBackgroundResource(Res.getIntdrawable("sodk_explorer_recent_file_grid_wrapper"));

					LinearLayout.LayoutParams recentParams = (LinearLayout.LayoutParams) findViewById(recentRes).getLayoutParams();
					int topMargin = (int) (r.getDimension(topMarginRes));
					int sideMargin = (int) (r.getDimension(Res.getIntdimen("sodk_recent_files_margin")));
					recentParams.setMargins(sideMargin, topMargin , sideMargin, sideMargin);
					findViewById(recentRes).setLayoutParams(recentParams);

					LinearLayout.LayoutParams buyProParams = (LinearLayout.LayoutParams) findViewById(buyPro).getLayoutParams();
					buyProParams.setMargins(sideMargin, topMargin, sideMargin, sideMargin);
					findViewById(buyPro).setLayoutParams(buyProParams);


					LinearLayout.LayoutParams createNewParams = (LinearLayout.LayoutParams) findViewById(newRes).getLayoutParams();
					int topMarginCreateNew = (int) (r.getDimension(Res.getIntdimen("sodk_create_new_top_margin")));
					int sideMarginCreateNew = (int) (r.getDimension(Res.getIntdimen("sodk_create_new_margin")));
					createNewParams.setMargins(sideMarginCreateNew, topMarginCreateNew, sideMarginCreateNew, sideMarginCreateNew);
					findViewById(newRes).setLayoutParams(createNewParams);

					findViewById(Res.getIntid("create_new_sub_panel")).setBackgroundResource(Res.getIntdrawable("sodk_explorer_file_grid_wrapper"));
					findViewById(newRes).setBackgroundResource(Res.getIntdrawable("sodk_explorer_create_panel_bg"));
					findViewById(Res.getIntid("create_new_header")).setBackgroundResource(Res.getIntdrawable("sodk_create_new_header_bg"));
					findViewById(Res.getIntid("templates_header")).setBackgroundResource(Res.getIntdrawable("sodk_templates_header_bg"));


					LinearLayout.LayoutParams menuSParams = (LinearLayout.LayoutParams) findViewById(menuS).getLayoutParams();
					menuSParams.gravity = Gravity.RIGHT;
					findViewById(menuS).setLayoutParams(menuSParams);

					if (toolbarReady) {
						copyButton.showText();
						deleteButton.showText();
						printButton.showText();
						renameButton.showText();
						shareButton.showText();
						presentButton.showText();
					}

					SOTextView tv;
					tv = (SOTextView)findViewById(Res.getIntid("preview_short_name"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0f);
					tv = (SOTextView)findViewById(Res.getIntid("preview_long_name"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0f);
					pageCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0f);

					int padding = Utilities.convertDpToPixel(10);
					findViewById(Res.getIntid("box2")).setPadding(padding, padding, padding, padding);

					// On larger screens, any margin that an earlier openMenuPanel call left on the
					// right panel is reset.
					closeMenuPanel();
				}

				// size the left and right panels
				int width = findViewById(Res.getIntid("main_explorer_layout")).getWidth();

				int lw = explorer.getResources().getInteger(Res.getIntinteger("sodk_editor_explorer_left_width"));
				lw = Utilities.convertDpToPixel(lw);

				findViewById(menuPanelRes).getLayoutParams().width = lw;
				int rw = width - lw;
				View rv = findViewById(Res.getIntid("right_panel"));
				rv.getLayoutParams().width = rw;

				// Wait for the sort menu to be laid out, then select its default
				all.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						all.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						sortMenu.select(0);
					}
				});
				
				sizeToolbarButtons();
			}
		});
	}

	/**
	 * Does nothing until the pager and its adapter exist. Otherwise it waits for the container to
	 * be measured, makes the pager 80% of its height (a 1000 px container gives 800 px), has the
	 * adapter lay out its pages again and scrolls back to the page that was showing.
	 */
	private void updatePreviewSize() {

		if (previewPager == null)
			return;

		PreviewAdapter pa = (PreviewAdapter)previewPager.getAdapter();
		if (pa == null)
			return;

		// The position is read before the layout pass, because relayout can change the adapter's
		// current position.
		final int pos = pa.getCurrentPosition();

		// Wait for a layout pass so that the preview container has been measured,
		// then use 80% of its height for the pager.
		final View container = findViewById(Res.getIntid("preview_pager_container"));
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				int nh = container.getHeight();

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)previewPager.getLayoutParams();

				params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				params.height = (nh * 8) / 10;
				previewPager.setLayoutParams(params);

				pa.relayout();
				previewPager.scrollToPosition(pos);
			}
		});
	}

	/**
	 * Builds the recent grid from the database, most recently accessed first, and prunes broken
	 * entries as it goes.
	 */
	private GridItem[] loadRecentItems() {

		final SOFileDatabase db = SOFileDatabase.getDatabase();
		ArrayList<SOFileDatabase.StateAndKey> stateAndKeys = db.getStatesAndKeys();

		// most recently accessed first
		Collections.sort(stateAndKeys, new Comparator<SOFileDatabase.StateAndKey>() {
			@Override
			public int compare(SOFileDatabase.StateAndKey o1, SOFileDatabase.StateAndKey o2) {
				long t1 = o1.state.getLastAccess();
				long t2 = o2.state.getLastAccess();
				if (t1 < t2)
					return 1;
				else if (t1 > t2)
					return -1;
				return 0;
			}
		});

		ArrayList<GridItem> itemslist = new ArrayList<GridItem>();

		for(int i=0; i< stateAndKeys.size(); i++) {
			SOFileDatabase.StateAndKey sak = stateAndKeys.get(i);

			boolean stateOK = true;
			SOFileState state = sak.state;

			if (state == null)
				stateOK = false;

			String path = null;
			String thumb = null;
			AppFile appFile = null;

			if (stateOK) {

				String tempPath = FileUtils.getTempPath(this);
				String userPath = state.getUserPath();
				// Entries for temporary files, entries without foreign data and cloud files are
				// skipped but left in the database.
				if (userPath.contains(tempPath))
					continue;

				String foreignData = state.getForeignData();

				if (foreignData == null)
					continue;

				appFile = AppFile.fromForeignData(foreignData);

				if (appFile.isCloud())
					continue;

				path = appFile.getPath();
				thumb = state.getThumbnail();

				// Entries whose document or thumbnail file no longer exists, or that have no
				// state, are deleted from the database along with their thumbnail file.
				if (!FileUtils.fileExists(path) || !FileUtils.fileExists(thumb))
					stateOK = false;
			}

			// if anything is not in order, clean up
			if (!stateOK) {
				db.deleteEntry(sak.key);
				if (state != null)
					state.deleteThumbnailFile();
				continue;
			}

			String name = appFile.getName();

			itemslist.add(new GridItem(name, thumb, name, appFile.getDisplayPath(), appFile));
		}

		GridItem[] itemsArray = new GridItem[itemslist.size()];
		itemslist.toArray(itemsArray);

		return itemsArray;
	}

	private void initSampleItems() {

		// create new
		createNewItems[0] = new GridItem("document-blank.docx", "docx-2007.png", "Document.docx");
		createNewItems[1] = new GridItem("presentation-blank.pptx", "pptx-2007.png", "Presentation.pptx");
		createNewItems[2] = new GridItem("spreadsheet-blank.xlsx", "xlsx-2007.png", "Spreadsheet.xlsx");
		createNewItems[3] = new GridItem("document-office2003.doc", "doc-1997.png", "2003 document.doc", "Document.docx");
		createNewItems[4] = new GridItem("presentation-office2003.ppt", "ppt-1997.png", "2003 presentation.ppt", "Presentation.pptx");
		createNewItems[5] = new GridItem("spreadsheet-office2003.xls", "xls-1997.png", "2003 spreadsheet.xls", "Spreadsheet.xlsx");

		// templates
		templateItems[0] = new GridItem("template-docx-a.docx", "template-docx-a.png","Resume.docx");
		templateItems[1] = new GridItem("template-docx-b.docx", "template-docx-b.png","Report II.docx");
		templateItems[2] = new GridItem("template-pptx-a.pptx", "template-pptx-a.png","Dark II.pptx");
		templateItems[3] = new GridItem("template-pptx-b.pptx", "template-pptx-b.png","Light II.pptx");
		templateItems[4] = new GridItem("template-xlsx-a.xlsx", "template-xlsx-a.png","Expenses II.xlsx");
		templateItems[5] = new GridItem("template-xlsx-b.xlsx", "template-xlsx-b.png","Invoice.xlsx");
		templateItems[6] = new GridItem("document-letter.docx", "document-letter.png","Letter.docx");
		templateItems[7] = new GridItem("document-report.docx", "document-report.png","Report I.docx");
		templateItems[8] = new GridItem("presentation-dark-amber.pptx", "presentation-dark-amber.png","Dark I.pptx");
		templateItems[9] = new GridItem("presentation-light-bubbles.pptx", "presentation-light-bubbles.png","Light I.pptx");
		templateItems[10] = new GridItem("spreadsheet-chart-data.xlsx", "spreadsheet-chart-data.png","Chart.xlsx");
		templateItems[11] = new GridItem("spreadsheet-expense-budget.xlsx", "spreadsheet-expense-budget.png","Expenses I.xlsx");

	}

	/**
	 * At the root with empty text, the location list is put back. In every other case
	 * refreshFileList filters visibleFiles; at the root visibleFiles is empty, so any search text
	 * there shows the no-documents message. Exceptions are logged, not thrown.
	 */
	private void createSearchWatcher() {
		searchWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					String stext = searchText();
					if (stext.isEmpty() && currentFolder == null) {
						visibleFiles.clear();
						fileAdapter.clear();

						if (locations != null) {
							for (int i = 0; i < locations.size(); i++)
								fileAdapter.add(new FileItem(locations.get(i)));
						}

						noDocsText.setVisibility(View.GONE);
					} else {
						refreshFileList();
					}
				}
				catch (Exception e) {
					Log.e("ExplorerActivity", "onTextChanged: " + e.getMessage());
				}
			}

			@Override
			public void afterTextChanged(Editable s) { }
		};
	}

	/**
	 * Before initViews, searchInput is null, so the watcher is only created, not attached.
	 */
	private void addSearchWatcher() {
		if (searchWatcher == null) {
			createSearchWatcher();
		}

		if (searchInput != null) {
			searchInput.addTextChangedListener(searchWatcher);
		}
	}

	private void removeSearchWatcher() {
		if (searchInput == null || searchWatcher == null) {
			return;
		}
		searchInput.removeTextChangedListener(searchWatcher);
	}

	/**
	 * Never returns null, so callers can call isEmpty directly.
	 */
	private String searchText() {
		if (searchInput != null && searchInput.getText() != null)
			return searchInput.getText().toString();
		return "";
	}

	private Runnable refreshTask;
	private Handler handler;

	/**
	 * A no-op until initViews creates the handler; otherwise it posts refreshTask rather than
	 * running it inline.
	 */
	private void refreshAsync() {
		if (handler != null)
			handler.post(refreshTask);
	}

	/**
	 * Builds a fresh adapter from loadRecentItems on each call and shows the no-recent text when
	 * the grid is empty.
	 */
	private void reloadRecent() {
		GridItem[] itemsArray = loadRecentItems();
		int recentTextColor = ContextCompat.getColor(getBaseContext(), Res.getIntcolor("sodk_filegrid_default_text"));
		recentAdapter = new GridItemAdapter(getBaseContext(), itemsArray, recentTextColor);
		recentGrid.setAdapter(recentAdapter);
		noRecentText.setVisibility((itemsArray.length==0)?View.VISIBLE : View.GONE);

	}


	// goes back to the breadcrumb before the last one
	private void goBackBreadcrumb() {
		// With only the root button present nothing happens; with two or more, the parent level's
		// button is clicked.
		int len = breadcrumbButtons.size();
		if (len >= 2) {
			Button b = breadcrumbButtons.get(len-2);
			if (b != null)
				b.performClick();
		}
	}

	/**
	 * Always starts with a root button tagged null, followed by a slash and a button for each
	 * folder in folderStack.
	 */
	private void rebuildBreadcrumbs() {
		LinearLayout nb = (LinearLayout)findViewById(Res.getIntid("names_bar"));
		nb.removeAllViews();
		breadcrumbButtons = new ArrayList<Button>();
		addBreadcrumb(null, getString(Res.getIntstring("sodk_editor_storage")), nb);
		for(AppFile f : folderStack) {
			SOTextView sep = (SOTextView)LayoutInflater.from(this).inflate(Res.getIntlayout("sodk_breadcrumb_slash"), null);
			nb.addView(sep);
			addBreadcrumb(f, null, nb);
		}
	}

	/**
	 * The button's tag holds its folder, so the click handler reads the folder from the view. A
	 * null tag means the root: the stack empties and currentFolder becomes null.
	 */
	private void addBreadcrumb(final AppFile folder, String title, LinearLayout bar) {
		Button button = (Button)LayoutInflater.from(this).inflate(Res.getIntlayout("sodk_breadcrumb_button"), null);
		if (title == null)
			title = folder.getName();
		button.setText(title);
		button.setTag(folder);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppFile file = (AppFile)v.getTag();
				ArrayList<AppFile> newStack = null;
				if (file != null) {
					// copy the current global fileStack in to a stack containing
					// only everything up to and including the directory we've been asked
					// to go back to.
					newStack = new ArrayList<AppFile>();
					// Keeps the stack up to and including the clicked folder: with [A, B, C] and B
					// clicked, the stack becomes [A, B] and B becomes the current folder. If no
					// entry matches, the whole stack is kept.
					for(AppFile f : folderStack) {
						newStack.add(f);
						if (f.isSameAs(file))
							break;
					}
				} else {
					// root directory
					newStack = new ArrayList<AppFile>();
				}
				// set the stack, and set currentFolder
				folderStack = newStack;
				currentFolder = file;
				// kick things off with the new current folder
				handler.post(refreshTask);
			}
		});

		bar.addView(button);
		breadcrumbButtons.add(button);
	}


	public void onClickMenuCover(View v) {
		closeMenuPanel();
	}



	/**
	 * Calls a static show(Activity) method on an optional class through reflection. If the class
	 * is not present, this returns silently; other reflection failures, including an exception
	 * thrown inside show, are only logged.
	 */
	public void onClickSupport(View v) {
		boolean show = true;
		final String TAG = "ExplorerActivity";
		String errorMessage = null;
		try {
			Class myClass = Class.forName("com.artifex.sonui.DoSupportActivity");
			Method method = myClass.getMethod("show", new Class[] {Activity.class });
			method.invoke(null, this);
		}catch (ClassNotFoundException e) {
			return;
		} catch (NoSuchMethodException e) {
			errorMessage = "onClickSupport: NoSuchMethodException";
			show = false;
		}catch (SecurityException e) {
			errorMessage = "onClickSupport: SecurityException";
			show = false;
		} catch (IllegalAccessException e) {
			errorMessage = "onClickSupport: IllegalAccessException";
			show = false;
		} catch (InvocationTargetException e) {
			errorMessage = "onClickSupport: InvocationTargetException";
			show = false;
		}catch (LinkageError e){
			errorMessage = "onClickSupport:  LinkageError";
			show = false;
		}

		if (!show )
			Log.e(TAG,errorMessage);
	}

	/**
	 * Sets every toolbar button to the width of the widest and sets the bar's weight sum to the
	 * number of buttons.
	 */
	private void sizeToolbarButtons()
	{
		int size = toolbarButtons.size();
		toolbarWidth = ToolbarButton.getMaxWidth(toolbarButtons.toArray(new ToolbarButton[size]));
		ToolbarButton.setAllSameSize(toolbarWidth, toolbarButtons.toArray(new ToolbarButton[toolbarButtons.size()]));

		LinearLayout l = (LinearLayout)findViewById(Res.getIntid("box5"));
		l.setWeightSum((float)size);
	}

	/**
	 * Copy, delete, rename and present are always listed; share and print are added after them
	 * only when the configuration enables them, and are hidden otherwise.
	 */
	private void buildToolbarList()
	{
		toolbarButtons = new ArrayList<ToolbarButton>();
		toolbarButtons.add(copyButton);
		toolbarButtons.add(deleteButton);
		toolbarButtons.add(renameButton);
		toolbarButtons.add(presentButton);

		// these buttons are only added when enabled
		if (shareButton != null) {
			if (configOptions.isShareEnabled()) {
				shareButton.setVisibility(View.VISIBLE);
				toolbarButtons.add(shareButton);
			} else {
				shareButton.setVisibility(View.GONE);
			}
		}
		if (printButton != null) {
			if (!configOptions.isPrintingEnabled() && !configOptions.isSecurePrintingEnabled())
				printButton.setVisibility(View.GONE);
			else {
				printButton.setVisibility(View.VISIBLE);
				toolbarButtons.add(printButton);
			}
		}
	}

	/**
	 * configOptions must be set before checkStoragePermission, because that can run initViews at
	 * once, and initViews reads configOptions through buildToolbarList.
	 */
	protected void initConfig() {

		AppNUIActivity.prepare();

		configOptions = ConfigOptions.getInstance();

		checkStoragePermission();

		ActivityTracker.track(this,true);
	}

	/**
	 * Returns its argument unchanged; shareExternally calls this on the path before building the
	 * content Uri, so a subclass can substitute another path.
	 */
	protected String resolvePath(String s) {
		return s;
	}

	// check for necessary permissions

	protected void checkStoragePermission() {

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			final ExplorerActivity me = ExplorerActivity.this;

			setPermissionResultHandler(new PermissionResultHandler() {
				@Override
				public boolean handle(int requestCode, String permissions[], int[] grantResults) {

					// The handler removes itself first, so later permission results are not routed
					// here.
					setPermissionResultHandler(null);

					switch (requestCode) {
						case 1: { // storage permission
							if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								// all is good
								initViews();
							} else {
								// storage is denied
								if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

									Utilities.yesNoMessage(me, getString(Res.getIntstring("sodk_editor_permission_denied")),
											getString(Res.getIntstring("sodk_editor_permission_why")),
											getString(Res.getIntstring("sodk_editor_yes")), getString(Res.getIntstring("sodk_editor_no")),
											new Runnable() {
												@Override
												public void run() {
													checkStoragePermission();
												}
											},
											new Runnable() {
												@Override
												public void run() {
													Utilities.showMessageAndWait(me, getString(Res.getIntstring("sodk_editor_permission_denied")),
															getString(Res.getIntstring("sodk_editor_permission_final")), new Runnable(){
																@Override
																public void run() {
																	me.finish();
																}
															});
												}
											});
								} else {
									me.finish();
								}
							}
							return true;
						}
					}
					// don't know about this request
					return false;
				}
			});

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);

		} else {

			// permission has already been granted
			initViews();
		}
	}

	//region android lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initConfig();

	}

	@Override
	protected void onPause() {
		// on Chromebook, clear the printing flag when leaving
		if(Utilities.isChromebook(this))
			PrintHelperPdf.setPrinting(false);
		// Detached while paused; refreshOnResume attaches the watcher again.
		removeSearchWatcher();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshOnResume();
	}

	/**
	 * Handles back in priority order: close the preview, close the menu on phones, go up one
	 * folder in storage, and otherwise move the task to the back instead of finishing the
	 * activity.
	 */
	@Override
	public void onBackPressed()
	{
		View pp = findViewById(Res.getIntid("preview_panel"));

		if (pp.getVisibility() == View.VISIBLE) {
			// close preview session and go back
			PreviewAdapter ad = (PreviewAdapter)previewPager.getAdapter();
			ad.closeSession();
			ad.resetPages();
			showSection(currentSection);
			return;
		}

		View mp = findViewById(Res.getIntid("menu_panel"));

		if (Utilities.isPhoneDevice(this) && mp.getVisibility() == View.VISIBLE) {
			closeMenuPanel();
			return;

		}

		View pathpanel = findViewById(Res.getIntid("storage_panel"));

		// More than one breadcrumb button means a folder is open, and clicking the second-to-last
		// one goes to its parent.
		if (pathpanel.getVisibility() == View.VISIBLE && breadcrumbButtons.size() > 1) {
			Button b = breadcrumbButtons.get(breadcrumbButtons.size()-2);
			b.performClick();
			return;
		}

		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		if (sessionCloser != null)
			sessionCloser.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration myConfig) {
		super.onConfigurationChanged(myConfig);

		// Both layouts are recomputed because the screen size and orientation may have changed.
		updatePreviewSize();
		applyScreenLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// if there is a sessionHook mechanism, and a result is expected from it, let it have
		// the call back

		if (sessionHook != null && requestCode == sessionHook.requestCode()) {
			// Only a result carrying sessionHook's request code goes here; the main layout is
			// shown if the hook accepts the result and hidden if not, and a queued auto-open runs
			// only on success.
			boolean ok = sessionHook.handleResult(requestCode, resultCode, data, this);
			View mainLayout = findViewById(Res.getIntid("main_explorer_layout"));
			if (ok) {
				if (mainLayout != null) {
					mainLayout.setVisibility(View.VISIBLE);
				}
				// open a document queued for auto-open
				SOFileState state = SOFileState.getAutoOpen(this);
				if (state != null) {
					SOFileState.clearAutoOpen(this);

					openFileState(state, 0);
				}
			} else {
				if (mainLayout != null) {
					mainLayout.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//endregion

	//region other clicks

	public void onClickControlDelete(View v) {
		final FileItem fileItem = (FileItem)v.getTag();
		final AppFile file = fileItem.file;
		String docName = file.getName();
		boolean isDir = file.isDirectory();
		int title = Res.getIntstring("sodk_editor_delete");

		if (isDir) {
			String message = String.format(getString(Res.getIntstring("sodk_editor_is_a_directory")), docName);
			Utilities.showMessage(this, getString(title), message);
		} else {
			String message = String.format(getString(Res.getIntstring("sodk_editor_do_you_really_want_to_delete")), docName);
			final Activity me = ExplorerActivity.this;
			Utilities.yesNoMessage(this, getString(title), message, getString(title), getString(Res.getIntstring("sodk_editor_cancel")), new Runnable() {
				@Override
				public void run() {
					file.deleteFile(me, new AppFile.AppFileListener() {
						@Override
						public void onResult(AppFile.TransferResult result) {
							refreshAsync();
						}
					});
				}
			}, null);
		}
	}

	/**
	 * Passes true, so shareFile first runs copyFromRemote and shares only if that succeeds.
	 */
	public void onClickControlShare(final View v) {
		FileItem fileItem = (FileItem)v.getTag();
		AppFile file = fileItem.file;
		shareFile(file, true);
	}

	/**
	 * After logout, or on cancel, the list rows are refreshed so the item shows its current login
	 * state.
	 */
	public void onClickControlLogout(final View v) {

		final FileItem fileItem = (FileItem)v.getTag();
		final AppFile file = fileItem.file;

		String message = String.format(getString(Res.getIntstring("sodk_editor_confirm_logout_message")));

		Utilities.yesNoMessage(this,
				String.format(getString(Res.getIntstring("sodk_editor_confirm_logout_title")), file.getName()),
				message,
				getString(Res.getIntstring("sodk_editor_log_out")),
				getString(Res.getIntstring("sodk_editor_cancel")),
				new Runnable() {
					@Override
					public void run() {
						file.Logout(new AppFile.LogoutListener() {
							@Override
							public void onLogout() {
								ChooseDocListItemView.refreshList(fileListView);
							}
						});
					}
				},
				new Runnable() {
					@Override
					public void run() {
						ChooseDocListItemView.refreshList(fileListView);
					}
				});

	}

	public void onClickControlRename(View v) {
		final FileItem fileItem = (FileItem)v.getTag();
		showRenameDialog(fileItem.file, false);
	}

	public void onClickControlCopy(View v) {
		final FileItem fileItem = (FileItem)v.getTag();
		final AppFile file = fileItem.file;
		copyToChosenPath(file);
	}

	//endregion


	//region Path Chooser
	private void copyToChosenPath(final AppFile from) {
		final Activity me = ExplorerActivity.this;
		ChoosePathActivity.launch(this, 3, false, new ChoosePathActivity.PathListener() {
			@Override
			public void onPathChosen(final FileBrowser browser) {
				String newFileName = browser.getFileName();
				if (!Utilities.isValidFilename(newFileName)) {
					Utilities.showMessage(me, "", getString(Res.getIntstring("sodk_editor_invalid_file_name")));
					return;
				}

				final String newExtension = FileUtils.getExtension(from.getName());
				String fn = newFileName + "." + newExtension;
				AppFile dir = browser.getFolderAppFile();
				final AppFile to = dir.child(fn);
				// Copying a file onto itself is refused before the existence check.
				if (from.isSameAs(to)) {
					Utilities.showMessage(me, "", getString(Res.getIntstring("sodk_editor_copy_same_file")));
					return;
				}

				to.exists(new AppFile.ExistsListener() {
					@Override
					public void onExists(boolean exists) {
						if (exists) {
							Utilities.yesNoMessage(me,
									me.getString(Res.getIntstring("sodk_editor_replace_file_title")),
									me.getString(Res.getIntstring("sodk_editor_replace_file_body")),
									me.getString(Res.getIntstring("sodk_editor_yes")),
									me.getString(Res.getIntstring("sodk_editor_no")),
									new Runnable() {
										@Override
										public void run() {
											copyFile(from, to);
										}
									}, new Runnable() {
										@Override
										public void run() {

										}
									});
						} else {
							copyFile(from, to);
						}
					}
				});
			}

			@Override
			public void onCanceled() {
			}
		}, from.getName());
	}
	//endregion

	////////////////////////////////////////////////////////////////////////

	//region Top Explorer Functions

	List<AppFile> locations;

	/**
	 * Cloud items fail fast when there is no network. Folders are entered only after the cloud
	 * permission check succeeds; files are copied down and previewed. busy is cleared in each
	 * callback, so the next tap is accepted only once the result is back.
	 */
	private void onFileItemClicked(ListView _l, View _v, int _position, long _id) {

		if (busy)
			return;

		// prevent opening the same file twice
		busy = true;

		FileItem fileItem = (FileItem)fileAdapter.getItem(_position);
		if (fileItem == null) {
			return;
		}
		final AppFile file = fileItem.file;

		final Activity explorer = ExplorerActivity.this;

		if (file.isCloud() && !AppFile.isNetworkAvailable()) {
			String title = getString(Res.getIntstring("sodk_editor_connection_error_title"));
			String message = getString(Res.getIntstring("sodk_editor_connection_error_body"));
			Utilities.showMessage(this, title, message);
			busy = false;
			return;
		}

		if (file.isDirectory()) {
			AppFile.checkCloudPermission(this, file, new AppFile.CloudPermissionChecked() {
				@Override
				public void onPermissionChecked(boolean ok) {
					// Entering a folder pushes it onto the trail and posts refreshTask to list it.
					if (ok) {
						folderStack.add(file);
						currentFolder = file;
						handler.post(refreshTask);
					}
					busy = false;
				}
			});

		} else {
			file.copyFromRemote(this, new AppFile.AppFileListener() {
				@Override
				public void onResult(AppFile.TransferResult result) {
					if (result == AppFile.TransferResult.Success) {
						showPreview(file);
					} else {
						if (result != AppFile.TransferResult.Cancel) {
							Utilities.showMessage(explorer,
									getString(Res.getIntstring("sodk_editor_error")),
									getString(Res.getIntstring("sodk_editor_error_copying_from_remote")));
						}
					}
					busy = false;
				}
			});
		}
	}

	/**
	 * Shares an existing local file through a FileProvider content Uri with the authority
	 * "<package>.provider", granting read access to the receiving app. A missing file, or a path
	 * the provider cannot map, shows the no-documents message instead.
	 */
	private void shareExternally(AppFile file) {

		boolean exists = FileUtils.fileExists(file.getPath());
		int nodoc = Res.getIntstring("sodk_editor_no_documents_found");
		int error = Res.getIntstring("sodk_editor_share_error_title");

		if (exists) {

			String resolvedPath = resolvePath(file.getPath());

			File f = new File(resolvedPath);
			Uri uri;
			try {
				uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", f);
			} catch (Exception e) {
				Utilities.showMessage(this, getString(error), getString(nodoc));
				return;
			}

			// The MIME type is worked out from the content Uri string and used as the share
			// intent's type.
			String mime = Utilities.getMimeType(uri.toString());

			// grant permissions to other apps
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType(mime);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Make sure we have a chooser to handle the Intent.
			startActivity(Intent.createChooser(intent, getString(Res.getIntstring("sodk_editor_share_with"))));
		}

		else {
			Utilities.showMessage(this, getString(error), getString(nodoc));
		}
	}

	//endregion
}
