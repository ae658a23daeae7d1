package com.ixvorix.investorrelationscore.documents;

import android.util.Log;

import com.ixvorix.investorrelationscore.dataimport.IRDataImporter;
import com.ixvorix.investorrelationscore.network.NetworkDataTransfer;
import com.ixvorix.investorrelationscore.network.TaskResultAction;
import com.ixvorix.investorrelationscore.tools.IRStatus;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class LibraryUpdater {
	
	private static final String DEBUG_TAG = LibraryUpdater.class.getSimpleName();
	
	/**
	 * Shared by all three import branches; updateLibrary creates a new barrier for every update.
	 */
	private static CyclicBarrier barrier;
	/**
	 * Holds the first error reported during an update; setErrorStatus ignores later ones, and
	 * updateLibrary clears it.
	 */
	private static IRStatus errorStatus;
	
	/**
	 * This Method triggers the complete import of all data for this part of the Library.
	 *
	 * @param categoriesXML the XML describing the categories
	 */
	public static void updateLibrary(final String categoriesXML) {
		Runnable finishingNestedAction = createFinishingRunnable();
		// Three parties: the video, news and document imports each await once, and the last to
		// arrive runs the finishing action on its own thread.
		barrier = new CyclicBarrier(3, finishingNestedAction);
		// An error of an earlier update is not this one's.
		errorStatus = null;
		
		Log.d(DEBUG_TAG, categoriesXML);//TODO: Debug-Line
		// Metadata downloads start only after the categories import succeeds.
		importCategories(categoriesXML);
	}
	
	public static void setErrorStatus(IRStatus status) {
		// Only the first error is kept, so the finishing step reports the earliest failure.
		if (errorStatus == null) {
			errorStatus = status;
		}
	}
	
	private static Runnable createFinishingRunnable() {
		return new Runnable() {
			
			@Override
			public void run() {
				Log.d(DEBUG_TAG, "All Threads are synced. Finishing the Library Update.");
				// Runs once per update, after all three branches reach the barrier; the status is
				// null if no error was set.
				DocumentManager.getInstance().finishLibraryUpdate(LibraryUpdater.errorStatus);
			}
		};
	}
	
	/**
	 * The callback of one branch's download or import. A failed one skips onSuccess, which would
	 * await the barrier, so it awaits here: the update then finishes and reports the error.
	 */
	private static class BranchResultAction extends TaskResultAction {
		@Override
		public void run() {
			super.run();
			if (getIRStatus().getIRStatusTag() == IRStatus.CommandStatus.ERROR) {
				try {
					LibraryUpdater.barrier.await();
				} catch (BrokenBarrierException | InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void importCategories(final String categoriesXML) {
		IRDataImporter dataImporter = IRDataImporter.getInstance();
		dataImporter.importCategoriesFromXML(categoriesXML, new TaskResultAction() {
			@Override
			public void onSuccess() {
				LibraryUpdater.downloadMetaData();
			}
		});
	}
	
	private static void downloadMetaData() {
		NetworkDataTransfer networkDataTransfer = DocumentManager.getInstance().getNetworkDataTransfer();
		URLHolder urls = DocumentManager.getInstance().getURLHolder();
		final String newsURL = urls.newsURL;
		final String videoURL = urls.videoMediaURL;
		final IRDataImporter dataImporter = IRDataImporter.getInstance();
		
		networkDataTransfer.downloadMediaMetaDataFromURL(videoURL, new BranchResultAction() {
			@Override
			public void onSuccess() {
				Log.d(DEBUG_TAG, "Video metaData successfully downloaded.");
				final String result = this.getResult();
				// Import and barrier wait run on a new thread, so this callback returns at once.
				new Thread (new Runnable() {
					@Override
					public void run() {
						dataImporter.importVideoMetaDataFromXML(result, new TaskResultAction());
						Log.d(DEBUG_TAG, "VideoImport finished");
						try {
							LibraryUpdater.barrier.await();
						} catch (BrokenBarrierException | InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		
		networkDataTransfer.downloadMediaMetaDataFromURL(newsURL, new BranchResultAction() {
			@Override
			public void onSuccess() {
				Log.d(DEBUG_TAG, "News metaData successfully downloaded.");
				final String result = this.getResult();
				new Thread(new Runnable() {
					@Override
					public void run() {
						dataImporter.importNewsMetaDataFromXML(result, new TaskResultAction());
						Log.d(DEBUG_TAG, "NewsImport finished");
						try {
							LibraryUpdater.barrier.await();
						} catch (BrokenBarrierException | InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		networkDataTransfer.downloadDocumentsMetaData(new BranchResultAction() {
			@Override
			public void onSuccess() {
				Log.d(DEBUG_TAG, "Document metaData successfully downloaded.");
				final String result = this.getResult();
				dataImporter.importDocumentMetaDataFromXML(result, new BranchResultAction() {
					@Override
					public void onSuccess() {
						Log.d(DEBUG_TAG, "DocumentImport finished");
						// The document branch awaits inside the import callback; a failed import
						// awaits in BranchResultAction.run instead.
						try {
							LibraryUpdater.barrier.await();
						} catch (BrokenBarrierException  | InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
