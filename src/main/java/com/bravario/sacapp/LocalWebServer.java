/*
 * Prepares a web bundle and serves it from memory over a local HTTP server. Loading first lets
 * CheckLocalTar discard downloaded files older than the packaged asset, then compares the local
 * tar.json manifest with a freshly downloaded one and fetches client.tar only when the md5 differs
 * and the remote creation value is larger; either way the chosen tar is loaded into the shared
 * TarReader before onComplete. start() must follow that load, since every request is answered from
 * tar. Files come from the app files directory when present, else from assets.
 */
package com.bravario.sacapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalWebServer {
    private static LocalWebServer instance;
    TarReader tar;

    private LocalWebServer() {
        tar = new TarReader();
    }

    /**
     * Lazily creates the single instance whose tar both Loading and start() use.
     */
    public static LocalWebServer getInstance() {
        if (instance == null) {
            instance = new LocalWebServer();
        }
        return instance;
    }

    /**
     * Callbacks run on the AsyncTask worker thread, not the UI thread. onComplete receives 1 on
     * the normal paths and 0 when parsing or loading failed; onProgress reports only the
     * client.tar download.
     */
    public void Loading(String baseUrl, Consumer<Integer> onComplete, Consumer<Integer> onProgress) {
        try {
            this.CheckLocalTar();

            // The local manifest comes from the files directory when an earlier download saved
            // one, otherwise from the packaged asset.
            JSONObject json = convertToJsonObject(readFile("tar.json"));

            // The remote manifest is saved as _tar.json so the current tar.json stays in place
            // until a new client.tar has arrived.
            new HtmlFileDownload(baseUrl + "tar.json", "_tar.json", data -> {
                try {
                    // A failed download (no data) keeps the local bundle.
                    JSONObject json2 = data == null ? json : convertToJsonObject(data);

                    Integer creation = (Integer) json.get("creation");
                    Integer creation2 = (Integer) json2.get("creation");

                    String md5 = (String) json.get("md5");
                    String md52 = (String) json2.get("md5");

                    // Example: local creation 100 and remote 120 with different md5 values
                    // triggers a download; remote 90, or equal md5 values, keeps the local bundle.
                    if (!md5.equals(md52) && creation < creation2) {
                        new HtmlFileDownload(baseUrl + "client.tar" + "?v=" + md52, "client.tar", data2 -> {

                            try{
                                // Promotes the new manifest only after client.tar arrived; on
                                // failure the old manifest stays, so the next launch compares and
                                // tries again.
                                if (data2 != null) this.rename("_tar.json", "tar.json");
                                this.tar.load(getClientTarStream());
                                onComplete.accept(1);
                            }catch (IOException e) {
                                e.printStackTrace();
                                onComplete.accept(0);
                            }


                        }, onProgress).execute();

                    } else {

                        this.tar.load(getClientTarStream());
                        onComplete.accept(1);
                    }

                } catch (JSONException e) {
                    // A malformed manifest keeps the local bundle too.
                    e.printStackTrace();
                    try {
                        this.tar.load(getClientTarStream());
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    onComplete.accept(0);
                } catch (IOException e) {
                    e.printStackTrace();
                    onComplete.accept(0);
                }
            }, progress -> {

            }).execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The destination is deleted first so the rename replaces it; nothing happens when the source
     * is missing.
     */
    public void rename(String fileName, String newFileName){
        Activity activity = MyApplication.instance.getCurrentActivity();

        File dir = activity.getFilesDir();
        File targetFile2 = new File(dir, fileName);
        File newTarget = new File(dir, newFileName);

        if (newTarget.exists()) {
            newTarget.delete();
        }

        if (targetFile2.exists()) {
            targetFile2.renameTo(newTarget);
        }
    }

    /**
     * Listens on all interfaces at TinyWebServerImpl.SERVER_PORT and answers each request from the
     * loaded tar.
     */
    public void start() {
        System.out.println("Server start running !");
        TinyWebServerImpl.startServer("0.0.0.0", TinyWebServerImpl.SERVER_PORT, new TinyWebServerImpl.WebserverListner() {

            @Override
            public TinyWebServerImpl.Response doProcess(String url) {
                // Strips the query string, so "/app.js?v=3" is looked up as "/app.js".
                if (url.indexOf("?") >= 0) {
                    url = url.split("\\?")[0];
                }
                byte[] data = tar.get(url);
                // An empty result means the path is not in the bundle, and index.html is served
                // instead; "/" gets the index.html content type.
                if (data.length == 0) {
                    data = tar.get("/index.html");
                }
                String mime = TinyWebServerImpl.getContentType((url.equals("/") ? "/index.html" : url));

                Log.d("Request Local server", "url: " + url + " / bodysize: " + data.length + " / mime : " + mime);

                return new TinyWebServerImpl.Response(data, mime);
            }
        });
    }

    public void stop() {
        TinyWebServerImpl.stopServer();
    }

    public void restart() {
        TinyWebServerImpl.restartServer();
    }


    /**
     * Decodes with the platform default charset, UTF-8 on Android.
     */
    public JSONObject convertToJsonObject(byte[] bytes) throws JSONException {
        String jsonString = new String(bytes);
        return new JSONObject(jsonString);
    }

    /**
     * Opens the downloaded client.tar if present, else the packaged one; the caller receives the
     * open stream.
     */
    public static InputStream getClientTarStream() throws IOException {
        Activity activity = MyApplication.instance.getCurrentActivity();

        File dir = activity.getFilesDir();
        File targetFile = new File(dir, "client.tar");

        if (targetFile.exists()) {
            return new FileInputStream(targetFile);
        } else {
            return activity.getAssets().open("client.tar");
        }
    }

    /**
     * Downloads fileUrl into the files directory under fileName and passes the saved bytes to
     * callback, or null on any IOException.
     */
    private class HtmlFileDownload extends AsyncTask<Void, Void, Void> {
        private String fileUrl;
        private String fileName;
        private Consumer<byte[]> callback;
        private Consumer<Integer> progressCallback;

        public HtmlFileDownload(String fileUrl, String fileName, Consumer<byte[]> callback, Consumer<Integer> progressCallback) {
            this.fileUrl = fileUrl;
            this.fileName = fileName;
            this.callback = callback;
            this.progressCallback = progressCallback;
        }

        /**
         * Runs on a worker thread, so both callbacks are invoked there. Any previous copy is
         * deleted before the request, and a non-200 status becomes an IOException and so a null
         * callback.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // 인터넷에서 파일 다운로드
                Activity activity = MyApplication.instance.getCurrentActivity();

                File dir = activity.getFilesDir();
                File targetFile = new File(dir, fileName);

                if (targetFile.exists()) {
                    targetFile.delete();
                }
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Failed to download file. Response code: " + responseCode);
                }
                int fileLength = connection.getContentLength();
                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    long totalBytesRead = 0;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        // Percent from Content-Length, which is -1 when unknown and then gives 0
                        // throughout; 256000 of 512000 bytes gives 50. totalBytesRead is a long,
                        // so multiplying by 100 cannot overflow an int.
                        int progress = fileLength > 0 ? (int) ((totalBytesRead * 100) / fileLength) : 0;
                        progressCallback.accept(progress);
                    }
                    // 콜백 호출
                    callback.accept(readFile(fileName));
                }
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                callback.accept(null); // no data: the download failed
            }

            return null;
        }

    }

    /**
     * Compares the downloaded manifest with the packaged asset's; when the asset has the larger
     * creation value and a different md5, the downloaded tar.json and client.tar are deleted so
     * later reads fall back to assets. Any exception, such as no downloaded manifest yet, is
     * swallowed and nothing is deleted.
     */
    public void CheckLocalTar() {
        JSONObject json1 = null;
        JSONObject json2 = null;


        try {


            json1 = convertToJsonObject(readFileForExternal("tar.json"));
            json2 = convertToJsonObject(readFileForAssetManager("tar.json"));

            Integer creation = (Integer) json1.get("creation");
            Integer creation2 = (Integer) json2.get("creation");

            String md5 = (String) json1.get("md5");
            String md52 = (String) json2.get("md5");

            if (!md5.equals(md52) && creation < creation2) {

                Activity activity = MyApplication.instance.getCurrentActivity();
                File dir = activity.getFilesDir();

                File targetFile1 = new File(dir, "tar.json");
                File targetFile2 = new File(dir, "client.tar");

                if (targetFile1.exists()) {
                    targetFile1.delete();
                }
                if (targetFile2.exists()) {
                    targetFile2.delete();
                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * Sizes the buffer from the file length and fills it with one read; returns null when the file
     * cannot be opened or read.
     */
    public static byte[] readFileForExternal(String fileName) {
        Activity activity = MyApplication.instance.getCurrentActivity();

        File dir = activity.getFilesDir();
        File targetFile = new File(dir, fileName);

        byte[] buffer = new byte[(int) targetFile.length()];
        try (FileInputStream inputStream = new FileInputStream(targetFile)) {
            inputStream.read(buffer);
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The same for a packaged asset, sized by available().
     */
    public static byte[] readFileForAssetManager(String fileName) {
        Activity activity = MyApplication.instance.getCurrentActivity();

        try {
            InputStream inputStream = activity.getAssets().open(fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Files directory first, assets otherwise; this is how a downloaded bundle overrides the
     * packaged one.
     */
    public static byte[] readFile(String url) {
        Activity activity = MyApplication.instance.getCurrentActivity();

        File dir = activity.getFilesDir();
        File targetFile = new File(dir, url);
        if (targetFile.exists()) {
            return readFileForExternal(url);
        } else {
            return readFileForAssetManager(url);
        }
    }

}
