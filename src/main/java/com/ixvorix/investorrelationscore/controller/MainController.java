/*
 * Coordinates the document library UI with a document manager through a lazily created singleton.
 * It turns clicks on categories, documents and status icons into download, delete, display or
 * streaming requests. It also receives the manager's callbacks and routes them to the display
 * handler, the refresh listener or the preview image views waiting for covers. initialize must run
 * before any other call, because it stores the context and listeners and creates the manager that
 * nearly every method uses. A static refresh flag, the one document waiting for display, and the
 * preview views keyed by document ID carry state between requests and the later callbacks.
 */
package com.ixvorix.investorrelationscore.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvorix.investorrelationscore.IRApplication;
import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.dataimport.IRDataImporter;
import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.IDocumentManager;
import com.ixvorix.investorrelationscore.documents.IRCategoryObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.documents.IRDocumentType;
import com.ixvorix.investorrelationscore.documents.IRUIShelfProtocol;
import com.ixvorix.investorrelationscore.interfaces.CategoryClickListener;
import com.ixvorix.investorrelationscore.interfaces.ControllerInitializedListener;
import com.ixvorix.investorrelationscore.interfaces.DisplayRequestInterface;
import com.ixvorix.investorrelationscore.interfaces.DocumentClickListener;
import com.ixvorix.investorrelationscore.interfaces.OnRefreshFinishedListener;
import com.ixvorix.investorrelationscore.tools.FileDownloadMethod;
import com.ixvorix.investorrelationscore.tools.IRStatus;
import com.ixvorix.investorrelationscore.tools.IRTrackingHelper;
import com.ixvorix.investorrelationscore.ui.activities.IRYoutubePlayer;
import com.ixvorix.investorrelationscore.ui.views.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainController implements CategoryClickListener,
		DocumentClickListener, IRUIShelfProtocol {
	private static final String LOG_TAG = MainController.class.getSimpleName();
	/**
	 * Created on the first getInstance call and then reused, so every caller shares the same
	 * listeners, manager and flags.
	 */
	private static MainController mInstance;
	private Context mContext;
	private ControllerInitializedListener mControllerInitializedListener;
	private Locales mLocaleIdentifier;
	/**
	 * True while a library update or language switch is running. startRefresh checks it so it
	 * never starts a second update, and handleError uses it to decide whether an error also ends
	 * the refresh.
	 */
	private static boolean sIsRefreshing = false;
	private DisplayRequestInterface mDisplayRequestHandler;
	private IDocumentManager mDocumentManagerInterface;
	private OnRefreshFinishedListener mRefreshFinishedListener;
	/**
	 * Set by loadDocument and read by displayWaitingDocument. documentContentUpdated shows it once
	 * the manager reports content for the same ID, then clears it.
	 */
	private IRDocumentObject mDocumentWaitingForDisplay;
	/**
	 * Holds one view per document ID, so a second request for the same ID replaces the first view.
	 * An entry is removed when its cover callback arrives, even if the bitmap is null.
	 */
	private final Map<Long,ImageView> mPreviews = new HashMap<>();
	/**
	 * toString yields the two-letter code that is passed to the document manager when switching
	 * language.
	 */
	public enum Locales {
		EN("en"), DE("de");
		private final String locale;

		private Locales(String locale) {
			this.locale = locale;
		}

		public String toString() {
			return this.locale;
		}
	}

	public static MainController getInstance() {
		if (mInstance == null) {
			mInstance = new MainController();
		}
		return mInstance;
	}

	/**
	 * Only a device language of "de" selects DE; any other, such as "fr", falls back to EN.
	 */
	private MainController() {
		if (Locale.getDefault().getLanguage().equals("de")) {
			mLocaleIdentifier = Locales.DE;
		} else {
			mLocaleIdentifier = Locales.EN;
		}
	}

	/**
	 * Informs the DocumentManager that a user has performed the action to
	 * unsubscribe a category.
	 */
	@Override
	public void unsubscribeCategory(IRCategoryObject category) {
        Log.d(LOG_TAG,"unsubscribeCategory");
		mDocumentManagerInterface.unsubscribeCategory(category);
	}

	/**
	 * Informs the DocumentManager that a user has performed the action to
	 * subscribe to a category.
	 */
	@Override
	public void subscribeCategory(IRCategoryObject category) {
        Log.d(LOG_TAG,"subscribeCategory");
		mDocumentManagerInterface.subscribeCategory(category);
	}

	/**
	 * This method gets called when the status-icon in the document category
	 * gets clicked. On this action, the attached document will be removed,
	 * downloaded, or its running download cancelled.
	 */
	@Override
	public void onStatusIconClick(final IRDocumentObject document) {
        Log.d(LOG_TAG,"onStatusIconClick");
		// The action follows the state: DOWNLOADED asks before deleting, DOWNLOADING cancels,
		// DOWNLOADABLE tracks and starts a download, and NOT_DOWNLOADED does nothing.
		switch (getDocumentState(document)) {
		case DOWNLOADED:
			Log.d(LOG_TAG, "Removing Document.");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.confirm_deletion);
			// The dialog cannot be dismissed by back or outside touch, so content is removed only
			// through the delete button.
			builder.setMessage(R.string.warning_remove_document)
					.setCancelable(false)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mDocumentManagerInterface.removeDocumentContentFromStore(document);
                                    // The tracked name is the text after the last '/', e.g.
                                    // "docs/annual/report.pdf" gives "report.pdf". A link with no
                                    // slash gives index -1 + 1 = 0, so the whole link is used.
                                    String fileName = document.getLink().substring(document.getLink().lastIndexOf('/') + 1);
                                    IRTrackingHelper.getInstance().trackLocalDeletionOfDocument(fileName);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case DOWNLOADING:
			Log.d(LOG_TAG, "Cancel download for Document");
			mDocumentManagerInterface.cancelDownloadForDocument(document);
			break;
		case DOWNLOADABLE:
			Log.d(LOG_TAG, "load and store Document.");
            String fileName = document.getLink().substring(document.getLink().lastIndexOf('/') + 1);
            IRTrackingHelper.getInstance().trackFileDownload(fileName, FileDownloadMethod.FD_DOWNLOAD);
			mDocumentManagerInterface.loadAndStoreDocument(document);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPreviewClick(IRDocumentObject document) {
        Log.d(LOG_TAG,"onPreviewClick");
		loadDocument(document);
	}

	public void loadDocument(IRDocumentObject document) {
        Log.d(LOG_TAG,"loading document " + document.getLink());
		// Stored before the switch so displayWaitingDocument knows which document to show, whether
		// it runs now or after a download finishes.
		mDocumentWaitingForDisplay = document;
		DocumentState documentState = getDocumentState(document);
		switch (documentState) {
		// HTML is fetched through the manager. Video links ending in ".mp4" only show a toast, and
		// other video links open the YouTube player. Any other type falls through to the
		// DOWNLOADED branch.
		case NOT_DOWNLOADED:
			if (getDocumentType(document) == IRDocumentType.IRDocHtml) {
				showHTMLFromWeblink(document.getLink());
				break;
			} else if (getDocumentType(document) == IRDocumentType.IRDocVideo) {
                if(document.getLink() != null) {
                    Log.d(LOG_TAG,"LINK: " + document.getLink());
                    if(document.getLink().endsWith(".mp4")) {
                        Toast.makeText(IRApplication.getContext(),IRApplication.getContext().getString(R.string.update_video_list_text),Toast.LENGTH_LONG).show();
                    } else {
                        showYoutubePlayer(document.getLink());
                    }
                }
				break;
			}
			// other types are displayed directly without a download
		case DOWNLOADED:
			displayWaitingDocument();
			break;
		// The document is not shown here; documentContentUpdated displays it once the manager
		// reports its content.
		case DOWNLOADABLE:
			mDocumentManagerInterface.loadAndStoreDocument(document);
            String fileName = document.getLink().substring(document.getLink().lastIndexOf('/') + 1);
            IRTrackingHelper.getInstance().trackFileDownload(fileName, FileDownloadMethod.FD_DOWNLOAD_AND_VIEW);
			break;
		default:
			break;
		}
	}

    private void showYoutubePlayer(String link){
        IRYoutubePlayer.startVideo(mContext, link);
    }

	public IRCategoryObject getCategoryFromID(long categoryID) {
		return mDocumentManagerInterface.documentCategoryWithID(categoryID);
	}

	/**
	 * The offline flag takes precedence. Otherwise a progress value in 0..100 (e.g. 42) means
	 * DOWNLOADING, while a value outside it (e.g. -1) falls through to a check on type: only PDF
	 * and sheet count as DOWNLOADABLE.
	 */
	public DocumentState getDocumentState(IRDocumentObject document) {
        DocumentState documentState;
		if (document.isOfflineAvailable()) {
            documentState = DocumentState.DOWNLOADED;
		} else if (document.getDownloadProgress() >= 0 && document.getDownloadProgress() <= 100) {
            documentState = DocumentState.DOWNLOADING;
		} else {
			IRDocumentType documentType = getDocumentType(document);
			switch (documentType) {
			case IRDocPDF:
			case IRDocSheet:
                documentState = DocumentState.DOWNLOADABLE;
				break;
			case IRDocHtml:
			case IRDocAudio:
			case IRDocVideo:
			default:
                documentState = DocumentState.NOT_DOWNLOADED;
			}
		}
        return documentState;
	}

	public IRCategoryObject getCategoryFromIndex(int index) {
		return mDocumentManagerInterface.documentCategoryWithIndex(index);
	}

	public Locales getLanguage() {
		return mLocaleIdentifier;
	}

	public void showHTMLFromWeblink(String link) {
		mDocumentManagerInterface.formattedHtmlFromURLResource(link);
	}
    @Override
    public void documentCoverImageUpdated(IRDocumentObject document, Bitmap cover) {
        // Removing the entry means each cover request is answered once. A null cover leaves the
        // view's current image in place.
        ImageView preview = mPreviews.remove(document.getID());
        if(preview != null) {
            if(cover != null) {
                preview.setImageBitmap(cover);
            }
        }
    }
	@Override
	public void documentContentUpdated(IRDocumentObject document) {
        Log.d(LOG_TAG,"documentContentUpdated");
		// Matching by ID keeps an update for some other document from opening the wrong one.
		// Clearing the field afterwards stops later updates to the same document from opening it
		// again.
		if(mDocumentWaitingForDisplay != null && mDocumentWaitingForDisplay.getID() == document.getID()) {
			displayWaitingDocument();
			mDocumentWaitingForDisplay = null;
		}
	}
	@Override
	public void genericUpdateMethodFinished(IRStatus status) {
        Log.d(LOG_TAG,"genericUpdateMethodFinished");
        // The flag is cleared before the listeners run, so they see isRefreshing() return false.
        // The initialisation listener is told about every finished update, and the refresh
        // listener stays stored, so it is notified after later updates too.
        sIsRefreshing = false;
        mControllerInitializedListener.onFinishedInitialisation(status);
		if (mRefreshFinishedListener != null) {
			mRefreshFinishedListener.onRefreshFinished();
		}
        
	}
	@Override
	public void handleError(IRStatus status) {
		String errorMessage = status.getErrorString();
		mDisplayRequestHandler.showError(errorMessage);
		// An error during a refresh also ends the refresh, which clears the flag and notifies the
		// listeners. Outside a refresh, the message is only shown.
		if(sIsRefreshing == true) {
			genericUpdateMethodFinished(status);
		}
	}
	@Override
	public void newsContentLoaded(String content) {
		mDisplayRequestHandler.onShowNewsDetails(content);
	}
    /**
     * The view is registered before the manager is asked, so documentCoverImageUpdated can find it
     * even if the cover arrives during the call.
     */
    public void provideCoverImageForDocument(IRDocumentObject document, ImageView imageView) {
        mPreviews.put(document.getID(), imageView);
        mDocumentManagerInterface.provideCoverImageForDocument(document);
    }

    /**
     * Categories are read by index from 0 to count - 1. The log line fetches each category a
     * second time.
     */
    public ArrayList<IRCategoryObject> getCategoryList() {
		int numberOfCategories = mDocumentManagerInterface.numberOfCategories();
		ArrayList<IRCategoryObject> categoryList = new ArrayList<IRCategoryObject>();
		for (int i = 0; i < numberOfCategories; i++) {
			categoryList.add(mDocumentManagerInterface
					.documentCategoryWithIndex(i));
            Log.d(LOG_TAG,"Categoryname: "+mDocumentManagerInterface
                            .documentCategoryWithIndex(i).getCategoryName());
		}
		return categoryList;
	}

	/**
	 * A null category yields an empty list. Documents are addressed by the category's index and
	 * their position within it.
	 */
	public List<IRDocumentObject> getDocumentListForCategory(IRCategoryObject category) {
        List<IRDocumentObject> documentList = new ArrayList<>();
		if(category != null) {
			int numberOfDocuments = mDocumentManagerInterface
					.numberOfDocumentsInCategory(category.getIndex());
			for (int i = 0; i < numberOfDocuments; i++) {
				documentList.add(mDocumentManagerInterface.documentAtIndexPath(category.getIndex(), i));
			}
		}
		return documentList;
	}

	/**
	 * The first call creates the manager with this object as its callback target, sets the refresh
	 * flag and sends the current language. Later calls only replace the context and listeners.
	 * They report success at once with a new IRStatus if no refresh is running; otherwise the new
	 * listener is notified when genericUpdateMethodFinished runs.
	 */
	public synchronized void initialize(Context context,
			ControllerInitializedListener listener, DisplayRequestInterface displayRequestHandler) {
        Log.d(LOG_TAG,"initializing MainController");
		mContext = context;
		mControllerInitializedListener = listener;
		mDisplayRequestHandler = displayRequestHandler;
		if (mDocumentManagerInterface == null) {
			sIsRefreshing = true;
			mDocumentManagerInterface = DocumentManager
					.createDocumentManagerInterface(context, this);
			mDocumentManagerInterface.switchLanguage(getLanguage().toString());

		} else if(sIsRefreshing == false) {
			IRStatus resultStatus = new IRStatus();
			listener.onFinishedInitialisation(resultStatus);
		}
	}

	public static boolean isRefreshing() {
        Log.d(LOG_TAG,"sIsRefreshing");
		return sIsRefreshing;
	}

	/**
	 * The language toggles between EN and DE. The rename patch update is restarted and the change
	 * tracked before the manager switches, and the refresh flag is set for the reload.
	 */
	public void switchLanguage() {
        Log.d(LOG_TAG,"switchLanguage");
		if (mLocaleIdentifier == Locales.EN) {
			mLocaleIdentifier = Locales.DE;
		} else {
			mLocaleIdentifier = Locales.EN;
		}
		IRDataImporter.getInstance().restartCategoryRenamePatchUpdate();
        IRTrackingHelper.getInstance().trackChangeOfDocumentLanguage(mLocaleIdentifier.toString());
		sIsRefreshing = true;
		mDocumentManagerInterface.switchLanguage(mLocaleIdentifier.toString());
        
	}

	/**
	 * Unlike startRefresh, this sets the flag and asks for an update even if one is already
	 * running.
	 */
	public void triggerLibraryUpdate() {
        Log.d(LOG_TAG,"triggerLibraryUpdate");
        sIsRefreshing = true;
        mDocumentManagerInterface.triggerLibraryUpdate();
    }

	/**
	 * The listener is stored and told that refreshing started on every call. A new update starts
	 * only when none is running; otherwise the listener waits for the current update to finish.
	 */
	public void startRefresh(PullToRefreshLayout listener) {
        Log.d(LOG_TAG,"startRefresh");
        mRefreshFinishedListener = listener;
		mControllerInitializedListener.onStartRefreshing();
		if(sIsRefreshing == false) {
			sIsRefreshing = true;
			mDocumentManagerInterface.updateLibrary();
		}

	}

	public void openWebViewWithURL(String url) {
		mDisplayRequestHandler.openURLInBrowser(url);
	}

    /**
     * The type belongs to the document's category, which is looked up by its category ID, so that
     * category must exist in the manager.
     */
    private IRDocumentType getDocumentType(IRDocumentObject document) {
        return mDocumentManagerInterface.documentCategoryWithID(document.getCategoryID()).getDocumentType();
    }

    /**
     * Requires mDocumentWaitingForDisplay to be set. PDFs and sheets open from the local path,
     * audio and video stream from the link, and HTML shows nothing here.
     */
    private void displayWaitingDocument() {
        Log.d(LOG_TAG,"displayWaitingDocument");
        String fileName = mDocumentWaitingForDisplay.getLink().substring(mDocumentWaitingForDisplay.getLink().lastIndexOf('/') + 1);
        IRTrackingHelper.getInstance().trackViewOfDocument(fileName);
        IRDocumentType documentType = getDocumentType(mDocumentWaitingForDisplay);
        switch (documentType) {
        case IRDocPDF:
            Log.d(LOG_TAG, "mDocumentWaitingForDisplay.getPath(): " + mDocumentWaitingForDisplay.getPath());
            mDisplayRequestHandler.onShowPDF(mDocumentWaitingForDisplay.getPath());
            break;
        case IRDocSheet:
            mDisplayRequestHandler.onShowSheet(mDocumentWaitingForDisplay.getPath());
            break;
        case IRDocAudio:
        case IRDocVideo:
                mDisplayRequestHandler.onShowMediaStream(mDocumentWaitingForDisplay.getLink());
            break;
        case IRDocHtml:
        default:
            break;
        }
    }
}
