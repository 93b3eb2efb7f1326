/*
 * Sends one multipart/form-data POST and returns the reply body as text. HttpFileUpload opens the
 * connection and writes each entry of the file map as a file part streamed from a local path. It
 * then writes each entry of the form-field map as a text part, then the closing delimiter, and
 * reads the whole reply as UTF-8. The part writers share the static boundary strings, which must
 * match the boundary named in the Content-Type header. Any exception caught in HttpFileUpload
 * yields null, while a file that cannot be opened is logged and left out without stopping the
 * upload.
 */
package com.telredex.app.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class FileUploader {

    /**
     * Each part starts with twoHyphens + boundary + lineEnd, and the body ends with twoHyphens +
     * boundary + twoHyphens + lineEnd; the header at the request setup also reads boundary, so
     * both stay in step when it changes.
     */
    private static String lineEnd = "\r\n";
    private static String twoHyphens = "--";
    private static String boundary = "***boundary***";

    String s;

    ResponseUpload responseUpload;

    public void setResponseUpload(ResponseUpload responseUpload) {

        this.responseUpload = responseUpload;
    }

    public String HttpFileUpload(String urlString, HashMap<String, String> fileList, HashMap<String, String> formFieldList) {

        String result="";
        try {
            URL connectUrl = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            // 180000 ms is three minutes, and it bounds only establishing the connection, not
            // waiting for the reply.
            conn.setConnectTimeout(180000);

            // Every request property has to be set before this call, because opening the output
            // stream starts the request.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            Iterator<String> keys = fileList.keySet().iterator();
            int nCount = 0;

            while (keys.hasNext()) {
                String key = keys.next();
                String value = fileList.get(key);
                // The map key becomes the form field name and the value is a local file path; the
                // apk entry is sent as signed.apk with an empty Content-Type.
                if (key.equals("apk")) {

                    writeFileField(dos, key, "signed.apk", "", value);
                }else{

                    // nCount grows only for non-apk entries, so images are named image_0.jpg,
                    // image_1.jpg and so on in the map's iteration order, which a HashMap does not
                    // fix.
                    String fileName = "image_"+nCount+".jpg";
                    writeFileField(dos,key,fileName,"image/jpg",value);
                    nCount++;
                }
            }

            // Text fields always follow all file parts in the body.
            Iterator<String> fkeys = formFieldList.keySet().iterator();

            while (fkeys.hasNext()) {
                String key = fkeys.next();
                String value = formFieldList.get(key);

                writeFormField(dos, key, value);
            }


            // Closing delimiter; without it the server sees an unterminated body. The last part
            // already ends with the line break that starts it.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            Log.e("tag", "File is written3");

            dos.flush();

            // Reading the input stream completes the exchange; for an HTTP error status
            // HttpURLConnection throws here, so the method returns null. The loop copies the reply
            // one byte at a time until read returns -1.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int ch; (ch = is.read()) != -1; ) {
                b.write(ch);
            }
            result = b.toString("utf-8");
            is.close();
            conn.disconnect();

            Log.e("tag","result = "+result);


            dos.close();

            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            Log.d("tag", "exception " + e.getMessage());
        }
        return null;
    }

    /**
     * Writes a text part as delimiter, Content-Disposition line, blank line, value, line break.
     * writeBytes emits only the low eight bits of each char, so a value passes unchanged only when
     * every char is below 256.
     */
    private void writeFormField(DataOutputStream dataStream, String fieldName, String fieldValue) throws IOException {
            dataStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
            dataStream.writeBytes(lineEnd);
            dataStream.writeBytes(fieldValue);
            dataStream.writeBytes(lineEnd);
    }

    private void writeFileField(DataOutputStream dataStream, String fieldName, String fieldValue, String type, Bitmap bmp) {
        if (bmp != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);


                dataStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + fieldValue + "\"" + lineEnd);
                dataStream.writeBytes("Content-Type: " + type + lineEnd);
                dataStream.writeBytes(lineEnd);

                int bytesAvailable = bs.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = bs.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dataStream.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(bs.available(), maxBufferSize);
                    bytesRead = bs.read(buffer, 0, bufferSize);
                }

                dataStream.writeBytes(lineEnd);
                bmp.recycle();
                bs.close();

            } catch (Exception e) {

                Log.e("tag", "AndroidUploader.writeFormField: got: " + e.getMessage());
            }
        }
    }
    /**
     * Writes a file part as header lines, blank line, file bytes, line break. If the file cannot
     * be opened, the exception comes before anything is written, so the body stays well-formed
     * without that part.
     */
    private void writeFileField(DataOutputStream dataStream, String fieldName, String fieldValue, String type, String filePath) {

        try{

            FileInputStream fis = new FileInputStream(filePath);
            if(fis != null) {
                dataStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + fieldValue + "\"" + lineEnd);
                dataStream.writeBytes("Content-Type: " + type + lineEnd);
                dataStream.writeBytes(lineEnd);

                // Chunks are sized by what available() reports, capped at 1024: a 2500-byte file
                // goes out as 1024, 1024 and 452 bytes, then a zero-length read ends the loop. An
                // empty file yields a part with no content.
                int bytesAvailable = fis.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fis.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dataStream.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fis.available(), maxBufferSize);
                    bytesRead = fis.read(buffer, 0, bufferSize);

                }

                dataStream.writeBytes(lineEnd);
                fis.close();
            }
        } catch (Exception e) {

            Log.e("tag", "AndroidUploader.writeFormField: got: " + e.getMessage());
        }
    }

    /**
     * Callback type carrying the server's reply text.
     */
    public interface ResponseUpload {
        void onResponse( String response);
    }
}
