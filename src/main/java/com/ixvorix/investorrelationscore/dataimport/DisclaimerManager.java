/*
 * Provides the disclaimer HTML, kept as a language-specific JSON file in the app's data directory.
 * On first use the file is copied from the bundled assets. When a network is available, a
 * background task downloads the server's version, swaps it in if its SHA-1 differs and then clears
 * the stored acceptance flag. Callers wait for the loaded callback before calling
 * createDisclaimerHtmlContent, which reads that file, prepends the style asset and records the
 * accept button title that getAcceptButtonTitle returns.
 */
package com.ixvorix.investorrelationscore.dataimport;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvorix.investorrelationscore.documents.URLHolder;
import com.ixvorix.investorrelationscore.tools.PersistenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisclaimerManager {

    private static final String TAG = "DisclaimerManager";
    private final Context context;
    /**
     * Set only by createDisclaimerHtmlContent; it is null before that call, or when the JSON
     * yields no second block.
     */
    private String mAcceptButtonTitle;

    /**
     * Fired on the main thread, either right away when offline or after the download task ends,
     * whether or not the download succeeded.
     */
    public interface DisclaimerContentLoadedListener {
        void onDisclaimerContentLoaded();
    }

    public DisclaimerManager(Context context) {
        this.context = context;
    }

    public void acquireDisclaimerHtmlContent(DisclaimerContentLoadedListener disclaimerContentLoadedListener) {

        // Firstly, copy disclaimer file into local Android application directory
        String currentLanguage = Locale.getDefault().getLanguage();

        // Only German has its own file; every other language falls back to English. This name must
        // match the one built in extractDisclaimerDataFromJson, or the content read back comes
        // from another file.
        String disclaimerFileName =
                "disclaimer_" +
                        (
                                currentLanguage.equals("de") ? "de" : "en"
                        ) +
                        ".json";
        // The working copy lives in the app's private data directory, and both the download task
        // and the JSON reader use this path.
        String disclaimerFilePath = context.getApplicationInfo().dataDir + "/" + disclaimerFileName;
        File disclaimerFile = new File(disclaimerFilePath);

        /* If local disclaimer copy doesn't exist, create it */
        if (!disclaimerFile.exists()) {
            Log.d(TAG, "acquireDisclaimerHtmlContent: Assets file not yet copied. Copying...");
            // A failed copy is only logged; if the download also fails, the file stays missing and
            // the later JSON read yields an empty result.
            copyDisclaimerAssetsFile(disclaimerFileName, disclaimerFilePath);
        }

        /* If network is available, download disclaimer from server instead */
        if (networkIsAvailable()) {
            Log.d(TAG, "acquireDisclaimerHtmlContent: Network available. Downloading disclaimer from Server.");

            // The URL is chosen from the raw language code, not from the de/en choice used for the
            // file name.
            String disclaimerURL = new URLHolder(currentLanguage, context).disclaimerURL;
            new DownloadFileFromURL(disclaimerContentLoadedListener, disclaimerURL, disclaimerFilePath).execute();

        } else {
            /* Without network, the local disclaimer copy is used */
            Log.d(TAG, "acquireDisclaimerHtmlContent: Network not available. Using local Disclaimer copy.");
            // Called before this method returns, so the caller must be ready to handle it during
            // the call.
            disclaimerContentLoadedListener.onDisclaimerContentLoaded();
        }
    }

    private boolean networkIsAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so the download may then fail;
        // the local copy stays in use in that case.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Copies the asset of the given name to the target path. Both streams are closed in finally,
     * and errors while closing are ignored.
     */
    private void copyDisclaimerAssetsFile(String disclaimerFileName, String disclaimerFilePath) {

            AssetManager assetManager = this.context.getAssets();

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = assetManager.open(disclaimerFileName);
                File file = new File(disclaimerFilePath);
                outputStream = new FileOutputStream(file);

                copyFile(inputStream, outputStream);
            } catch(IOException e) {
                Log.e(TAG, "copyDisclaimerAssetsFile: Failed to copy asset file: " + disclaimerFileName, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
    }

    /**
     * Sizes the buffer from available() and decodes the bytes with the platform default charset.
     * Any IOException leaves the result empty, so the disclaimer is then built without its style
     * part.
     */
    private String loadTextFileFromAssets(String assetFileName) {

        String rawFileContent = "";

        try {
            InputStream is = context.getAssets().open(assetFileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            rawFileContent = new String(buffer);

            is.close();


        } catch (IOException ex) {
            Log.d(TAG, "Failed to load file from assets: " + ex.toString());
        }

        return rawFileContent;
    }

    /**
     * Prepends the style asset to the stored HTML body. As a side effect it saves the button title
     * for getAcceptButtonTitle, replacing it on every call.
     */
    public String createDisclaimerHtmlContent() {

        // Acquire style html
        String cssStyleFileHtmlContent = loadTextFileFromAssets("disclaimer_css.txt");
        // Reads the working copy that acquireDisclaimerHtmlContent maintains, so calling this
        // before its callback may read the previous or the asset version.
        Map<String, String> parsedDisclaimerData = extractDisclaimerDataFromJson();
        String disclaimerFullHtmlBody = parsedDisclaimerData.get("htmlBody");

        Log.d(TAG, "htmlBody: " + disclaimerFullHtmlBody);

        // Prepend style html to disclaimer body html
        String disclaimerAssembledHtmlContent = cssStyleFileHtmlContent + disclaimerFullHtmlBody;

        // extract and save action-button title for later usage
        mAcceptButtonTitle = parsedDisclaimerData.get("actionButtonTitle");

        return disclaimerAssembledHtmlContent;
    }

    /**
     * Follows result[0].module.block_group[0].block: the first block's
     * field[0].field_value._text_value is the HTML body and the second block's is the accept
     * button title. A missing key or index throws JSONException, which is only printed, so the map
     * keeps whatever was put before the failure, for example a body without a title. A missing
     * file yields an empty map.
     */
    private Map<String, String> extractDisclaimerDataFromJson() {

        Map<String, String> parsedDisclaimerData = new HashMap<>();

        String currentLanguage = Locale.getDefault().getLanguage();
        String disclaimerFileName =
                "disclaimer_" +
                        (
                                currentLanguage.equals("de") ? "de" : "en"
                        ) +
                        ".json";
        String disclaimerFilePath = context.getApplicationInfo().dataDir + "/" + disclaimerFileName;
        File disclaimerFile = new File(disclaimerFilePath);

        // If disclaimer file exists, process it
        if (disclaimerFile.exists()) {
            String jsonString = readTextFile(disclaimerFile);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                JSONArray rootArray = jsonObject.getJSONArray("result");
                JSONObject resultObject = (JSONObject) rootArray.get(0);
                JSONArray blockArray = ((JSONObject) resultObject.getJSONObject("module").
                        getJSONArray("block_group").
                        get(0)).
                        getJSONArray("block");
                JSONObject fieldObjectWithDisclaimerText = (JSONObject) ((JSONObject) blockArray.get(0)).
                        getJSONArray("field").
                        get(0);

                // Read body
                String body = fieldObjectWithDisclaimerText.getJSONObject("field_value").getString("_text_value");
                parsedDisclaimerData.put("htmlBody", body);

                // Read title
                String title = ((JSONObject) ((JSONObject) blockArray.get(1)).
                        getJSONArray("field").
                        get(0)).
                        getJSONObject("field_value").
                        getString("_text_value");
                if (title != null) {
                    parsedDisclaimerData.put("actionButtonTitle", title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return parsedDisclaimerData;
    }

    /**
     * Joins the lines with '\n' and ends with one, so Windows line endings come back as '\n'. On a
     * read error it returns the text read so far, which may be empty.
     */
    private String readTextFile(File sourceFile) {

        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(sourceFile));
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException ex) {
            Log.d(TAG, "Failed to reade text file: " + ex.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Downloads the server's disclaimer into a separate candidate file and touches the working
     * copy only after a complete download whose content differs.
     */
    private class DownloadFileFromURL extends AsyncTask<Void, Void, Void> {

        private final DisclaimerContentLoadedListener disclaimerContentLoadedListener;
        private final String disclaimerFilePath;
        private String mDisclaimerFromServerPath;
        private final String disclaimerURL;

        DownloadFileFromURL(DisclaimerContentLoadedListener disclaimerContentLoadedListener,
                            String disclaimerUrl,
                            String disclaimerFilePath) {
            this.disclaimerContentLoadedListener = disclaimerContentLoadedListener;
            this.disclaimerURL = disclaimerUrl;
            this.disclaimerFilePath = disclaimerFilePath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int count;
            try {
                // Uses a fixed file name in the data directory, so each run overwrites the
                // previous candidate.
                mDisclaimerFromServerPath =
                        DisclaimerManager.this.context.getApplicationInfo().dataDir + "/" + "disclaimerCandidate.json";
                URL url = new URL(disclaimerURL);
                URLConnection conection = url.openConnection();
                conection.connect();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(mDisclaimerFromServerPath);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure skips the comparison and leaves the working copy as it was;
                // onPostExecute still runs afterwards.
                Log.e(TAG, "Error while downloading Server's disclaimer", e);
                return null;
            }

            /* Compute the SHA1 hashes of the local and the downloaded disclaimer file */
            String disclaimerLocalHashString = calculateSHA1FromFileContent(disclaimerFilePath);
            String disclaimerServerHashString = calculateSHA1FromFileContent(mDisclaimerFromServerPath);

            // A null hash means that file could not be read; nothing is then replaced and the
            // acceptance flag is kept.
            if (disclaimerLocalHashString == null) {
                Log.e(TAG, "doInBackground: Local copy of disclaimer hash == null!");
                return null;
            } else if (disclaimerServerHashString == null) {
                Log.e(TAG, "doInBackground: Server copy of disclaimer hash == null!");
                return null;
            }

            /* If old Disclaimer SHA1 Hash differs from new Disclaimer SHA1 Hash,
            replace the old disclaimer file with the downloaded one */
            if (!disclaimerLocalHashString.equals(disclaimerServerHashString)) {
                // Any byte difference, even whitespace, counts as a new disclaimer; identical
                // content keeps the previous acceptance.
                Log.d(TAG, "doInBackground: disclaimer from server is different. Overwriting old disclaimer file and resetting Acceptance.");
                File oldDisclaimerFile = new File(disclaimerFilePath);
                // Deleting first clears the target path so the candidate can be renamed onto it.
                oldDisclaimerFile.delete();

                File disclaimerCandidateFile = new File(mDisclaimerFromServerPath);
                disclaimerCandidateFile.renameTo(new File(disclaimerFilePath));

                /* Reset Disclaimer Acceptance flag */
                PersistenceManager.setDisclaimerAccepted(DisclaimerManager.this.context, false);
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Void aVoid) {
            // Render disclaimer only after download is complete
            disclaimerContentLoadedListener.onDisclaimerContentLoaded();
        }

        /**
         * Hashes the file in 8 KB chunks and returns 40 lowercase hex digits, or null when the
         * file can't be opened or read. Adding 0x100 before formatting forces three digits, so
         * substring(1) keeps a leading zero: byte 0x0a gives 266, "10a", then "0a"; byte 0xff
         * gives 511, "1ff", then "ff".
         */
        private String calculateSHA1FromFileContent(String filePath) {

            MessageDigest md;
            byte[] buffer = new byte[8192];
            try {
                md = MessageDigest.getInstance("SHA-1");
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath));
                int buffered = 0;
                while(buffered != -1) {
                    buffered = bufferedInputStream.read(buffer);
                    if (buffered > 0) {
                        md.update(buffer, 0, buffered);
                    }
                }
                bufferedInputStream.close();

                byte[] bytes = md.digest();
                StringBuilder sb = new StringBuilder("");
                for (byte aByte : bytes) {
                    sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
                }

                return sb.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Copies until the end of the input; the caller owns both streams and closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns null until createDisclaimerHtmlContent has run.
     */
    public String getAcceptButtonTitle() {
        return mAcceptButtonTitle;
    }
}
