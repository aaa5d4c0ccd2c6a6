/*
 * Serves a stored file over HTTP for a GET on "/" whose "video" parameter names the file. It opens
 * that name plus ".lck", refuses any path whose canonical form is not under external storage, and
 * streams the bytes with a MIME type guessed from the requested name's extension. The first block
 * read has every byte lowered by one before it is written; all later blocks pass through
 * unchanged.
 */
package org.mortbay.ijetty.handler;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class DefaultHandler extends org.eclipse.jetty.server.handler.DefaultHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        try {
            // Leaves requests already answered or claimed by an earlier handler untouched.
            if (response.isCommitted() || baseRequest.isHandled())
                return;

            baseRequest.setHandled(true);
            String method = request.getMethod();

            // Any method other than GET, or any path other than "/", gets 404.
            if (!method.equals("GET") || !request.getRequestURI().equals("/")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            } else {
                String encryptedFile = request.getParameter("video");
                System.out.println(request.getParameter("video"));
                System.out.println(method);

                // only a locked file on the storage card is served
                File lockedFile = new File(encryptedFile + ".lck");
                // Canonical paths resolve ".." and links, so "/sdcard/../data/x" fails this check;
                // a missing parameter yields "null.lck", a relative path that also fails.
                if (!lockedFile.getCanonicalPath().startsWith(
                        Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                response.setStatus(HttpServletResponse.SC_OK);
                // The extension comes from the name without ".lck", e.g. "Clip.MP4" gives "mp4";
                // with no dot the whole lower-cased name is used.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        encryptedFile.toLowerCase().substring(encryptedFile.lastIndexOf('.') + 1));
                response.setContentType(mimeType);

                OutputStream out = response.getOutputStream();
                FileInputStream fis = new FileInputStream(lockedFile);

                long estimatedSize = fis.available();
                // Content length is the available() estimate, narrowed to int.
                response.setContentLength((int) estimatedSize);

                long dataWritten = 0;
                byte[] dataArray = new byte[1024];
                int amountRead = fis.read(dataArray);
                boolean firstRead = false;
                while (amountRead != -1) {
                    // only the first block read is stored shifted by one
                    if (!firstRead) {
                        for (int q = 0; q < amountRead; q += 1)
                            dataArray[q] -= 1;
                        firstRead = true;
                    }
                    out.write(dataArray, 0, amountRead);

                    dataWritten += amountRead;
                    amountRead = fis.read(dataArray);
                }
                fis.close();
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while preparing or streaming is reported as 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
