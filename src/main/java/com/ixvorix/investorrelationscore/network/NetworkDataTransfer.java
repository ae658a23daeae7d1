/*
 * Moves investor-relations data over HTTPS in three ways. A metadata text download runs on a fresh
 * thread and hands its text and status to a TaskResultAction, which is started on another fresh
 * thread. A document content download runs as an AsyncTask that reports progress and its final
 * outcome to the DocumentManagerProtocol given at construction. Static helpers copy a URL's body
 * straight into an app-private file on the calling thread. Both file-writing paths open their
 * output through DocumentManager.getInstance().getApplicationContext().
 */
package com.ixvorix.investorrelationscore.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvorix.investorrelationscore.documents.DocumentManager;
import com.ixvorix.investorrelationscore.documents.DocumentManagerProtocol;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;
import com.ixvorix.investorrelationscore.documents.URLHolder;
import com.ixvorix.investorrelationscore.tools.IRStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkDataTransfer {

    private static final String TAG = "IRDataImporter";

    private String mCategoryDataURL;
    private String mDocumentDataURL;

    /**
     * Receives progress, completion and failure of document content downloads; DownloadTask throws
     * if it is null.
     */
    private DocumentManagerProtocol mDocumentManagerInterface;



    public NetworkDataTransfer(DocumentManagerProtocol documentManagerInterface, URLHolder urlHolder) {
        mCategoryDataURL = urlHolder.categoryDataURL;
        mDocumentDataURL = urlHolder.documentDataURL;

        Log.d(TAG, "mCategoryDataURL set as: " + mCategoryDataURL);
        Log.d(TAG, "mDocumentDataURL set as: " + mDocumentDataURL);

        mDocumentManagerInterface = documentManagerInterface;
    }


    /**
     * Downloads category data
     * @param taskResultAction task result action
     */
    public void downloadCategoriesMetaData(TaskResultAction taskResultAction) {
        // Each call starts its own unpooled thread, and the result reaches taskResultAction on yet
        // another thread, never on the caller's.
        UrlDataDownloader downloader = new UrlDataDownloader();
        Log.d(TAG, "mCategoryDataURL: " + mCategoryDataURL);
        downloader.setTargetURL(mCategoryDataURL);
        downloader.setTaskResultAction(taskResultAction);

        new Thread(downloader).start();
    }

    /**
     * Downloads media data
     *
     * @param targetURL       URL to download media data from
     * @param taskResultAction task result action
     */
    public void downloadMediaMetaDataFromURL(String targetURL,
                                             TaskResultAction taskResultAction) {
        UrlDataDownloader downloader = new UrlDataDownloader();
        downloader.setTargetURL(targetURL);
        downloader.setTaskResultAction(taskResultAction);

        new Thread(downloader).start();
    }

    public void downloadDocumentsMetaData(TaskResultAction taskResultAction) {
        downloadMediaMetaDataFromURL(mDocumentDataURL, taskResultAction);
    }

    public static String downloadAndStoreBitmapFromURL(String src) {
        return downloadAndStoreFileFromURL(src);
    }

    /**
     * Blocks the calling thread until the body is saved, and src must be an https URL because the
     * connection is cast to HttpsURLConnection. Returns the stored file name, or the empty string
     * after an IOException.
     */
    public static String downloadAndStoreFileFromURL(String src) {
        HttpsURLConnection connection = null;
        FileOutputStream output = null;
        BufferedInputStream inputStream = null;
        String filename = "";

        try {
            URL url = new URL(src);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");


            inputStream = new BufferedInputStream(connection.getInputStream());

            String[] URLParts = src.split("/");
            // The name is everything after the last slash, so a src ending in /reports/q1.pdf is
            // stored as q1.pdf, and under MODE_PRIVATE it replaces any earlier file of that name.
            filename = URLParts[URLParts.length -1];

            output = DocumentManager.getInstance().getApplicationContext().openFileOutput(
                    filename, Context.MODE_PRIVATE);

            byte[] data = new byte[1024];
            int length =0;

            while((length = inputStream.read(data)) != -1) {
                output.write(data, 0, length);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Callers can tell a failure from a success only by this empty name.
            filename = "";
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return filename;
    }

    /**
     * AsyncTask.execute must be called on the main thread; the outcome comes back through
     * mDocumentManagerInterface, not as a return value.
     */
    public void downloadContentOfDocument(final IRDocumentObject document) {

        new DownloadTask(document, mDocumentManagerInterface).execute(document.getLink());

    }

    /**
     * Downloads one document's content into an app-private file, reporting percentages as Float
     * progress and its outcome as an IRStatus.
     */
    private class DownloadTask extends AsyncTask<String, Float, IRStatus> {

        IRDocumentObject mDocument;
        DocumentManagerProtocol mDocumentManagerInterface;

        private DownloadTask(IRDocumentObject iDocument, DocumentManagerProtocol iDocumentManagerInterface) {
            mDocument = iDocument;
            mDocumentManagerInterface = iDocumentManagerInterface;
        }

        @Override
        protected IRStatus doInBackground(String... params) {
            IRStatus result = new IRStatus();
            // This check runs before the try, so the exception propagates instead of becoming an
            // IRStatus.
            if(mDocumentManagerInterface == null) {
                throw new RuntimeException("mDocumentManagerInterface is null");
            }
            String URL = params[0];
            String[] URLParts = URL.split("/");

            String filenameOnServer = URLParts[URLParts.length - 1];
            InputStream input = null;
            FileOutputStream output = null;
            HttpsURLConnection connection = null;

            try {
                if (URL.startsWith("http://")) {
                    // enforcing https
                    URL = URL.replace("http://", "https://");
                }

                java.net.URL url = new URL(URL);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                connection.setRequestProperty("Accept","*/*");
                // -1 when the server sends no length; progress then stays 0. Example: 512 of 2048
                // bytes read gives 25.0.
                int fileLength = connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream());

                // The language prefix keeps each language's copy apart: language de and server
                // name q1.pdf give de_q1.pdf.
                String filename = String.format("%s_%s", DocumentManager.getInstance().getCurrentDocumentLanguage(), filenameOnServer);

                Log.d(TAG, "filename: " + filename);
                output = DocumentManager.getInstance().getApplicationContext().openFileOutput(
                        filename, Context.MODE_PRIVATE);

                byte[] data = new byte[1024];
                long total = 0;
                int count;

                Log.d(TAG, "Starting Download for D ");

                while ((count = input.read(data)) != -1) {

                    // Checked once per chunk, so a cancel takes effect at the next read.
                    if (isCancelled()) {
                        Log.d(TAG, "Canceling Download...");
                        // The file keeps what was written so far, and after the break the flush
                        // and setCommandResult below still run on this CANCELED status.
                        result = new IRStatus();
                        result.setIRStatusTag(IRStatus.CommandStatus.CANCELED);
                        break;
                    }

                    total += count;
                    // publishing the progress....
                    publishProgress(fileLength > 0 ? total * 100.0F / fileLength : 0F);

                    output.write(data, 0, count);

                }

                output.flush();

                result.setCommandResult(filename);

            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e );
                // Any failure, including the scheme cast, replaces the result with a status built
                // from the exception.
                result = new IRStatus(e);
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        /**
         * Once the task is cancelled, AsyncTask calls this instead of onPostExecute, so the
         * document is marked with progress -1 and neither manager callback runs.
         */
        @Override
        protected void onCancelled() {
            mDocument.setDownloadProgress(-1F);
        }


        @Override
        protected void onProgressUpdate(Float... values) {

            // Runs on the main thread, and the manager's return value doubles as a cancel request,
            // with true meaning stop and interrupt the worker.
            boolean cancelRequested = mDocumentManagerInterface.didWriteDataForDocument(mDocument, values[0]);

            if(cancelRequested){
                cancel(true);

            }

        }

        @Override
        protected void onPostExecute(IRStatus result) {

            // Only STATUS_OK counts as success; any other tag is passed with its status to
            // failedToLoadContentForDocument.
            if(result.getIRStatusTag() == IRStatus.CommandStatus.STATUS_OK) {
                String fileName = (String) result.getCommandResult();
                mDocument.setPath(fileName);
                mDocumentManagerInterface.contentLoadedForDocument(mDocument);
            } else {
                mDocumentManagerInterface.failedToLoadContentForDocument(mDocument, result);
            }

        }


    }
    /**
     * Fetches a URL's body as text on a plain thread and hands text and status to the
     * TaskResultAction. setTargetURL must be called before run, and without a TaskResultAction the
     * result is dropped.
     */
    private class UrlDataDownloader implements Runnable {


        private String mTargetURL;
        private TaskResultAction mTaskResultAction;

        public void setTargetURL(String targetURL) {
            this.mTargetURL = targetURL;
        }

        @Override
        public void run() {
            InputStream stream = null;
            HttpsURLConnection connection = null;
            IRStatus status = new IRStatus();
            StringBuilder content = new StringBuilder();

            try {
                String targetUrl = mTargetURL;
                if(targetUrl.contains("http://")) {
                    targetUrl = targetUrl.replace("http://", "https://");
                }

                URL url = new URL(targetUrl);

                connection = (HttpsURLConnection) url.openConnection();

                stream = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets a newline appended, so the text always ends with one even if
                    // the body did not, and CRLF endings become LF.
                    content.append(line).append("\n");
                }

            } catch (IOException e) {
                // Only IOException is caught, and the status then carries the exception.
                Log.e(TAG, "run: ", e );
                status = new IRStatus(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // This runs in finally, so the action is started after a success and after an
                // error alike, and TaskResultAction.run chooses the path.
                if(mTaskResultAction != null) {
                    mTaskResultAction.setIRStatus(status);

                    if (status.getIRStatusTag() != IRStatus.CommandStatus.ERROR) {
                        mTaskResultAction.setResult(content.toString());
                    }

                    new Thread(mTaskResultAction).start();
                }
            }
        }

        public void setTaskResultAction(TaskResultAction taskResultAction) {
            this.mTaskResultAction = taskResultAction;
        }
    }


}
