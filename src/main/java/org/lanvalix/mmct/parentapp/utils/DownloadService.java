/*
 * Downloads one URL to a local file with OkHttp, blocking the calling thread, and reports each
 * stage to a DownHandler as Message.what codes with data in a Bundle. download() attaches portal
 * cookies when the URL is on the portal server, picks the save path from the argument or the
 * Content-Disposition file name, then streams the body in 50 KB chunks, checking handler.isPause
 * before every write. The instance keeps downloadFileSize, fileSize and file between steps, and
 * sendMsg reads them to fill each message. An instance must be built with the DownHandler
 * constructor, since every message goes through handler.
 */
package org.lanvalix.mmct.parentapp.utils;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.lanvalix.mmct.parentapp.ParentApp;

public class DownloadService {

    public static final int DOWNLOAD_STATE_ERROR = -1;
    public static final int DOWNLOAD_STATE_INIT = 0;
    public static final int DOWNLOAD_STATE_UPDATE_VIEW = 1;
    public static final int DOWNLOAD_STATE_FINISH = 2;
    public static final int DOWNLOAD_STATE_CANCEL = 3;
    public static final int DOWNLOAD_STATE_EXIST = 5;
    public static final int DOWNLOAD_STATE_EXCEPTION = 6;

    /**
     * Bytes written so far; it is both the Range offset sent to the server and the seek position
     * in the file, so the two stay equal.
     */
    private Long downloadFileSize;
    /**
     * Body length from the response; OkHttp reports -1 when the length is unknown.
     */
    private Long fileSize;
    private String filename;
    private DownHandler handler;
    private File file;
    /**
     * When nonzero, sendMsg adds it to every message under Constants.CLOSEVIEW, whatever the
     * state.
     */
    private int closeView = 0;

    /**
     * Chunk size for each read: 1024 * 50 = 51,200 bytes.
     */
    private static final int CAPACITY = 1024 * 50;
    /**
     * Set in the finally block, true only when the bytes written equal fileSize.
     */
    public Boolean isFinished = false;

    public DownloadService() {

    }

    public DownloadService(DownHandler fileDownloadHandler) {
        this.handler = fileDownloadHandler;
    }

    //下载方法download
    public void download(final String url, final String fileName, final String folderPath) {
        // An empty URL returns at once without sending any message.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The first call starts at 0; a reused instance keeps its earlier count, which then
        // becomes the Range offset and seek position.
        if (downloadFileSize == null) {
            downloadFileSize = 0L;
        }

        Request.Builder builder = new Request.Builder().url(url).get();
        OkHttpClient okHttpClient = new OkHttpClient();
        InputStream is = null;//声明变量
        RandomAccessFile raf = null;
        Response response = null;
        boolean created = false;
        try {
            //设置下载连接
            List<Cookie> c = getCookies(url);
            StringBuilder builderCookies = new StringBuilder();
            // Joins cookies as name=value; pairs, for example a=1 and b=2 give "a=1;b=2;"; an
            // empty list leaves the header value empty.
            if (c != null && c.size() > 0) {
                for (int i = 0; i < c.size(); i++) {
                    Cookie cookie = c.get(i);
                    String cName = cookie.name();
                    String cVal = cookie.value();
                    builderCookies.append(cName);
                    builderCookies.append("=");
                    builderCookies.append(cVal);
                    builderCookies.append(";");
                }
            }
            String cookies = builderCookies.toString();

            builder.addHeader("Cookie", cookies);
            builder.addHeader("Accept", "*/*");
            builder.addHeader("RANGE", "bytes=" + downloadFileSize);
            Request request = builder.build();

            //get head
            Call call = okHttpClient.newCall(request);
            // execute() blocks on network I/O, so download() has to run off the main thread, where
            // Android throws NetworkOnMainThreadException.
            response = call.execute();
            fileSize = response.body().contentLength();
            filename = getFileName(response.header("content-disposition"));
            // The caller's fileName wins; the Content-Disposition name is used only when that
            // argument is empty.
            String savePath = getSavePath(folderPath, TextUtils.isEmpty(fileName) ?
                filename : fileName);
            file = new File(savePath);

            // INIT is sent before any status check, so it can carry a total of -1 or come from a
            // failed response.
            sendMsg(DOWNLOAD_STATE_INIT); //handler初始化

            // A zero length or a status outside 200 to 299 is an error; an unknown length of -1
            // passes and is resolved after reading.
            if (fileSize == 0L || !response.isSuccessful()) { //判断filesize
                sendMsg(DOWNLOAD_STATE_ERROR);
            } else if (file.exists()) { //判断文件是否存在
                // An existing file is never overwritten; the exist message still carries its path,
                // so DownHandler treats it like a finished file.
                sendMsg(DOWNLOAD_STATE_EXIST);
            } else if (!file.createNewFile()) {
                sendMsg(DOWNLOAD_STATE_ERROR);
            } else {
                // Marks that this call made the file, so the catch deletes only a file it created.
                created = true;
                is = response.body().byteStream();
                raf = new RandomAccessFile(savePath, "rw");
                raf.seek(downloadFileSize);

                int len;
                byte[] buf = new byte[CAPACITY];
                while ((len = is.read(buf, 0, CAPACITY)) > 0) {
                    if (!handler.isPause) {
                        raf.write(buf, 0, len);
                        downloadFileSize += len;
                        sendMsg(DOWNLOAD_STATE_UPDATE_VIEW);
                    } else {
                        break;
                    }
                }
                //由于不设置RANG也会获取逻辑完成的code状态为-1，所以逻辑判断需要分开
                if (len == -1) {
                    if (fileSize > 0) {
                        downloadFileSize = fileSize;
                    } else {
                        fileSize = downloadFileSize;
                    }
                    sendMsg(DOWNLOAD_STATE_UPDATE_VIEW);
                }
                // If paused, the file is kept as finished only when every byte arrived; otherwise
                // the partial file is deleted and CANCEL is sent.
                if (!handler.isPause) {
                    sendMsg(DOWNLOAD_STATE_FINISH);
                } else {
                    sendMsg(DOWNLOAD_STATE_UPDATE_VIEW);
                    if (downloadFileSize.equals(fileSize)) {
                        sendMsg(DOWNLOAD_STATE_FINISH);
                    } else {
                        file.delete();
                        sendMsg(DOWNLOAD_STATE_CANCEL);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Also covers an IOException from execute() or createNewFile, before any file is made.
            if (created) {
                file.delete();
            }
            sendMsg(DOWNLOAD_STATE_EXCEPTION);
        } finally { //关闭资源
            try {
                if (response != null) {
                    response.body().close();
                }
                if (is != null) {
                    is.close();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException ec) {
                ec.printStackTrace();
            }
            // Runs on every exit, including the early error and exist paths.
            isFinished = downloadFileSize != null && downloadFileSize.equals(fileSize);
        }
    }

    //region 文件路径（获取路径+存储）

    private String getSavePath(String folderPath, String name) {
        String savePath;
        // Example: folderPath "/a/b" and name "f.pdf" give "/a/b/f.pdf"; mkdir makes only the
        // final directory, so its parent must already exist.
        if (!TextUtils.isEmpty(folderPath)) {
            File folderFile = new File(folderPath);
            if (!folderFile.exists()) {
                folderFile.mkdir();
            }
            savePath = folderPath + File.separator + name;
        } else {
            savePath = FileUtils.getInstance().getCacheDir() + File.separator + name;
        }
        return savePath;
    }

    //endregion

    //region 文件名
    private String getFileName(String contentDisposition) {
        // Example: 'attachment; filename="r.pdf";' splits into a second part '"r.pdf";', loses its
        // quotes and trailing semicolon, and yields "r.pdf"; a header without "filename=" has no
        // second part, so parts[1] throws and the catch returns "".
        if (!TextUtils.isEmpty(contentDisposition)) {
            try {
                //content-disposition:attachment;filename=xxxxxx
                String[] parts = contentDisposition.split("filename=");
                if (parts.length <= 0) {
                    return "";
                }
                String fileName = parts[1].replaceAll("\"", "");
                //content-disposition:attachment;filename=xxxxxx;

                if (fileName.endsWith(";")) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                // getName() keeps only the last path segment, so "../x/r.pdf" becomes "r.pdf", and
                // "." or ".." are rejected.
                fileName = new File(fileName).getName();
                if (".".equals(fileName) || "..".equals(fileName)) {
                    return "";
                }
                return fileName;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }
    //endregion

    //region 消息

    private void sendMsg(int what) {
        // The bundle is attached only for the states below or when closeView is set; other states
        // send just the what code.
        Message message = new Message();
        Bundle bundle = new Bundle();

        if (what == DOWNLOAD_STATE_INIT) {
            bundle.putLong(Constants.DOWNLOADFIZETOTALSIZE, fileSize);
            message.setData(bundle);
        } else if (what == DOWNLOAD_STATE_UPDATE_VIEW) {
            bundle.putLong(Constants.DOWNLOADFIZESIZE, downloadFileSize);
            message.setData(bundle);
        } else if (what == DOWNLOAD_STATE_FINISH || what == DOWNLOAD_STATE_EXIST) {
            bundle.putString(Constants.DOWNLOADFIZEPATH, file == null ? "" :
                file.getAbsolutePath());
            message.setData(bundle);
        }
        if (closeView != 0) {
            bundle.putInt(Constants.CLOSEVIEW, closeView);
            message.setData(bundle);
        }
        message.what = what;
        handler.sendMessage(message);
    }

    //endregion

    //region cookies

    private List<Cookie> getCookies(String url) {
        // Portal cookies are attached only when the URL starts with the portal server URL as
        // returned by CommonUtils.removeUrlSSL; any other URL gets an empty list.
        List<Cookie> cookies = Collections.emptyList();
        if (!TextUtils.isEmpty(url) && url.startsWith(CommonUtils.removeUrlSSL(ParentApp.getPortalAdapter()
            .getServerUrl()))) {
            cookies = ParentApp.getPortalAdapter().getCookies();
        }
        return cookies;
    }

    //endregion
}
