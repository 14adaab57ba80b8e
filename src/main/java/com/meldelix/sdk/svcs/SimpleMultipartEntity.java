/*
 * Accumulates a multipart/form-data body in a byte buffer and serves it through the HttpEntity
 * methods. Text parts are UTF-8, file parts are typed application/octet-stream, and the
 * Content-Type header carries the same boundary that separates the parts.
 */
package com.meldelix.sdk.svcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data body built in memory. Parts are written as they are
 * added, so a stream handed to addPart may be closed right after the call;
 * closeStream() writes the closing boundary.
 */
public class SimpleMultipartEntity implements HttpEntity
{
    private final String mBoundary = UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public void addPart(final String name, final String value) throws IOException
    {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        mOut.write(value.getBytes("UTF-8"));
        mOut.write("\r\n".getBytes());
    }

    public void addPart(final String name, final String fileName, final InputStream in) throws IOException
    {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n");
        final byte[] buffer = new byte[4096];
        int read;
        // Copies until read returns -1; the stream is not closed here, so the caller stays
        // responsible for closing it.
        while ((read = in.read(buffer)) != -1)
        {
            mOut.write(buffer, 0, read);
        }
        mOut.write("\r\n".getBytes());
    }

    private void writePartHeader(final String headers) throws IOException
    {
        // For boundary b this writes --b, CRLF, the headers each ending in CRLF, then a bare CRLF
        // that separates headers from content.
        mOut.write(("--" + mBoundary + "\r\n" + headers + "\r\n").getBytes("UTF-8"));
    }

    public void closeStream() throws IOException
    {
        mOut.write(("--" + mBoundary + "--\r\n").getBytes());
    }

    public long getContentLength()
    {
        // Counts bytes written so far, so the value changes if parts are added after it is read.
        return mOut.size();
    }

    public Header getContentType()
    {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + mBoundary);
    }

    public Header getContentEncoding()
    {
        return null;
    }

    public boolean isRepeatable()
    {
        // Repeatable because getContent and writeTo read the buffer without consuming it, so a
        // retry sends the same bytes.
        return true;
    }

    public boolean isChunked()
    {
        return false;
    }

    public boolean isStreaming()
    {
        return false;
    }

    public InputStream getContent()
    {
        return new ByteArrayInputStream(mOut.toByteArray());
    }

    public void writeTo(final OutputStream out) throws IOException
    {
        mOut.writeTo(out);
    }

    public void consumeContent()
    {
    }
}
