/*
 * Turns a web page url into video details on a background thread. parseHtml downloads the page and
 * finds the og:video meta tag and the title, then queries the video url for its size, a Glide
 * thumbnail and its duration. The filled UrlInfo, or null on failure, goes to onPostExecute, which
 * calls the subclass's onExtractionComplete or onExtractionFail("error") on the UI thread.
 * Extractor stores the context and url and starts the task, and an AsyncTask instance can be
 * executed only once.
 */
package rj.software.vidjetplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UrlExtractor extends AsyncTask<Void,Integer,UrlInfo> {

    /**
     * Used only by Glide for the thumbnail; set in Extractor before execute.
     */
    Context context;
    private String url;
    /**
     * Desktop browser user agent, sent only with the page request and not with the video url
     * requests.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; win64; x64) AppleWebkit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 safari/537.36";

    // Downloads the page and reads the og:video url, title, size, thumbnail and duration
    private UrlInfo parseHtml(String url) {
        UrlInfo info = new UrlInfo();
        if (url.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }
        try {
            URL obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            StringBuilder response = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    // Lines are joined without separators, so the regexes below see the page as
                    // one line and need no DOTALL flag.
                    response.append(inputLine);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                connection.disconnect();
                // A failed read gives no result, so onPostExecute reports "error" once, on the UI
                // thread.
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                connection.disconnect();
            }
            // m1 and m2 search the same text independently; the og:video tag decides success,
            // while the title only names the file.
            Pattern videoPattern = Pattern.compile("<meta property=\"og:video\"(.+?)\" />");
            Matcher m1 = videoPattern.matcher(response);
            Pattern titlePattern = Pattern.compile("<title>(.+?)</title>");
            Matcher m2 = titlePattern.matcher(response);
            if (m1.find()) {
                String metaTag = response.substring(m1.start(), m1.end());
                Pattern urlPattern = Pattern.compile("content=\"(.+?)\"");
                Matcher m3 = urlPattern.matcher(metaTag);
                if (m3.find()) {
                    // Example: content="a.mp4?x=1&amp;y=2" becomes a.mp4?x=1&y=2 once content=,
                    // the quotes and the escaped ampersand are removed.
                    String str1 = metaTag.substring(m3.start(), m3.end()).replace("content=", "").replace("\"", "").replace("&amp;", "&");
                    info.setUrl(str1);
                    // A second connection is opened only to read Content-Length. It is -1 when the
                    // server does not send one, and that value goes straight to
                    // Helper.setFileSize.
                    HttpURLConnection conn = (HttpURLConnection) new URL(str1).openConnection();
                    conn.connect();
                    long fileSize = conn.getContentLength();
                    info.setSize(new Helper().setFileSize(fileSize));
                    conn.disconnect();
                    Bitmap bitmap = null;
                    try {
                        // Blocking Glide call, allowed here because this runs off the UI thread;
                        // on any failure the image stays null.
                        bitmap = Glide.with(context).asBitmap().load(new URL(str1)).submit().get();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    info.setImage(bitmap);
                }
                if (m2.find()) {
                    String fileName = response.substring(m2.start(), m2.end()).replace("<title>", "").replace("</title>", "");
                    info.setFilename(fileName);
                } else {
                    // Without a title tag, the current time in milliseconds becomes the file name.
                    info.setFilename(System.currentTimeMillis() + "");
                }
                // Any failure here leaves the duration at 0 and does not fail the whole
                // extraction. This covers a missing or unparsable duration and a tag with no
                // content url.
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(info.getUrl(), new HashMap<String, String>());
                    info.setDuration(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    retriever.release();
                } catch (Exception e) {
                    info.setDuration(0);
                }
                return info;
            } else {
                // With no og:video tag there is no result, and onPostExecute then reports "error".
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected UrlInfo doInBackground(Void... voids) {
        return parseHtml(url);
    }

    @Override
    protected void onPostExecute(UrlInfo info) {
        super.onPostExecute(info);
        if (info != null) {
            onExtractionComplete(info);
        }else {
            onExtractionFail("error");
        }
    }

    /**
     * A cancelled task also reports "error", so callers get a failure callback even though
     * onPostExecute does not run.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        onExtractionFail("error");
    }

    void Extractor(Context context, String s) {
        this.context = context;
        url = s;
        execute();
    }

    protected abstract void onExtractionComplete(UrlInfo info);

    protected abstract void onExtractionFail(String error);
}
